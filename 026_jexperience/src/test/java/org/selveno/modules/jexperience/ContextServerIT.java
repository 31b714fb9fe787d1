package org.selveno.modules.jexperience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.selveno.host.SelvenoHost;

/**
 * A site's connection to the context server, configured as a user does (a .cfg file in the host's configuration
 * folder) and read back through the settings action. The test on a running server needs the system property
 * contextserver.url (.ci/run starts the server and sets it).
 */
class ContextServerIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static SelvenoHost host;
    private static String auth;

    @BeforeAll
    static void host() throws Exception {
        host = SelvenoHost.shared();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String base() {
        return "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
    }

    /** Imports the site, configures its context server, then answers its settings once the configuration is read. */
    private static JSONObject settings(String site, String url) throws Exception {
        String xml = "<" + site + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'/>";
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base() + ".import.do")).header("Authorization", auth)
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        Path etc = Path.of(host.getSetting("config.dir"));
        Files.createDirectories(etc);
        Files.writeString(etc.resolve("org.selveno.modules.jexperience.settings-" + site + ".cfg"),
                "jexperience.siteKey=" + site + "\njexperience.jCustomerURL=" + url + "\njexperience.jCustomerUsername=karaf\n"
                        + "jexperience.jCustomerPassword=karaf\n");
        JSONObject answer = null;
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
        assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("wem-session-id=")));

        // Through the module's proxy, visitors reach the tracker; admin paths need the site's setup permission
        String proxy = "http://127.0.0.1:" + host.getPort() + "/modules/jexperience/proxy/jxonline";
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + "/tracker/unomi-web-tracker.min.js")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(403, CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + "/cxs/rules")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(proxy + "/cxs/rules")).header("Authorization", auth).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
