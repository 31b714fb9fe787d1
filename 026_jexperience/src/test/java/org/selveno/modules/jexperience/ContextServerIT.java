/*
 * Integration tests against a shared host. Each test imports a site over HTTP, writes a per-site
 * configuration file pointing at a context server, and polls the site's settings action until the
 * configuration is applied. The tests use three kinds of context server: an address that refuses
 * connections, a live context server, and a local HTTP server that fakes its endpoints and changes
 * its reported version. The live test then follows a visitor through the page, the proxy, a login
 * and an installed fragment bundle.
 */
package org.selveno.modules.jexperience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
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

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.osgi.framework.Bundle;
import org.selveno.host.SelvenoHost;
import org.selveno.osgi.FrameworkService;
import org.selveno.registries.ServicesRegistry;

import com.sun.net.httpserver.HttpServer;

/**
 * A site's connection to the context server, configured as a user does (a .cfg file in the host's configuration
 * folder) and read back through the settings action. The test on a running server needs the system property
 * contextserver.url (.ci/run starts the server and sets it).
 */
class ContextServerIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static SelvenoHost host;
    /**
     * Basic credentials for calling the context server's own REST endpoints directly. auth, by
     * contrast, signs requests to the host as root.
     */
    private static final String KARAF = "Basic " + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8));
    private static String auth;

    @BeforeAll
    static void host() throws Exception {
        host = SelvenoHost.shared();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String base() {
        // Render URL of the default workspace. Tests that need the live workspace swap /default/
        // for /live/.
        return "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
    }

    /** Imports the site, configures its context server, then answers its settings once the configuration is read. */
    private static JSONObject settings(String site, String url) throws Exception {
        // The title holds XML-escaped quotes and a closing script tag. The live test later expects
        // both to appear escaped in the page's JSON.
        String xml = "<" + site + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:installedModules='jexperience' jcr:title='Spring &quot;deals&quot; &lt;/script&gt;'/>";
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base() + ".import.do")).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        Path etc = Path.of(host.getSetting("config.dir"));
        Files.createDirectories(etc);
        // The file name carries the site key, so each site gets its own configuration. The host
        // picks the file up asynchronously, hence the polling below.
        Files.writeString(etc.resolve("org.selveno.modules.jexperience.settings-" + site + ".cfg"),
                "jexperience.siteKey=" + site + "\njexperience.jCustomerURL=" + url + "\njexperience.jCustomerUsername=karaf\n"
                        + "jexperience.jCustomerPassword=karaf\njexperience.jCustomerTrustAllCertificates=true\njexperience.jCustomerKey=670c26d1cc413346c3b2fd9ce65dab41\n"
                        + "jexperience.timeoutInMilliseconds=10000\n");
        JSONObject answer = null;
        // Polls up to 100 times at 200 ms, about 20 seconds, until the answer has a setup key. The
        // last answer is returned either way, so a timeout shows up as a failed assertion in the
        // caller.
        for (int i = 0; i < 100 && (answer == null || !answer.has("setup")); i++) {
            Thread.sleep(200);
            answer = new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/" + site + ".wemSettings.do"))
                    .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
        }
        return answer;
    }

    @Test
    void aRefusedConnectionIsOffline() throws Exception {
        // Port 1 on the loopback address normally has no listener, so the connection is refused.
        JSONObject answer = settings("jxoffline", "http://127.0.0.1:1");
        assertEquals("OFFLINE", answer.getString("currentServerStatus"));
        assertTrue(answer.getJSONObject("contextServerError").getString("message").contains("Connect"));
    }

    @Test
    @EnabledIfSystemProperty(named = "contextserver.url", matches = ".+")
    void aRunningServerIsOnline() throws Exception {
        JSONObject answer = settings("jxonline", System.getProperty("contextserver.url"));
        assertEquals("ONLINE", answer.getString("currentServerStatus"));
        assertTrue(answer.getJSONArray("publicUrls").length() > 0);

        // A live page of the site carries the tracker and gives the visitor a session id
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/jxonline.publish.do"))
                .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        HttpResponse<String> page = CLIENT.send(HttpRequest.newBuilder(URI.create(base().replace("/default/", "/live/")
                + "/jxonline.html")).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("/tracker/unomi-web-tracker.min.js"), page.body());
        // The title's quotes appear as \" and its closing tag as <\/script>, so the JSON embedded
        // in the page cannot end the surrounding script element.
        assertTrue(page.body().contains("\"pageName\":\"Spring \\\"deals\\\" <\\/script>\""), page.body());
        assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("wem-session-id=")));
        // Tracking is on for browsers, off for robots
        for (String[] agent : new String[][] {{"Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0", "true"},
                {"Googlebot/2.1 (+http://www.google.com/bot.html)", "false"}}) {
            // The same live page is requested once with a browser user agent and once with a
            // crawler user agent. The flag in the page must be true for the first and false for
            // the second.
            assertTrue(CLIENT.send(HttpRequest.newBuilder(URI.create(base().replace("/default/", "/live/") + "/jxonline.html"))
                    .header("User-Agent", agent[0]).build(), HttpResponse.BodyHandlers.ofString()).body()
                    .contains("\"activateWem\":" + agent[1]), agent[0]);
        }

        // Through the module's proxy, visitors reach the tracker; admin paths need the site's setup permission
        String proxy = "http://127.0.0.1:" + host.getPort() + "/modules/jexperience/proxy/jxonline";
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + "/tracker/unomi-web-tracker.min.js")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // Each path reaches the same admin path through an empty segment, a dot segment or a
        // parent segment. Without credentials, every one of them must be refused.
        for (String path : new String[] {"/cxs/rules", "//cxs/rules", "/./cxs/rules", "/x/../cxs/rules"}) {
            assertEquals(403, CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + path)).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode(), path);
        }
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + "/cxs/rules")).header("Authorization", auth).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());

        // The visitor signs in: the login event gives the visitor's profile the user's name
        for (int i = 0; i < 450 && !CLIENT.send(HttpRequest.newBuilder(URI.create(System.getProperty("contextserver.url") + "/cxs/scopes"))
                .header("Authorization", KARAF).build(), HttpResponse.BodyHandlers.ofString()).body().contains("\"jxonline\""); i++) {
            // Waits up to 450 times 200 ms, about 90 seconds, until the context server lists the
            // site's scope.
            Thread.sleep(200);
        }
        // nanoTime gives a session id that no earlier run used.
        String visit = "jx-" + System.nanoTime();
        // The context request sent through the proxy returns the profile id that the context
        // server holds for the new session.
        String profileId = new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + "/context.json?sessionId=" + visit))
                .POST(HttpRequest.BodyPublishers.ofString("{\"source\":{\"itemId\":\"home\",\"itemType\":\"page\",\"scope\":\"jxonline\"},"
                        + "\"sessionId\":\"" + visit + "\"}")).build(), HttpResponse.BodyHandlers.ofString()).body()).getString("profileId");
        // Renders the page as root, with a browser user agent and the profile id in the
        // context-profile-id cookie. The response itself is not checked, only its effect on the
        // profile below.
        CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/jxonline.html?site=jxonline")).header("Authorization", auth)
                .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0")
                .header("Cookie", "context-profile-id=" + profileId).build(), HttpResponse.BodyHandlers.ofString());
        String nodename = "";
        // Waits up to 50 times 200 ms until the profile's j:nodename property reads root.
        // optString keeps the loop going without an exception while the property is absent.
        for (int i = 0; i < 50 && !nodename.equals("root"); i++) {
            Thread.sleep(200);
            nodename = new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(System.getProperty("contextserver.url")
                    + "/cxs/profiles/" + profileId)).header("Authorization", KARAF).build(), HttpResponse.BodyHandlers.ofString())
                    .body()).getJSONObject("properties").optString("j:nodename");
        }
        assertEquals("root", nodename);

        // An installed fragment of the module has its items registered
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-ManifestVersion 2 and a symbolic name let OSGi install the jar as a bundle.
        // Fragment-Host attaches it to the bundle named jexperience.
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "jx-fragment");
        manifest.getMainAttributes().putValue("Fragment-Host", "jexperience");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        String segmentId = "jxFragment" + System.nanoTime();
        try (JarOutputStream out = new JarOutputStream(jar, manifest)) {
            // The segment definition sits under META-INF/jexperience/segments inside the fragment.
            // Its id is the one looked up on the context server below.
            out.putNextEntry(new JarEntry("META-INF/jexperience/segments/" + segmentId + ".json"));
            out.write(("{\"metadata\":{\"id\":\"" + segmentId + "\",\"name\":\"Fragment\",\"scope\":\"systemscope\"},"
                    + "\"condition\":{\"type\":\"matchAllCondition\"}}").getBytes(StandardCharsets.UTF_8));
        }
        Bundle fragment = FrameworkService.getBundleContext().installBundle("jx-fragment", new ByteArrayInputStream(jar.toByteArray()));
        try {
            String segment = CLIENT.send(HttpRequest.newBuilder(URI.create(System.getProperty("contextserver.url")
                    + "/cxs/segments/" + segmentId)).header("Authorization", KARAF).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            // There is no polling here: the segment must already be on the context server when the
            // request right after installBundle is sent.
            assertTrue(segment.contains("\"Fragment\""), segment);
        } finally {
            // Uninstalled in finally, so the fragment does not stay attached to the module for
            // later tests, even when the check fails.
            fragment.uninstall();
        }
    }

    /** A context server of another major version is refused; the polling job brings the site online once it fits. */
    @Test
    void anIncompatibleVersionIsOfflineUntilThePollingJobFindsOneThatFits() throws Exception {
        // A one-element array, so the handler lambda reads the current version after the test
        // changes it.
        String[] version = {"1.5.7"};
        // Port 0 lets the system pick a free port, which is read back to build the server's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The cluster answer points both the public and the internal address back at this
            // server. The privacy info answer carries the version under test, and scopes answers
            // with an empty list.
            byte[] body = (path.equals("/cxs/cluster") ? "[{\"publicHostAddress\":\"" + url + "\",\"internalHostAddress\":\"" + url + "\"}]"
                    : path.equals("/cxs/privacy/info") ? "{\"serverVersion\":\"" + version[0] + "\"}"
                    : path.equals("/cxs/scopes") ? "[]" : "").getBytes(StandardCharsets.UTF_8);
            // Any other path gets an empty body, sent as 204 with length -1, which HttpServer
            // takes as no body. A length of 0 would instead mean a chunked body.
            exchange.sendResponseHeaders(body.length == 0 ? 204 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String site = "jxold" + server.getAddress().getPort(); // a configuration of its own, whatever an earlier run left
            JSONObject incompatible = settings(site, url);
            assertEquals("INCOMPATIBLE_VERSION", incompatible.getString("currentServerStatus"), incompatible.toString());
            // Moves from major version 1 to 2, so the next check finds a version that fits.
            version[0] = "2.1.0";
            // Triggers the polling job by name instead of waiting for its schedule.
            ServicesRegistry.getInstance().getSchedulerService().getScheduler().triggerJob("clusterInfoPollingJob", "jexperience");
            String status = "";
            // Polls the settings action up to 100 times at 200 ms until the status reads ONLINE.
            for (int i = 0; i < 100 && !status.equals("ONLINE"); i++) {
                Thread.sleep(200);
                status = new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(base() + "/" + site + ".wemSettings.do"))
                        .header("Authorization", auth).POST(HttpRequest.BodyPublishers.noBody()).build(),
                        HttpResponse.BodyHandlers.ofString()).body()).getString("currentServerStatus");
            }
            assertEquals("ONLINE", status);
        } finally {
            server.stop(0);
        }
    }
}
