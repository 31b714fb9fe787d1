/*
 * Drives the consent-type actions of the system site over HTTP as root, with Basic authorization,
 * posting JSON bodies. A type is created, listed with the site's languages and its localized
 * titles and descriptions, then deleted. Before the tests, a system session sets the site's
 * languages to English and French, and the listing reports them back. Each test deletes what it
 * creates, because the listing assertions count every type of the site.
 */
package org.selveno.modules.marketingfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRTemplate;

/** The consent types of a site as the administration sends them to the host's actions. */
class ConsentTypesIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        // Ends with "systemsite." so an action name completes it, as in
        // systemsite.getConsentTypes.do.
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites/systemsite.";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            JCRNodeWrapper site = session.getNode("/sites/systemsite");
            // Two languages, which the listing returns as availableLanguages of length 2.
            site.setProperty("j:languages", new String[] {"en", "fr"});
            session.save();
            return null;
        });
    }

    private static HttpResponse<String> post(String action, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + action)).header("Authorization", auth)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void saveListDelete() throws Exception {
        // Unquoted keys and single quotes; the 200 below shows that the action accepts this
        // relaxed JSON.
        String newsletter = "{identifier:'newsletter', activated:true, title:{en:'Newsletter', fr:'Lettre'},"
                + " description:{en:'Our news'}}";
        HttpResponse<String> saved = post("createOrUpdateConsentType.do", newsletter);
        assertEquals(200, saved.statusCode(), saved.body());

        JSONObject listed = new JSONObject(post("getConsentTypes.do", "").body());
        assertEquals(2, listed.getJSONArray("availableLanguages").length());
        JSONArray consentTypes = listed.getJSONArray("consentTypes");
        // Exactly one type, which holds only while no other test leaves its type behind.
        assertEquals(1, consentTypes.length());
        JSONObject consentType = consentTypes.getJSONObject(0);
        assertEquals("newsletter", consentType.getString("identifier"));
        assertEquals(true, consentType.getBoolean("activated"));
        assertEquals("Lettre", consentType.getJSONObject("title").getString("fr"));
        assertEquals("Our news", consentType.getJSONObject("description").getString("en"));

        // Deleting an identifier that names no type answers 404.
        assertEquals(404, post("deleteConsentType.do?identifier=unknown", "").statusCode());
        assertEquals(200, post("deleteConsentType.do?identifier=newsletter", "").statusCode());
        assertEquals(0, new JSONObject(post("getConsentTypes.do", "").body()).getJSONArray("consentTypes").length());
    }

    @Test
    void aTitleForALanguageOfACountryIsListedUnderItsLocale() throws Exception {
        assertEquals(200, post("createOrUpdateConsentType.do",
                "{identifier:'brochure', activated:true, title:{en_US:'Brochure'}, description:{}}").statusCode());
        JSONObject listed = new JSONObject(post("getConsentTypes.do", "").body());
        // Deleted before the assertion, so a failing assertion cannot leave the type behind and
        // break the count in saveListDelete.
        assertEquals(200, post("deleteConsentType.do?identifier=brochure", "").statusCode());
        JSONObject consentType = listed.getJSONArray("consentTypes").getJSONObject(0);
        assertEquals("Brochure", consentType.getJSONObject("title").optString("en_US"), listed.toString());
    }

    @Test
    void identifierMustNameOneNode() throws Exception {
        // An identifier containing a path separator, or equal to "..", is refused with 400 both on
        // save and on delete, so an identifier can only name a single child node.
        String outside = "{identifier:'../escape', activated:true, title:{}, description:{}}";
        assertEquals(400, post("createOrUpdateConsentType.do", outside).statusCode());
        assertEquals(400, post("deleteConsentType.do?identifier=..", "").statusCode());
    }
}
