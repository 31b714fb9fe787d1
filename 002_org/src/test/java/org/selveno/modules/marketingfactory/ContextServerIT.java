/*
 * Starts one context server on a free port for the class, with karaf credentials, and gives each
 * test its own site in the shared host. A test imports its site as XML, writes a .cfg file
 * pointing it at a server URL, and polls wemSettings until the settings report a setup. The tests
 * then check server status, tracking on live pages, the proxy's permission check, login events,
 * the polling job, fragment bundles, traffic reference nodes, publication data, the licence flags
 * and the version check. Afterwards the server stops and the listed sites' .cfg files are deleted.
 */
package org.selveno.modules.marketingfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.selveno.host.SelvenoHost;
import org.selveno.osgi.FrameworkService;
import org.selveno.stubs.unomi1.ContextServer;

/**
 * A site's connection to the context server, configured as a user does (a .cfg file in the host's configuration
 * folder), and what it turns on: the settings action, the tracker on live pages, the proxy, the administration's
 * context behind the licence check.
 */
class ContextServerIT {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static SelvenoHost host;
    static String auth;
    private static ContextServer contextServer;

    @BeforeAll
    static void start() throws Exception {
        host = SelvenoHost.shared();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port; getUrl() gives the address the sites are
        // configured with.
        contextServer = new ContextServer(0, "karaf", "karaf");
        contextServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        contextServer.stop();
        // Every site that configure() is called with must be listed here, or its .cfg file stays
        // in the configuration folder after the run; mfpub is imported without one.
        for (String site : new String[] {"mfonline", "mfadmin", "mflater", "mflogin", "mfpoll", "mffragment"}) {
            Files.deleteIfExists(Path.of(host.getSetting("config.dir"), "org.selveno.modules.marketingfactory.settings-" + site + ".cfg"));
        }
    }

    static String base() {
        return "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> post(String url, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", auth)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** Imports the site (with its home page and a settings page), configures its context server, answers wemSettings. */
    static JSONObject configure(String site, String url) throws Exception {
        // The home title holds a quote and </script>, written as XML entities, so the import
        // stores Spring "deals" </script> for the escaping check on the live page. The mf-settings
        // page carries the server-settings mixin and is the page the licence test renders.
        String xml = "<" + site + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:languages='en'><home jcr:primaryType='jnt:page' j:isHomePage='true'"
                + " jcr:title='Spring &quot;deals&quot; &lt;/script&gt;'/>"
                + "<mf-settings jcr:primaryType='jnt:page' jcr:mixinTypes='wemmix:serverSettingsMixin'"
                + " xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0'/></" + site + ">";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + ".import.do")).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml))).statusCode());
        Path etc = Path.of(host.getSetting("config.dir"));
        Files.createDirectories(etc);
        // Writing this file is the configuration step: its name ends with the site key, and its
        // four keys give the site, the server URL and the karaf credentials.
        Files.writeString(etc.resolve("org.selveno.modules.marketingfactory.settings-" + site + ".cfg"),
                "mf.siteKey=" + site + "\nmf.unomiURL=" + url + "\nmf.unomiUsername=karaf\nmf.unomiPassword=karaf\n");
        JSONObject answer = null;
        // Up to 100 tries 200 ms apart, about 20 s, until the answer has a setup key; after that
        // the last answer is returned as it is, and the caller's assertions fail on it.
        for (int i = 0; i < 100 && (answer == null || !answer.has("setup")); i++) {
            Thread.sleep(200);
            answer = new JSONObject(post(base() + "/" + site + ".wemSettings.do", "").body());
        }
        return answer;
    }

    @Test
    void aSiteOnTheContextServerIsTrackedAndProxied() throws Exception {
        JSONObject settings = configure("mfonline", contextServer.getUrl());
        assertEquals("ONLINE", settings.getString("currentServerStatus"), settings.toString());
        // The first public URL equals the configured server URL.
        assertEquals(contextServer.getUrl(), settings.getJSONArray("publicUrls").getString(0));

        // A live page of the site carries the tracker and gives the visitor a session id
        assertEquals(200, post(base() + "/mfonline.publish.do", "").statusCode());
        // Replacing /default/ with /live/ reads the page published just before, without an
        // Authorization header, as a visitor would.
        HttpResponse<String> page = send(HttpRequest.newBuilder(URI.create(base().replace("/default/", "/live/")
                + "/mfonline/home.html")));
        assertTrue(page.body().contains("window.digitalData = {\"scope\":\"mfonline\""), page.body());
        // The title appears in the digitalData JSON with its quotes escaped and </ written as <\/,
        // so it cannot close the script element.
        assertTrue(page.body().contains("\"pageName\":\"Spring \\\"deals\\\" <\\/script>\""), page.body());
        assertTrue(page.body().contains("/context.json?sessionId="), page.body());
        assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("wem-session-id=")));

        // The proxy hands the context server's admin calls on, for the site's editors only
        String proxy = "http://127.0.0.1:" + host.getPort() + "/modules/marketing-factory/proxy/mfonline/cxs/privacy/info";
        // Without credentials the user cannot write the site, so the proxy answers 403 before
        // making any call to the server.
        assertEquals(403, send(HttpRequest.newBuilder(URI.create(proxy))).statusCode());
        HttpResponse<String> info = send(HttpRequest.newBuilder(URI.create(proxy)).header("Authorization", auth));
        // A body from the server shows that the call went through with the site's credentials.
        assertEquals("1.5.7", new JSONObject(info.body()).getString("serverVersion"));
    }

    @Test
    void aSignInIsALoginEventOfTheSite() throws Exception {
        configure("mflogin", contextServer.getUrl());
        // A rule on the server copies the node name of each login event's target into the profile
        // property lastLogin.
        String rule = "{\"metadata\":{\"id\":\"lastLogin\"},\"condition\":{\"type\":\"eventTypeCondition\","
                + "\"parameterValues\":{\"eventTypeId\":\"login\"}},\"actions\":[{\"type\":\"setPropertyAction\","
                + "\"parameterValues\":{\"setPropertyName\":\"properties.lastLogin\","
                + "\"setPropertyValue\":\"eventProperty::target.properties.j:nodename\"}}]}";
        // Posted directly to the server's rules endpoint with a fixed Basic header, not through
        // the host.
        send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/cxs/rules")).header("Authorization",
                "Basic a2FyYWY6a2FyYWY=").POST(HttpRequest.BodyPublishers.ofString(rule)));
        // Rendering the home page as root with wemSessionId=login-1 is the sign-in; the test
        // expects it to send a login event in that session.
        send(HttpRequest.newBuilder(URI.create(base() + "/mflogin/home.html?site=mflogin&wemSessionId=login-1"))
                .header("Authorization", auth));
        JSONObject profile = new JSONObject(send(HttpRequest.newBuilder(URI.create(contextServer.getUrl()
                + "/context.json?sessionId=login-1")).POST(HttpRequest.BodyPublishers.ofString("{}"))).body());
        // The profile of session login-1 has lastLogin set to root, the node name of the signed-in
        // user.
        assertEquals("root", profile.getJSONObject("profileProperties").getString("lastLogin"), profile.toString());
    }

    @Test
    void thePollingJobFindsAServerThatCameOnline() throws Exception {
        int port;
        // The port is free once the socket closes, so the site starts out pointing at a port where
        // nothing listens and reports OFFLINE.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertEquals("OFFLINE", configure("mfpoll", "http://127.0.0.1:" + port).getString("currentServerStatus"));
        ContextServer late = new ContextServer(port, "karaf", "karaf");
        late.start();
        try {
            // Runs the polling job by its name and group now, instead of waiting for its schedule.
            org.selveno.registries.ServicesRegistry.getInstance().getSchedulerService().getScheduler()
                    .triggerJob("clusterInfoPollingJob", "marketing-factory");
            JSONObject settings = new JSONObject();
            // Up to 50 tries 200 ms apart, about 10 s; the first round reads an empty object,
            // whose optString gives an empty string.
            for (int i = 0; i < 50 && !"ONLINE".equals(settings.optString("currentServerStatus")); i++) {
                Thread.sleep(200);
                settings = new JSONObject(post(base() + "/mfpoll.wemSettings.do", "").body());
            }
            assertEquals("ONLINE", settings.getString("currentServerStatus"));
        } finally {
            // Stopped in finally, so the port is released even when the status never turns ONLINE.
            late.stop();
        }
    }

    @Test
    void anInstalledFragmentOfTheModuleRegistersItsItems() throws Exception {
        configure("mffragment", contextServer.getUrl());
        // Builds a fragment bundle of the module in memory, naming the module in Fragment-Host and
        // holding one segment definition under META-INF/marketing-factory/segments.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "mf-fragment");
        manifest.getMainAttributes().putValue("Fragment-Host", "marketing-factory-core");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            out.putNextEntry(new JarEntry("META-INF/marketing-factory/segments/fragmentSegment.json"));
            out.write("{\"metadata\":{\"id\":\"fragmentSegment\",\"name\":\"Fragment\",\"scope\":\"systemscope\"},\"condition\":{\"type\":\"matchAllCondition\"}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The bundle is only installed, not started; the test expects the segment to reach the
        // context server, where its name Fragment is looked up.
        Bundle fragment = FrameworkService.getBundleContext().installBundle("mf-fragment", new ByteArrayInputStream(jar.toByteArray()));
        try {
            HttpResponse<String> segment = send(HttpRequest.newBuilder(URI.create(contextServer.getUrl()
                    + "/cxs/segments/fragmentSegment")).header("Authorization", "Basic a2FyYWY6a2FyYWY="));
            assertTrue(segment.body().contains("\"Fragment\""), segment.body());
        } finally {
            // Uninstalled in finally, so the fragment does not stay in the framework for later
            // tests.
            fragment.uninstall();
        }
    }

    @Test
    void theVariantsTrafficIsKeptAsReferences() throws Exception {
        // Built in a system session on the system site, which needs no configuration file.
        JSONObject traffic = org.selveno.services.content.JCRTemplate.getInstance().doExecuteWithSystemSession(null,
                "default", session -> {
                    org.selveno.services.content.JCRNodeWrapper perso = session.getNode("/sites/systemsite")
                            .addNode("perso-traffic", "wemnt:personalizedContent");
                    String a = perso.addNode("a", "wemnt:pageVariant").getIdentifier();
                    // Both variants are saved before the traffic property names them by
                    // identifier.
                    String b = perso.addNode("b", "wemnt:pageVariant").getIdentifier();
                    session.save();
                    // Shares of 60 and 40, keyed by the variants' identifiers.
                    perso.setProperty("wem:variantsTraffic", "{\"" + a + "\":60,\"" + b + "\":40}");
                    session.save();
                    // After the save, the traffic exists as a child node variant_reference_1 of
                    // type wemnt:variantTrafficReference, so it is kept as references.
                    assertEquals("wemnt:variantTrafficReference", perso.getNode("variant_reference_1").getPrimaryNodeTypeName());
                    // The property is read back and returned with the identifiers under a and b,
                    // so the assertions can look up each share by identifier: 60 for a, 40 for b.
                    return new JSONObject(perso.getProperty("wem:variantsTraffic").getString()).put("a", a).put("b", b);
                });
        assertEquals(60, traffic.getInt(traffic.getString("a")));
        assertEquals(40, traffic.getInt(traffic.getString("b")));
    }

    /**
     * An empty path imports a new site under sites, while /mfpub imports into that site.
     */
    private static void importXml(String path, String xml) throws Exception {
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + path + ".import.do")).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml))).statusCode());
    }

    @Test
    void thePublicationDataFollowTheNode() throws Exception {
        importXml("", "<mfpub xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:languages='en'/>");
        // The site is live before the page exists, so the page is new in default only.
        assertEquals(200, post(base() + "/mfpub.publish.do", "").statusCode());
        // a page made below the published site: its copy in live has a creation date of its own
        importXml("/mfpub", "<home xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:page'/>");
        String id = org.selveno.services.content.JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default",
                session -> session.getNode("/sites/mfpub/home").getIdentifier());
        // The action reads the node to check from this JSON body.
        String data = "{\"nodeIdentifier\":\"" + id + "\"}";
        JSONObject before = new JSONObject(post(base() + "/mfpub.getPublicationDataForNode.do", data).body());
        // Before publication, root may publish the page and the page needs publication; after the
        // site is published again, it needs none.
        assertEquals(true, before.getBoolean("needPublication"), before.toString());
        assertEquals(true, before.getBoolean("hasPublishPermission"));
        assertEquals(200, post(base() + "/mfpub.publish.do", "").statusCode());
        assertEquals(false, new JSONObject(post(base() + "/mfpub.getPublicationDataForNode.do", data).body())
                .getBoolean("needPublication"));
    }

    @Test
    void theAdministrationIsRefusedByTheLicence() throws Exception {
        configure("mfadmin", contextServer.getUrl());
        String page = send(HttpRequest.newBuilder(URI.create(base() + "/mfadmin/mf-settings.html"))
                .header("Authorization", auth)).body();
        // The administration's context sits URL-encoded in the page after the inlinejavascript
        // marker, so it is decoded before the flags are searched for.
        String context = URLDecoder.decode(page.substring(page.indexOf("inlinejavascript")), StandardCharsets.UTF_8);
        // Both flags are false: the licence refuses the administration, and the page reports the
        // context server as not set up.
        assertTrue(context.contains("ManagersContext.isAllowedByLicense=false;"), context);
        assertTrue(context.contains("ManagersContext.contextServerSetup=false;"), context);
    }

    @Test
    void aContextServerOutsideTheVersionRangeIsIncompatible() throws Exception {
        // An HTTP server from the JDK on a free port answers /cxs/cluster with one node whose
        // public and internal addresses are its own URL, and every other path with serverVersion
        // 2.1.0.
        HttpServer later = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Computed before the handler is set, since the handler writes it into the cluster answer.
        String url = "http://127.0.0.1:" + later.getAddress().getPort();
        later.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/cxs/cluster") ? "[{\"publicHostAddress\":\"" + url + "\",\"internalHostAddress\":\"" + url + "\"}]"
                    : "{\"serverVersion\":\"2.1.0\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        later.start();
        try {
            JSONObject settings = configure("mflater", url);
            // That version lies outside the range the module accepts, so the status is
            // INCOMPATIBLE_VERSION rather than ONLINE.
            assertEquals("INCOMPATIBLE_VERSION", settings.getString("currentServerStatus"));
        } finally {
            // stop(0) closes the server at once, without waiting for exchanges to finish.
            later.stop(0);
        }
    }
}
