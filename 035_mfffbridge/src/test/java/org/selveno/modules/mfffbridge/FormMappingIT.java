/*
 * Checks that publishing a page which displays a form, where the form has a prefilled email field,
 * creates that form's mapping rule on a context server, and that the rule then acts on visitor
 * events. The flow is sequential. A site is imported and published, then the form is imported and
 * a display is added on the home page through a system session. Next a configuration file connects
 * the site to the local server, and the test polls until the site reports ONLINE. Finally it
 * publishes again, polls for the rule and posts a form event. @AfterAll stops the server and
 * deletes the configuration file, so later tests on the shared host do not see a connected site.
 */
package org.selveno.modules.mfffbridge;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.unomi1.ContextServer;

/** A form with a prefilled field, shown on a page: its publication puts the form's mapping on the context server. */
class FormMappingIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static SelvenoHost host;
    private static ContextServer contextServer;
    private static Path cfg;

    @BeforeAll
    static void start() throws Exception {
        host = SelvenoHost.shared();
        // Port 0 lets the server choose a free port; the test reaches it only through getUrl.
        contextServer = new ContextServer(0, "karaf", "karaf");
        contextServer.start();
        // createDirectories does nothing when the directory already exists.
        Files.createDirectories(Path.of(host.getSetting("config.dir")));
        cfg = Path.of(host.getSetting("config.dir"), "org.selveno.modules.marketingfactory.settings-mfforms.cfg");
    }

    @AfterAll
    static void stop() throws Exception {
        contextServer.stop();
        Files.deleteIfExists(cfg);
    }

    /**
     * user is "name:password" and is sent as Basic authentication. Null sends no credentials,
     * which the visitor event call below relies on.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request, String user) throws Exception {
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aPublishedDisplayMapsItsFormOnTheContextServer() throws Exception {
        String root = "root:" + host.getSetting("root.password");
        String sites = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
        // The site enables the bridge module and has a formFactory node named forms, into which
        // the form is imported next.
        String xml = "<mfforms xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " xmlns:fcnt='http://www.selveno.org/forms/nt/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en'"
                + " j:installedModules='002_org 035_mfffbridge'><home jcr:primaryType='jnt:page' j:isHomePage='true'>"
                + "</home><forms jcr:primaryType='fcnt:formFactory'/></mfforms>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(sites + ".import.do")).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml)), root).statusCode());
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(sites + "/mfforms.publish.do"))
                .POST(HttpRequest.BodyPublishers.noBody()), root).statusCode());
        // then a display right below the page, before its form in the tree, and its form
        xml = "<contact-us xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:fcnt='http://www.selveno.org/forms/nt/1.0'"
                + " jcr:primaryType='fcnt:form'><step1 jcr:primaryType='fcnt:step'><mail jcr:primaryType='fcnt:emailDefinition'>"
                + "<prefill jcr:primaryType='fcnt:mfffPrefill' dataKey='{\"itemId\":\"email\"}'/></mail></step1></contact-us>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(sites + "/mfforms/forms.import.do")).header("Content-Type",
                "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml)), root).statusCode());
        // The display is created directly in the default workspace and saved there. Its
        // referenceForm property references the form node, and the second publish then sends this
        // to live.
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            session.getNode("/sites/mfforms/home").addNode("display", "fcnt:formDisplay").setProperty("referenceForm",
                    session.getNode("/sites/mfforms/forms/contact-us"));
            session.save();
            return null;
        });
        // The configuration file is written only after the content exists. It names the site, the
        // server URL and the server credentials.
        Files.writeString(cfg, "mf.siteKey=mfforms\nmf.unomiURL=" + contextServer.getUrl()
                + "\nmf.unomiUsername=karaf\nmf.unomiPassword=karaf\n");
        JSONObject settings = new JSONObject();
        // Polls up to 100 times, 200 ms apart, for about 20 seconds. If the status never becomes
        // ONLINE the loop simply ends, and the rule check below is what fails.
        for (int i = 0; i < 100 && !"ONLINE".equals(settings.optString("currentServerStatus")); i++) {
            Thread.sleep(200);
            settings = new JSONObject(send(HttpRequest.newBuilder(URI.create(sites + "/mfforms.wemSettings.do"))
                    .POST(HttpRequest.BodyPublishers.noBody()), root).body());
        }

        // This publish happens while the server is online, which is when the mapping is expected
        // to be sent.
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(sites + "/mfforms.publish.do"))
                .POST(HttpRequest.BodyPublishers.noBody()), root).statusCode());
        // The rule id is built as FF-form-mapping_<site>_<form>, here mfforms and contact-us.
        String rule = contextServer.getUrl() + "/cxs/rules/FF-form-mapping_mfforms_contact-us";
        HttpResponse<String> mapping = null;
        // The loop body runs at least once, so mapping is never null afterwards. It retries for up
        // to 5 seconds while the rule is missing.
        for (int i = 0; i < 50 && (mapping == null || mapping.statusCode() != 200); i++) {
            Thread.sleep(100);
            mapping = send(HttpRequest.newBuilder(URI.create(rule)), "karaf:karaf");
        }
        assertEquals(200, mapping.statusCode());
        JSONObject action = new JSONObject(mapping.body()).getJSONArray("actions").getJSONObject(0);
        assertEquals("properties(email)", action.getJSONObject("parameterValues").getString("setPropertyName"));

        // The form's event on that page sets the visitor's profile property through the mapping
        String event = "{\"events\":[{\"eventType\":\"form\",\"scope\":\"mfforms\",\"target\":{\"itemId\":\"ffcontactus\"},"
                + "\"source\":{\"properties\":{\"pageInfo\":{\"pagePath\":\"/sites/mfforms/home\"}}},"
                + "\"properties\":{\"mail\":\"ada@example.com\"}}]}";
        // The visitor call has no credentials and uses session id s1. The answer's
        // profileProperties show the result of the mapping.
        JSONObject context = new JSONObject(send(HttpRequest.newBuilder(URI.create(contextServer.getUrl()
                + "/context.json?sessionId=s1")).POST(HttpRequest.BodyPublishers.ofString(event)), null).body());
        assertTrue(context.getJSONObject("profileProperties").has("email"), context.toString());
        assertEquals("ada@example.com", context.getJSONObject("profileProperties").getString("email"));
    }
}
