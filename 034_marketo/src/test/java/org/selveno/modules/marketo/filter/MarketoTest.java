/*
 * Runs the Marketo module end to end on the shared host against a local MarketoServer. The
 * @BeforeAll step starts that server, registers a client and folder 1001, and points the REST URL
 * property at it. It then imports and publishes the acme site from example/site.xml. The tests
 * drive the host over HTTP as root and check the outcome in two places: the repository, read
 * through a system session, and the content the server received. File sync runs asynchronously, so
 * await polls. The server, the host URL and the auth header are static and shared by all tests.
 * One test shortens the token lifetime and resets it when it ends.
 */
package org.selveno.modules.marketo.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.script.Bindings;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.marketo.admin.MarketoSettings;
import org.selveno.modules.marketo.admin.MarketoSettingsService;
import org.selveno.modules.marketo.rules.MarketoRules;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.stubs.marketo.MarketoServer;

/** The Marketo jobs as a user runs them on the host, against the Marketo REST API stand-in. */
class MarketoTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static MarketoServer marketo;
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        // Port 0 lets the server pick a free port; getPort answers the one actually bound.
        marketo = new MarketoServer(0);
        marketo.addClient("acme-client", "acme-secret");
        // The first folder added is expected to get id 1001, the id the settings test stores as
        // its sync folder.
        assertEquals(1001, marketo.addFolder("Synced"));
        // The URL uses the server's real port, which is only known once the server has started.
        System.setProperty(MarketoSettings.REST_URL_SETTING, "http://127.0.0.1:" + marketo.getPort());
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        // Basic authentication encodes "user:password" in Base64, here for root with the host's
        // configured password.
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // The site file path is resolved against the working directory. The publish call copies
        // the site to the live workspace, which the live render test reads.
        assertEquals(200, send("POST", "/cms/render/default/en/sites.import.do",
                Files.readString(Path.of("example/site.xml"))).statusCode());
        assertEquals(200, send("POST", "/cms/render/default/en/sites/acme.publish.do", "").statusCode());
    }

    /**
     * Every request carries the root credentials and a text/xml Content-Type, even file uploads
     * and empty-bodied GETs.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", "text/xml").method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Null means the node has no mar:marketoFileId yet, which is how the tests tell that a file
     * has not been synced.
     */
    private static Long fileId(String path) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            JCRNodeWrapper node = session.getNode(path);
            return node.hasProperty("mar:marketoFileId") ? node.getProperty("mar:marketoFileId").getLong() : null;
        });
    }

    /**
     * Tries up to 100 times, 100 ms apart, which is about 10 seconds. The final assertTrue calls
     * the condition once more, so a condition that is already true is still evaluated twice and
     * must have no side effects.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private static MarketoRules rules() {
        return (MarketoRules) SpringContextSingleton.getBeanInModulesContext("marketoRules");
    }

    @Test
    void uploadedFileIsSentToMarketoThenUpdated() throws Exception {
        String file = "/sites/acme/files/marketo/brochure.txt";
        assertEquals(201, send("PUT", "/files/default" + file, "first edition").statusCode());
        // The PUT answers before the sync happens, so the test waits for the file id to appear and
        // only then reads it.
        await(() -> fileId(file) != null);
        int id = fileId(file).intValue();
        assertArrayEquals("first edition".getBytes(StandardCharsets.UTF_8), marketo.getContent(id));

        // With a lifetime of 1 second, the token used for the second edition expires 1000 ms after
        // it is received. MarketoToken.isNotExpired compares the current time against receivedAt +
        // expires_in * 1000. Sleeping 1100 ms after that upload therefore guarantees the third
        // upload needs a new token.
        marketo.setTokenLifetime(1);
        assertEquals(201, send("PUT", "/files/default" + file, "second edition").statusCode());
        await(() -> "second edition".equals(new String(marketo.getContent(id), StandardCharsets.UTF_8)));
        // The token has expired: the next update fetches a new one.
        Thread.sleep(1100);
        assertEquals(201, send("PUT", "/files/default" + file, "third edition").statusCode());
        await(() -> "third edition".equals(new String(marketo.getContent(id), StandardCharsets.UTF_8)));
        // An unchanged id shows that the third edition updated the same Marketo file rather than
        // creating a new one.
        assertEquals(id, fileId(file).intValue());
        // The server is shared by every test, so the normal one-hour lifetime is put back.
        marketo.setTokenLifetime(3600);
    }

    @Test
    void onlyFilesOfASynchronizedMarketoFolderAreSent() throws Exception {
        MarketoRules rules = rules();
        // A path matches only strictly below /sites/<existing site>/files/marketo. The folder
        // itself, a sibling folder and a folder under an unknown site all answer false.
        assertTrue(rules.isInMarketoFolder("/sites/acme/files/marketo/a.pdf"));
        assertTrue(rules.isInMarketoFolder("/sites/acme/files/marketo/sub/a.pdf"));
        assertFalse(rules.isInMarketoFolder("/sites/acme/files/marketo"));
        assertFalse(rules.isInMarketoFolder("/sites/acme/files/other/a.pdf"));
        assertFalse(rules.isInMarketoFolder("/sites/nosite/files/marketo/a.pdf"));

        String other = "/sites/acme/files/report.txt";
        assertEquals(201, send("PUT", "/files/default" + other, "not for Marketo").statusCode());
        // Absence cannot be polled for, so the test waits a fixed 500 ms before checking that no
        // file id was set.
        Thread.sleep(500);
        assertNull(fileId(other));
    }

    @Test
    void settingsAreStoredReloadedAndRemoved() throws Exception {
        // A minimal site with only a files folder, so the new site starts with no Marketo
        // settings.
        String site = "<beta xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<files jcr:primaryType='jnt:folder'/></beta>";
        assertEquals(200, send("POST", "/cms/render/default/en/sites.import.do", site).statusCode());
        assertEquals(200, send("POST", "/cms/render/default/en/sites/beta.publish.do", "").statusCode());
        MarketoSettingsService service = (MarketoSettingsService) SpringContextSingleton
                .getBeanInModulesContext("marketoSettingsService");
        // MarketoSettingsService.getSettings answers null when load fails, and it drops any cached
        // entry for the site.
        assertNull(service.getSettings("beta"));

        MarketoSettings settings = new MarketoSettings("beta");
        settings.setMunchkinId("999-XYZ-111");
        settings.setRestServiceClientId("beta-client");
        settings.setRestServiceClientSecret("wrong");
        settings.setFileSyncFolderId(1001);
        // getSettings calls load on every request, so the values checked below come back from the
        // repository and not from this object.
        settings.refresh();
        MarketoSettings loaded = service.getSettings("beta");
        assertEquals("999-XYZ-111", loaded.getMunchkinId());
        assertEquals("beta-client", loaded.getRestServiceClientId());
        assertEquals(1001, loaded.getFileSyncFolderId());
        assertFalse(loaded.isFileSyncEnabled());
        // Storing settings also creates a files/marketo folder for the site, and that folder is
        // marked hidden.
        assertTrue(JCRTemplate.getInstance().<Boolean>doExecuteWithSystemSession(null, "default",
                session -> session.getNode("/sites/beta/files/marketo").isNodeType("jmix:hiddenNode")));

        // The server does not know beta-client yet, so the token request is refused with 401 and
        // no valid token is kept.
        MarketoSettings.HttpException refused = assertThrows(MarketoSettings.HttpException.class,
                loaded::refreshToken);
        assertEquals(401, refused.getStatusCode());
        assertFalse(loaded.isTokenNotExpired());
        // After the client is registered with the same secret, the same settings object gets a
        // token without being reloaded.
        marketo.addClient("beta-client", "wrong");
        assertNotEquals(null, loaded.refreshToken().getAccess_token());
        assertTrue(loaded.isTokenNotExpired());

        settings.remove();
        assertFalse(JCRTemplate.getInstance().<Boolean>doExecuteWithSystemSession(null, "default",
                session -> session.nodeExists("/sites/beta/marketo-settings")));
        MarketoSettings noRest = new MarketoSettings("beta");
        // refreshToken throws IllegalArgumentException for settings that were never given REST
        // values.
        assertThrows(IllegalArgumentException.class, noRest::refreshToken);
        // settings that cannot be stored (no such site) make refresh fail
        assertThrows(IOException.class, new MarketoSettings("nosite")::refresh);
    }

    @Test
    void mailTemplatePageGetsItsContextAndToolbar() throws Exception {
        // The mail template page is rendered from the default workspace. Only the part before
        // </head> is searched, because the context, title and toolbar script must be in the head.
        String page = send("GET", "/cms/render/default/en/sites/acme/maketo-mail-templates/welcome.html", "").body();
        String head = page.substring(0, page.indexOf("</head>"));
        assertTrue(head.contains("var marketoContext = {siteKey: 'acme'"), page);
        assertTrue(head.contains("pageTitle: 'Marketo email templates'"), page);
        assertTrue(head.contains("/modules/marketo/javascript/mail-template-toolbar.js"), page);
        // An ordinary page of the same site carries none of this.
        assertFalse(send("GET", "/cms/render/default/en/sites/acme/home.html", "").body().contains("marketo"));
    }

    @Test
    void munchkinScriptIsRefusedWithoutLicenceAndMadeBehindIt() throws Exception {
        // The live contact page, rendered through the host, contains no Munchkin script at all.
        String live = send("GET", "/cms/render/live/en/sites/acme/home/contact.html", "").body();
        assertFalse(live.contains("Munchkin"), live);

        // Behind the licence check: what the filter does for the contact page once it is allowed.
        MunchkinScriptFilter filter = (MunchkinScriptFilter) SpringContextSingleton
                .getBeanInModulesContext("munchkinScriptFilter");
        MarketoSettings settings = ((MarketoSettingsService) SpringContextSingleton
                .getBeanInModulesContext("marketoSettingsService")).getSettings("acme");
        // The session's attributes live in a plain map behind a dynamic proxy. getAttribute and
        // setAttribute use the map, and every other method answers null.
        Map<String, Object> session = new HashMap<>();
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpSession.class}, (proxy, method, args) -> method.getName().equals("getAttribute")
                        ? session.get(args[0]) : method.getName().equals("setAttribute") ? session.put((String) args[0],
                        args[1]) : null);
        // The request proxy hands out that session and an empty context path, so the generated
        // form actions start directly with /cms.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> method.getName()
                        .equals("getSession") ? httpSession : method.getName().equals("getContextPath") ? "" : null);
        String out = JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, "live",
                Locale.ENGLISH, jcr -> {
            RenderContext context = new RenderContext(request, null, null);
            context.setWorkspace("live");
            context.setMainResource(new Resource(jcr.getNode("/sites/acme/home/contact"), "html", null, "page"));
            // Building the tokens also stores, under "form-tokens" in the session, each token's
            // form data. This includes the action URL that the contact form's submission is
            // rewritten to.
            Map<String, String> tokens = filter.getFormMappingTokens(settings, context);
            assertEquals(1, tokens.size());
            @SuppressWarnings("unchecked")
            Map<String, Map<String, List<String>>> stored =
                    (Map<String, Map<String, List<String>>>) session.get("form-tokens");
            assertEquals("/cms/render/live/en/sites/acme/home/contact.associateLead.do",
                    stored.get(tokens.get("contact")).get("form-action").get(0));
            // The bindings are the values the context script expects: the site settings, the token
            // map and the flag saying the page has a Marketo form.
            Bindings bindings = filter.scriptEngine.createBindings();
            bindings.put("settings", settings);
            bindings.put("formMappingTokens", tokens);
            bindings.put("hasMarketoForm", true);
            StringBuilder headContent = new StringBuilder();
            try {
                // Any failure of the script is rethrown unchecked, so the test fails with its
                // cause.
                filter.performGroovyScript(filter.getScript(filter.contextScriptPath), bindings, headContent);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The generated head content is merged into a minimal page; the assertions check that
            // it lands before </head>.
            return filter.getResoveldOut(headContent, "<html><head><title>t</title></head></html>");
        });
        assertTrue(out.contains("<script type=\"text/javascript\">Munchkin.init('123-ABC-456');</script>"), out);
        assertTrue(out.contains("var marketoFormTokens = {\"contact\": \""), out);
        assertTrue(out.indexOf("marketoFormTokens") < out.indexOf("</head>"), out);
    }
}
