/*
 * Sends the module's admin actions to a small site, jx, the way the admin pages send them; the
 * site has one language, fr, and a home page, and is imported once before the tests. post sends
 * paths that start with /cms against the host root and all other paths against the site's edit
 * URL, always with the root user's Basic auth. The tests cover consent types, the live-only opt-in
 * cookie, GraphQL config and publication data. They also cover the edit engine's page context, the
 * migrated personalization read in a system JCR session, and interest validation. All tests share
 * the site, so the consent test's counts hold only while no other test adds consent types.
 */
package org.selveno.modules.jexperience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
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

/** The module's admin actions, sent to the host as the admin pages send them. */
class JExperienceIT {

    /**
     * The default client keeps no cookies, so the opt-in response's cookie stays only in its
     * headers.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * fr as the only site language is what getConsentTypes must report first among the available
     * languages.
     */
    private static final String SITE = "<jx xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
            + " jcr:primaryType='jnt:virtualsite' j:languages='fr'><home jcr:primaryType='jnt:page'/></jx>";
    /**
     * Edit URL of the site node, so an action suffix such as ".publish.do" targets the site
     * itself.
     */
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites/jx";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("/cms/render/default/en/sites.import.do", SITE, "text/xml").statusCode());
    }

    private static HttpResponse<String> post(String path, String body, String type) throws Exception {
        // ".getConsentTypes.do" becomes the site URL plus that suffix, "/home.import.do" lands on
        // the home node, and "/cms/render/..." is added to the host root.
        String url = path.startsWith("/cms") ? base.substring(0, base.indexOf("/cms")) + path : base + path;
        return CLIENT.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", auth)
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void consentTypesAreSavedListedAndDeleted() throws Exception {
        String consent = "{\"identifier\":\"newsletter\",\"activated\":true,\"title\":{\"en\":\"Newsletter\",\"fr\":\"Lettre\"},"
                + "\"description\":{\"en\":\"Our news\"}}";
        // The consent type is saved with titles in en and fr and a description in en only.
        assertEquals(200, post(".createOrUpdateConsentType.do", consent, "application/json").statusCode());
        // A blank identifier is refused with 400.
        assertEquals(400, post(".createOrUpdateConsentType.do", "{\"identifier\":\" \"}", "application/json").statusCode());

        JSONObject listed = new JSONObject(post(".getConsentTypes.do", "", "application/json").body());
        JSONArray types = listed.getJSONArray("consentTypes");
        // Exactly one type, the one just saved.
        assertEquals(1, types.length());
        assertEquals("newsletter", types.getJSONObject(0).getString("identifier"));
        assertEquals("Lettre", types.getJSONObject(0).getJSONObject("title").getString("fr"));
        assertEquals("fr", listed.getJSONArray("availableLanguages").getJSONObject(0).getString("key"));

        // The identifier goes as a form field; the second delete finds nothing and gets 404.
        assertEquals(200, post(".deleteConsentType.do", "identifier=newsletter", "application/x-www-form-urlencoded").statusCode());
        assertEquals(404, post(".deleteConsentType.do", "identifier=newsletter", "application/x-www-form-urlencoded").statusCode());
        assertEquals(0, new JSONObject(post(".getConsentTypes.do", "", "application/json").body())
                .getJSONArray("consentTypes").length());
    }

    @Test
    void aVisitorOptsInOnLivePagesOnly() throws Exception {
        // Publishes the site first, since the opt-in is sent to the live workspace.
        assertEquals(200, post(".publish.do", "", "text/plain").statusCode());
        // The live URL of the site, with wemEnabled=true in the query string.
        String live = base.replace("/default/", "/live/") + ".enableWem.do?wemEnabled=true";
        HttpResponse<String> optIn = CLIENT.send(HttpRequest.newBuilder(URI.create(live))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, optIn.statusCode());
        // A missing header becomes "", so the comparison fails instead of throwing; the cookie
        // must be HttpOnly, cover path / and be SameSite=strict.
        assertEquals("wemEnabled=true; HttpOnly; Path=/; SameSite=strict", optIn.headers().firstValue("Set-Cookie").orElse(""));
        // The same action on the default workspace answers 404.
        assertEquals(404, post(".enableWem.do?wemEnabled=true", "", "text/plain").statusCode());
    }

    @Test
    void graphQLListsExperienceTypesAndKeepsTrackerOrigins() throws Exception {
        String url = base.substring(0, base.indexOf("/cms")) + "/modules/graphql";
        // The mutation saves the origin list and its answer must echo that list back.
        String mutation = "mutation { jExperience { config(siteKey: \"jx\") { trackerOriginConfig(origins: [\"https://shop.example\"]) } } }";
        String query = "{ jExperience { experienceTypes { primaryNodeTypeName } config(siteKey: \"jx\") { trackerOriginConfig } } }";
        JSONObject set = graphql(url, mutation);
        assertEquals("https://shop.example", set.getJSONObject("data").getJSONObject("jExperience").getJSONObject("config")
                .getJSONArray("trackerOriginConfig").getString(0), set.toString());
        // A separate read returns the saved origin together with the experience types.
        JSONObject read = graphql(url, query).getJSONObject("data").getJSONObject("jExperience");
        assertEquals("https://shop.example", read.getJSONObject("config").getJSONArray("trackerOriginConfig").getString(0));
        // The types are checked by searching the array's JSON text for the node type name.
        assertEquals(true, read.getJSONArray("experienceTypes").toString().contains("wemnt:personalizedContent"));
    }

    @Test
    void publicationDataTellsThatANewPageNeedsPublication() throws Exception {
        // A page imported in edit mode with a fixed uuid and never published.
        assertEquals(200, post(".import.do", "<draft xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:page'"
                + " jcr:uuid='0f3c8e7a-5d41-4b2a-9e6f-7a1b2c3d4e5f'/>", "text/xml").statusCode());
        JSONObject data = new JSONObject(post(".getPublicationDataForNode.do", "{\"nodeIdentifier\":\"0f3c8e7a-5d41-4b2a-9e6f-7a1b2c3d4e5f\"}",
                "application/json").body());
        // A page that was never published needs publication, and the root user may publish it.
        assertTrue(data.getBoolean("needPublication"));
        assertTrue(data.getBoolean("hasPublishPermission"));
    }

    @Test
    void theEditEnginesPagesGetTheAdministrationsContext() throws Exception {
        String page = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/home.wem-edit-engine-settings.html"))
                .header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Keeps the page from the inlinejavascript resource tag onward, URL-decoded since the
        // tag's path carries the script encoded; URLDecoder also turns '+' into spaces.
        String context = URLDecoder.decode(page.substring(page.indexOf("<selveno:resource type='inlinejavascript' path='")), StandardCharsets.UTF_8);
        assertTrue(context.contains("ManagersContext.currentSiteKey=\"jx\";"), context);
        assertTrue(context.contains("ManagersContext.contextServerSetup=false;"), context);
    }

    /** The module's activator migrates the personalizations of older versions (test content imported at start). */
    @Test
    void olderPersonalizationsGetTheirControlVariantAtStart() throws Exception {
        // Reads the repository directly in a system session, not over HTTP; the callback returns
        // null because the template expects a result.
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper perso = session.getNode("/jxmigration/perso");
            assertFalse(perso.hasProperty("wem:fallbackVariant"));
            // The migrated wem:controlVariant holds the identifier of the child node named
            // variant.
            assertEquals(session.getNode("/jxmigration/perso/variant").getIdentifier(), perso.getProperty("wem:controlVariant").getString());
            return null;
        });
    }

    /**
     * POSTs {"query": ...} with root auth and parses the body as JSON; the status is not checked,
     * so GraphQL errors show up only in the returned body.
     */
    private static JSONObject graphql(String url, String query) throws Exception {
        return new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", auth)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(
                        new JSONObject().put("query", query).toString())).build(), HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void interestsAreSavedOnlyAsNameColonNumber() throws Exception {
        // Template for a page with wemmix:interests whose wem:interests is filled in by
        // String.format.
        String node = "<topics xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:wem='http://www.selveno.org/jcr/wem/1.0'"
                + " jcr:primaryType='jnt:page' jcr:mixinTypes='wemmix:interests' wem:interests='%s'/>";
        // "sports:10" is accepted on an import under the site node.
        assertEquals(200, post(".import.do", String.format(node, "sports:10"), "text/xml").statusCode());
        // Imported under home, so the error names /sites/jx/home/topics; "sports" has no colon or
        // number and is refused with 500.
        HttpResponse<String> refused = post("/home.import.do", String.format(node, "sports"), "text/xml");
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("/sites/jx/home/topics wem:interests"), refused.body());
        assertTrue(refused.body().contains("An interest is a name, a colon and a number, as sports:10"), refused.body());
    }
}
