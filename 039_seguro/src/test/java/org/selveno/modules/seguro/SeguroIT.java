/*
 * Tests the seguro module's registration and anonymization of a visitor through the shared host,
 * against an external context server. When the contextserver.url property is set, the setup writes
 * the module's configuration into target/etc before the shared host is first obtained. It also
 * deletes the anonymization rule on the context server so that the test can see it installed
 * again. It then imports and publishes a site with the jexperience module. The send helper sends
 * relative paths to the host without credentials and absolute URLs to the context server with
 * basic credentials. The visit helper opens a visitor session through the module's proxy. Only the
 * first test needs the context server.
 */
package org.selveno.modules.seguro;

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
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

/**
 * The visitor's registration through the host, on the context server that the system property contextserver.url
 * names (.ci/run starts it): the module's configuration is in the host's configuration folder before it starts, as
 * a user puts it there.
 */
class SeguroIT {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static final String UNOMI = System.getProperty("contextserver.url");
    static String base;

    @BeforeAll
    static void host() throws Exception {
        // Without the property, no configuration is written and the rule is not touched, and the
        // first test is disabled.
        if (UNOMI != null) {
            Path etc = Files.createDirectories(Path.of("target/etc"));
            // The file is written before SelvenoHost.shared() below, so the host reads it when it
            // starts.
            Files.writeString(etc.resolve("org.selveno.modules.jexperience.settings-global.cfg"), "jexperience.jCustomerURL="
                    + UNOMI + "\njexperience.jCustomerUsername=karaf\njexperience.jCustomerPassword=karaf\njexperience.jCustomerTrustAllCertificates=true\n"
                    + "jexperience.jCustomerKey=670c26d1cc413346c3b2fd9ce65dab41\n");
            // The response is ignored. The point is that a later presence of the rule can only
            // come from the module's activator.
            CLIENT.send(HttpRequest.newBuilder(URI.create(UNOMI + "/cxs/rules/anonymizeProfileRule")).DELETE().header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8))).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        String site = "<seguro xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:installedModules='jexperience'/>";
        String auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // The site is imported, then published so that it exists in live, where the render/live
        // URLs below read it. Each call must return 200.
        for (String[] call : new String[][] {{"/cms/render/default/en/sites.import.do", site}, {"/cms/render/default/en/sites/seguro.publish.do", ""}}) {
            assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base + call[0])).header("Authorization", auth)
                    .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(call[1])).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }

    static HttpResponse<String> send(String url, String body, String type) throws Exception {
        // the host's URLs as a visitor, the context server's as its administrator
        HttpRequest.Builder request = url.startsWith("/") ? HttpRequest.newBuilder(URI.create(base + url))
                : HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8)));
        // A null body makes a GET, and otherwise the body is POSTed with the given content type.
        return CLIENT.send(body == null ? request.build() : request.header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The visitor's session and profile, as the tracker opens them through the module's proxy: {sessionId, profileId}. */
    static String[] visit(String site) throws Exception {
        String sessionId = UUID.randomUUID().toString();
        // This polls the context server's scopes up to 450 times, 200 ms apart (about 90 seconds),
        // until the site's scope appears. It goes on even if the scope never appears.
        for (int i = 0; i < 450 && !send(UNOMI + "/cxs/scopes", null, null).body().contains("\"" + site + "\""); i++) {
            Thread.sleep(200);
        }
        // The context request goes through the host's proxy, and the profile id it returns is what
        // the registration must name.
        JSONObject context = new JSONObject(send("/modules/jexperience/proxy/" + site + "/context.json?sessionId=" + sessionId,
                "{\"source\":{\"itemId\":\"home\",\"itemType\":\"page\",\"scope\":\"" + site + "\"},\"sessionId\":\""
                        + sessionId + "\"}", "application/json").body());
        return new String[] {sessionId, context.getString("profileId")};
    }

    static boolean inLive(String path) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> session.nodeExists(path));
    }

    @Test
    @EnabledIfSystemProperty(named = "contextserver.url", matches = ".+")
    void aRegistrationFillsTheVisitorsProfileAndAnonymizingEmptiesIt() throws Exception {
        // The bundle's activator installed the anonymization rule
        assertTrue(send(UNOMI + "/cxs/rules/anonymizeProfileRule", null, null).body().contains("anonymizeProfileAction"));

        String[] visit = visit("seguro");
        // The email is kept unique per run by the first eight characters of the random session id.
        String email = "ana-" + visit[0].substring(0, 8) + "@example.com";
        HttpResponse<String> added = send("/cms/render/live/en/sites/seguro.newSeguroUser.do", "operation=ADD&siteKey=seguro"
                + "&sessionId=" + visit[0] + "&profileId=" + visit[1] + "&email=" + email + "&password=secret"
                + "&firstName=Ana&lastName=Lima&consent=true", "application/x-www-form-urlencoded");
        // The body is passed as the failure message so that a refused registration shows why.
        assertEquals(202, added.statusCode(), added.body());
        JSONObject profile = new JSONObject(send(UNOMI + "/cxs/profiles/" + visit[1], null, null).body())
                .getJSONObject("properties");
        assertEquals("Ana", profile.getString("firstName"));
        assertEquals(email, profile.getString("j:nodename"));
        // the new user is in live too, where a sign-in reads it
        for (int i = 0; i < 50 && !inLive("/users/" + email); i++) {
            Thread.sleep(100);
        }
        assertTrue(inLive("/users/" + email));

        // the anonymization: the installed rule empties the profile
        HttpResponse<String> anonymized = send("/cms/render/live/en/sites/seguro.newSeguroUser.do", "operation=ANONYMIZE"
                + "&siteKey=seguro&sessionId=" + visit[0] + "&profileId=" + visit[1], "application/x-www-form-urlencoded");
        assertEquals(202, anonymized.statusCode(), anonymized.body());
        // After anonymization, the profile's properties object has no keys at all.
        assertEquals(0, new JSONObject(send(UNOMI + "/cxs/profiles/" + visit[1], null, null).body()).getJSONObject("properties").length());
    }

    @Test
    void aRegistrationWithoutTheVisitorsSessionIsRefused() throws Exception {
        // The sessionId is left out, so the action refuses with 400 and a JSON message.
        HttpResponse<String> refused = send("/cms/render/live/en/sites/seguro.newSeguroUser.do", "operation=ADD&siteKey=seguro"
                + "&profileId=p1", "application/x-www-form-urlencoded");
        assertEquals(400, refused.statusCode());
        assertEquals("Required parameter(s) missing.", new JSONObject(refused.body()).getString("message"));
    }
}
