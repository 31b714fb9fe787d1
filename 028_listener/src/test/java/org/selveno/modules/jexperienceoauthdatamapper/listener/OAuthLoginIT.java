/*
 * Checks that an external sign-in sends the mapped provider data to the profile the tracker holds
 * for the visitor. The test writes the module settings, creates a local user, imports a site with
 * the tracking and listener modules, waits for the site's scope on the context server, and gets a
 * profile id through the module's proxy. It then opens an HTTP session as a browser, caches the
 * mapped values under that session id in place of the absent provider module, and signs in with
 * the same cookie and tracker session id. Only after all of that does it poll the profile for the
 * mapped first name.
 */
package org.selveno.modules.jexperienceoauthdatamapper.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.jahiaauth.service.MappedProperty;
import org.selveno.modules.jahiaauth.service.MappedPropertyInfo;
import org.selveno.modules.jahiaauth.service.SelvenoAuthMapperService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/**
 * A sign-in with an external provider, on the context server that the system property contextserver.url names
 * (.ci/run starts it). The provider's sign-in module is absent: the test does its part, caching the mapped
 * properties for the visitor's HTTP session as it would, then the visitor signs in.
 */
@EnabledIfSystemProperty(named = "contextserver.url", matches = ".+")
class OAuthLoginIT {

    private static final String UNOMI = System.getProperty("contextserver.url");
    /**
     * Sent on both the session-opening request and the sign-in, so the two requests present the
     * same User-Agent.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0";

    /**
     * Builds an Authorization value from user:password; "a:b" gives "Basic YTpi".
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aSignInSendsTheMappedPropertiesToTheVisitorsProfile() throws Exception {
        // Same connection settings as the tracking module reads, plus a key line; the file goes
        // under target/etc, where the host looks for configuration.
        Files.writeString(Files.createDirectories(Path.of("target/etc")).resolve("org.selveno.modules.jexperience.settings-global.cfg"),
                "jexperience.jCustomerURL=" + UNOMI + "\njexperience.jCustomerUsername=karaf\njexperience.jCustomerPassword=karaf\njexperience.jCustomerTrustAllCertificates=true\n"
                        + "jexperience.jCustomerKey=670c26d1cc413346c3b2fd9ce65dab41\n");
        SelvenoHost host = SelvenoHost.shared();
        String base = "http://127.0.0.1:" + host.getPort();
        String root = basic("root:" + host.getSetting("root.password"));
        // Creates the user bia, password secret, in a system session; save persists it so the
        // later Basic sign-in can find the account.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            SelvenoUserManagerService.getInstance().createUser("bia", "secret", new Properties(), session);
            session.save();
            return null;
        });
        HttpClient client = HttpClient.newHttpClient();
        String site = "<oauthsite xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:installedModules='jexperience 028_listener'/>";
        assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/sites.import.do"))
                .header("Authorization", root).POST(HttpRequest.BodyPublishers.ofString(site)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // Polls the scopes list up to 450 × 200 ms, about 90 s, until the imported site's scope
        // exists; the loop ends silently once the budget runs out.
        for (int i = 0; i < 450 && !client.send(HttpRequest.newBuilder(URI.create(UNOMI + "/cxs/scopes")).header("Authorization",
                basic("karaf:karaf")).build(), HttpResponse.BodyHandlers.ofString()).body().contains("\"oauthsite\""); i++) {
            Thread.sleep(200);
        }
        // One random tracker session id is used both for the context request and as wemSessionId
        // in the sign-in, which links the two.
        String sessionId = UUID.randomUUID().toString();
        // POSTing a page view through the module's proxy makes the context server answer with the
        // profile tied to that session, and its profileId is the one checked at the end.
        String profileId = new JSONObject(client.send(HttpRequest.newBuilder(URI.create(base
                + "/modules/jexperience/proxy/oauthsite/context.json?sessionId=" + sessionId)).POST(HttpRequest.BodyPublishers.ofString(
                "{\"source\":{\"itemId\":\"home\",\"itemType\":\"page\",\"scope\":\"oauthsite\"},\"sessionId\":\"" + sessionId + "\"}"))
                .build(), HttpResponse.BodyHandlers.ofString()).body()).getString("profileId");

        // The visitor's browser: its HTTP session, then the provider's data mapped for it, then the sign-in (in the
        // tracker's session)
        String jsessionid = client.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/sites/oauthsite.html"))
                .header("User-Agent", BROWSER).header("Authorization", root).build(), HttpResponse.BodyHandlers.ofString())
                .headers().allValues("Set-Cookie").stream().filter(cookie -> cookie.startsWith("JSESSIONID="))
                .map(cookie -> cookie.substring("JSESSIONID=".length()).split(";")[0]).findFirst().orElseThrow();
        // The cache key is the session id cut at its first dot, so "ABC.node1" becomes "ABC". Two
        // properties are cached: j:firstName as a plain string and birthDate as a date in
        // dd/MM/yyyy.
        SelvenoAuthMapperService.getInstance().cacheMapperResults("jExperienceOAuthDataMapper", jsessionid.replaceFirst("\\..*", ""),
                Map.of("j:firstName", new MappedProperty(new MappedPropertyInfo("string", null), "Bia"),
                        "birthDate", new MappedProperty(new MappedPropertyInfo("date", "dd/MM/yyyy"), "01/02/1990")));
        // Signs in as bia inside the same HTTP session, sending the profile cookie and the tracker
        // session id; the response is not checked, only its effect on the profile.
        client.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/sites/oauthsite.html?site=oauthsite&wemSessionId=" + sessionId))
                .header("User-Agent", BROWSER).header("Authorization", basic("bia:secret"))
                .header("Cookie", "JSESSIONID=" + jsessionid + "; context-profile-id=" + profileId).build(), HttpResponse.BodyHandlers.ofString());

        // Stays null until the first read; getJSONObject throws if the profile answer has no
        // properties object.
        JSONObject properties = null;
        // Up to 50 × 200 ms = 10 s until firstName shows up in the profile.
        for (int i = 0; i < 50 && (properties == null || !properties.has("firstName")); i++) {
            Thread.sleep(200);
            properties = new JSONObject(client.send(HttpRequest.newBuilder(URI.create(UNOMI + "/cxs/profiles/" + profileId))
                    .header("Authorization", basic("karaf:karaf")).build(), HttpResponse.BodyHandlers.ofString()).body())
                    .getJSONObject("properties");
        }
        // j:firstName reaches the profile as firstName; the message prints every property when it
        // does not match.
        assertEquals("Bia", properties.optString("firstName"), properties.toString());
        // The user's node name, bia, is sent as well.
        assertEquals("bia", properties.getString("j:nodename"));
    }
}
