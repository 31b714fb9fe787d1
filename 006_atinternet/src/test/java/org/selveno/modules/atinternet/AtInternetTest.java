/*
 * Drives the module end to end against the shared running host over HTTP, as a user would. The
 * example site is imported once before any test; the tests then call the module's .do actions,
 * publish, and fetch rendered pages. post sends the root credentials built in site(), while get
 * sends none. Repository state is checked directly through system sessions on the default
 * workspace, via isNodeType and property. All tests share the one imported site and host, so
 * content a test adds, such as the sales page, stays for the tests that run after it.
 */
package org.selveno.modules.atinternet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;

/** The AT Internet jobs as a user runs them on the host: import the example site, tag it, publish, render live. */
class AtInternetTest {

    /**
     * One client serves every request; it is built with no cookie handler, so each request stands
     * on the credentials it carries itself.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Set once in site() before any test runs; post and get build every URL from it and rely on
     * its trailing slash.
     */
    private static String base;
    /**
     * The full Authorization header value used by post, also set in site().
     */
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        // The base ends with "/", so paths handed to post and get start without one, e.g.
        // "default/en/sites.import.do".
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        // Basic credentials are the UTF-8 bytes of "root:" plus the host's root.password setting,
        // Base64 encoded after "Basic ".
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // Resolved against the working directory the tests run in.
        String example = Files.readString(Path.of("example/site.xml"));
        // A failed import fails this @BeforeAll and with it every test of the class.
        assertEquals(200, post("default/en/sites.import.do", example).statusCode());
    }

    /**
     * Sends as root with Content-Type text/xml even when the action body is empty, and returns the
     * whole response so callers can check the status or the body.
     */
    private static HttpResponse<String> post(String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends no Authorization header, so pages are fetched as a guest; only the body comes back and
     * the status is not checked.
     */
    private static String get(String path) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Reads the repository directly rather than over HTTP, so the check sees the saved state
     * whatever the rendering shows.
     */
    private static boolean isNodeType(String path, String type) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default",
                session -> session.getNode(path).isNodeType(type));
    }

    private static String property(String path, String name) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            JCRNodeWrapper node = session.getNode(path);
            // Null when the property is absent, so an assertEquals on the value fails instead of
            // throwing.
            return node.hasProperty(name) ? node.getProperty(name).getString() : null;
        });
    }

    @Test
    void applyThenRemoveMixins() throws Exception {
        // The expected values show each label taken from the node's own name, e.g. node about gets
        // wem:atPageName "about".
        HttpResponse<String> applied = post("default/en/sites/acme.applyMixins.do", "");
        // The body is matched exactly, so any extra field in the JSON fails the test.
        assertEquals("{\"result\":{\"success\":\"true\"}}", applied.body());
        assertTrue(isNodeType("/sites/acme/home/about", "atmix:atInternetPage"));
        assertEquals("about", property("/sites/acme/home/about", "wem:atPageName"));
        assertTrue(isNodeType("/sites/acme/home/promo", "atmix:atInternetArea"));
        assertEquals("promo", property("/sites/acme/home/promo", "wem:atTestLabel"));
        assertTrue(isNodeType("/sites/acme/home/promo/variant1", "atmix:atInternetVariant"));
        assertEquals("variant1", property("/sites/acme/home/promo/variant1", "wem:atCreationLabel"));

        // Only the status is checked here; the three lookups below prove the mixins are gone.
        assertEquals(200, post("default/en/sites/acme.removeMixins.do", "").statusCode());
        assertFalse(isNodeType("/sites/acme/home/about", "atmix:atInternetPage"));
        assertFalse(isNodeType("/sites/acme/home/promo", "atmix:atInternetArea"));
        assertFalse(isNodeType("/sites/acme/home/promo/variant1", "atmix:atInternetVariant"));
    }

    @Test
    void guestCannotRunTheActions() throws Exception {
        // No Authorization header is sent, so the action has to answer 401 rather than run as a
        // guest.
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(
                URI.create(base + "default/en/sites/acme.applyMixins.do")).POST(HttpRequest.BodyPublishers.noBody())
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, response.statusCode());
    }

    @Test
    void livePageGetsTheSmartTagInItsHead() throws Exception {
        // Publishing first is needed because only the live render carries the tag.
        assertEquals(200, post("default/en/sites/acme.publish.do", "").statusCode());
        String page = get("live/en/sites/acme/home.html");
        // Only the part before </head> is searched, so a tag placed in the body would not pass.
        String head = page.substring(0, page.indexOf("</head>"));
        // The page is passed as the failure message so a failing run shows what was rendered.
        assertTrue(head.contains("<script type=\"text/javascript\" src=\"/files/live/sites/acme/files/smarttag.js\">"),
                page);
        assertTrue(head.contains("tag.page.set({name: 'home'"), page);
        // The same page rendered from the default workspace must carry no tag at all.
        assertFalse(get("default/en/sites/acme/home.html").contains("smarttag.js"));

        // an AT page name with a backslash and a quote stays one script string
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            // Added through a system session in the default workspace, so it reaches the live page
            // only after the publish below.
            JCRNodeWrapper sales = session.getNode("/sites/acme/home").addNode("sales", "jnt:page");
            sales.addMixin("atmix:atInternetPage");
            // The Java literal stores Sales\Europe's: one backslash and one single quote.
            sales.setProperty("wem:atPageName", "Sales\\Europe's");
            session.save();
            return null;
        });
        assertEquals(200, post("default/en/sites/acme.publish.do", "").statusCode());
        String sales = get("live/en/sites/acme/home/sales.html");
        // Expected rendered text is Sales\\Europe\'s: the backslash doubled and the quote preceded
        // by a backslash, so the single-quoted script string is not cut short.
        assertTrue(sales.contains("tag.page.set({name: 'Sales\\\\Europe\\'s'"), sales);
    }

    @Test
    void smartTagNeedsInsertTagAndAGenuineFile() throws Exception {
        // Six placeholders: site name, file uuid, Base64 file data, inserttag, smarttag, closing
        // site name; the format call passes the uuid twice, so smarttag points at the site's own
        // tag.js.
        String site = "<%s xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<home jcr:primaryType='jnt:page'/><tag.js jcr:primaryType='jnt:file' jcr:uuid='%s'>"
                + "<jcr:content jcr:primaryType='nt:resource' jcr:mimeType='text/javascript' jcr:data='%s'/></tag.js>"
                + "<conf jcr:primaryType='atnt:atconfiguration' xmlns:atnt='http://www.selveno.org/atinternet/nt/1.0'"
                + " autofill='false' inserttag='%s' smarttag='%s'/></%s>";
        // The expected tag content versus any other content, both Base64 encoded for jcr:data.
        String genuine = Base64.getEncoder().encodeToString("ATInternet".getBytes(StandardCharsets.UTF_8));
        String other = Base64.getEncoder().encodeToString("another tag".getBytes(StandardCharsets.UTF_8));
        // Each row gives site name, file uuid, file data and inserttag: "off" has the right
        // content but inserttag false, and "fake" has inserttag true but other content.
        String[][] cases = {{"off", "0b3f0a4e-1d0c-4c35-8f9e-000000000001", genuine, "false"},
            {"fake", "0b3f0a4e-1d0c-4c35-8f9e-000000000002", other, "true"}};
        for (String[] c : cases) {
            assertEquals(200, post("default/en/sites.import.do",
                    String.format(site, c[0], c[1], c[2], c[3], c[1], c[0])).statusCode());
            assertEquals(200, post("default/en/sites/" + c[0] + ".publish.do", "").statusCode());
            // Neither case may render any script at all; the site name is the failure message,
            // naming the failing case.
            assertFalse(get("live/en/sites/" + c[0] + "/home.html").contains("<script"), c[0]);
        }
    }

    @Test
    void previewRenderKeepsThePersonalizedPageMixinsInStep() throws Exception {
        // autofill is true and inserttag false, and home carries the personalized-page mixin.
        String site = "<pp xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<home jcr:primaryType='jnt:page' jcr:mixinTypes='wemmix:personalizedPage'"
                + " xmlns:wemmix='http://www.selveno.org/wem/mix/1.0'/>"
                + "<conf jcr:primaryType='atnt:atconfiguration' xmlns:atnt='http://www.selveno.org/atinternet/nt/1.0'"
                + " autofill='true' inserttag='false'/></pp>";
        assertEquals(200, post("default/en/sites.import.do", site).statusCode());
        get("default/en/sites/pp/home.html");
        // The preview render just above has given home both the area and the variant mixin.
        assertTrue(isNodeType("/sites/pp/home", "atmix:atInternetArea"));
        assertTrue(isNodeType("/sites/pp/home", "atmix:atInternetVariant"));

        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            // Once the personalized-page mixin is gone, the next preview render must take both
            // mixins off again.
            session.getNode("/sites/pp/home").removeMixin("wemmix:personalizedPage");
            session.save();
            return null;
        });
        get("default/en/sites/pp/home.html");
        assertFalse(isNodeType("/sites/pp/home", "atmix:atInternetArea"));
        assertFalse(isNodeType("/sites/pp/home", "atmix:atInternetVariant"));
    }
}
