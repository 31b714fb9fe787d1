/*
 * Checks end to end that the travel module's scoring plan reaches the context server, and that
 * registering on the site fills the visitor's profile there while anonymizing empties it. The test
 * writes the module's settings into target/etc and deletes the scoring plan before it gets the
 * shared host. It then asserts the plan is present. Next it imports and publishes the site and
 * waits until the context server lists the site's scope. Finally it opens a visitor session to
 * obtain a profile id, posts the ADD and ANONYMIZE operations, and reads the profile back after
 * each.
 */
package org.selveno.modules.viagem;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.selveno.host.SelvenoHost;

/**
 * The travel site's scoring plan and registration through the host, on the context server that the system property
 * contextserver.url names (.ci/run starts it).
 */
@EnabledIfSystemProperty(named = "contextserver.url", matches = ".+")
class ViagemIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * This is the base URL of the context server. The class runs only when the property is set and
     * non-empty.
     */
    private static final String UNOMI = System.getProperty("contextserver.url");
    private static String base;

    private static HttpResponse<String> send(String url, String auth, String body, String type) throws Exception {
        // A path starting with a slash goes to the host; anything else is taken as a full URL,
        // such as one on the context server.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? base + url : url));
        // auth has the form user:password. Null sends no Authorization header, as the visitor-side
        // requests below do.
        if (auth != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        // A null body means a GET. An empty string still POSTs with the given content type, as the
        // publish call does.
        return CLIENT.send(body == null ? request.build() : request.header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theScoringPlanIsInstalledAndARegistrationFillsTheVisitorsProfileUntilAnonymized() throws Exception {
        Path etc = Files.createDirectories(Path.of("target/etc"));
        // The settings point the module at the context server with the karaf account; the key
        // value is written as it stands.
        Files.writeString(etc.resolve("org.selveno.modules.jexperience.settings-global.cfg"), "jexperience.jCustomerURL="
                + UNOMI + "\njexperience.jCustomerUsername=karaf\njexperience.jCustomerPassword=karaf\njexperience.jCustomerTrustAllCertificates=true\n"
                + "jexperience.jCustomerKey=670c26d1cc413346c3b2fd9ce65dab41\n");
        HttpRequest delete = HttpRequest.newBuilder(URI.create(UNOMI + "/cxs/scoring/viagemTravelInterest")).DELETE()
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8))).build();
        // The answer is ignored, so this step passes whether or not the plan exists yet.
        CLIENT.send(delete, HttpResponse.BodyHandlers.ofString());
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        // The import and publish calls use these credentials, taken from the host's root.password
        // setting.
        String root = "root:" + host.getSetting("root.password");

        // The bundle's activator installed the scoring plans of the module
        assertEquals(200, send(UNOMI + "/cxs/scoring/viagemTravelInterest", "karaf:karaf", null, null).statusCode());

        assertEquals(200, send("/cms/render/default/en/sites.import.do", root, "<viagem xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:virtualsite' j:installedModules='jexperience'/>",
                "text/xml").statusCode());
        // Publishing is needed because the registration actions below post to the site under the
        // live workspace.
        assertEquals(200, send("/cms/render/default/en/sites/viagem.publish.do", root, "", "text/plain").statusCode());
        // Polls every 200 ms, up to 450 times (about 90 seconds), until the scope list names
        // viagem. The loop ends without failing, so a missing scope only shows up as a failure in
        // a later step.
        for (int i = 0; i < 450 && !send(UNOMI + "/cxs/scopes", "karaf:karaf", null, null).body().contains("\"viagem\""); i++) {
            Thread.sleep(200);
        }
        String sessionId = UUID.randomUUID().toString();
        // The context request is sent without credentials, as a visitor would send it. Its answer
        // carries the profile id that the context server assigned to this new session.
        String profileId = new JSONObject(send("/modules/jexperience/proxy/viagem/context.json?sessionId=" + sessionId, null,
                "{\"source\":{\"itemId\":\"home\",\"itemType\":\"page\",\"scope\":\"viagem\"},\"sessionId\":\"" + sessionId + "\"}",
                "application/json").body()).getString("profileId");
        // The username takes the first 8 characters of the random session id, so each run
        // registers a different user.
        HttpResponse<String> added = send("/cms/render/live/en/sites/viagem.newViagemUser.do", null, "operation=ADD"
                + "&siteKey=viagem&sessionId=" + sessionId + "&profileId=" + profileId + "&username=bia-" + sessionId.substring(0, 8)
                + "&password=secret&desired_email=bia@example.com&desired_firstname=Bia&desired_lastname=Reis&company=Viagem"
                + "&consent=true", "application/x-www-form-urlencoded");
        // The action answers 202 on success; its body becomes the failure message otherwise.
        assertEquals(202, added.statusCode(), added.body());
        // The profile is read straight from the context server, not through the host.
        JSONObject profile = new JSONObject(send(UNOMI + "/cxs/profiles/" + profileId, "karaf:karaf", null, null).body())
                .getJSONObject("properties");
        assertEquals("Bia", profile.getString("firstName"));
        assertEquals("bia@example.com", profile.getString("email"));

        // the anonymization, by the rule of 039_seguro
        HttpResponse<String> anonymized = send("/cms/render/live/en/sites/viagem.newViagemUser.do", null, "operation=ANONYMIZE"
                + "&siteKey=viagem&sessionId=" + sessionId + "&profileId=" + profileId, "application/x-www-form-urlencoded");
        assertEquals(202, anonymized.statusCode(), anonymized.body());
        // After anonymizing, the profile must have no properties left at all, which a length of 0
        // checks.
        assertEquals(0, new JSONObject(send(UNOMI + "/cxs/profiles/" + profileId, "karaf:karaf", null, null).body())
                .getJSONObject("properties").length());
    }
}
