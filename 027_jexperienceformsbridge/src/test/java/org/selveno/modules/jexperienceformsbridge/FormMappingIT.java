/*
 * Imports a site with two forms whose mail field is prefilled from a profile item, points the
 * module at the context server through a settings file, publishes, and then reads the rules REST
 * endpoint to check the mapping rule made for each displayed form. One test runs every step in
 * order: it deletes old rules, imports, waits for the connection, publishes, checks both rules,
 * changes a prefill and republishes, then unpublishes a display and waits for its rule to go.
 * Every call goes through one shared client, and each wait is a bounded poll, because publishing
 * reaches the context server asynchronously.
 */
package org.selveno.modules.jexperienceformsbridge;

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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.selveno.host.SelvenoHost;

/**
 * A form whose field is prefilled from the visitor's profile, shown on a page: publishing the site makes the form's
 * mapping rule in the context server that the system property contextserver.url names (.ci/run starts it).
 */
@EnabledIfSystemProperty(named = "contextserver.url", matches = ".+")
class FormMappingIT {

    /**
     * Shared by send and by the stale-rule deletes, so all requests of the test reuse one client.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The class-level condition runs the test only when this property is non-empty, so every rule
     * URL built from it has a base.
     */
    private static final String UNOMI = System.getProperty("contextserver.url");
    /**
     * Site import payload: a form factory with the forms contact and news, each with one step
     * whose mail field has a prefill keyed on the profile item email. Each display's referenceForm
     * equals a form's jcr:uuid, which is what ties it to that form. Contact is shown through
     * display inside area, and news through newsdisplay placed directly under home. The site key
     * and the form node names reappear in the rule ids polled below.
     */
    private static final String SITE = "<formsite xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
            + " xmlns:fcnt='http://www.selveno.org/forms/nt/1.0' jcr:primaryType='jnt:virtualsite' j:installedModules='jexperience'>"
            + "<forms jcr:primaryType='fcnt:formFactory'><contact jcr:primaryType='fcnt:form' jcr:uuid='5c0a6f1e-27aa-4d3e-9d5e-0f7e2b8c1d27'>"
            + "<step1 jcr:primaryType='fcnt:step'><mail jcr:primaryType='fcnt:inputTextDefinition'>"
            + "<prefill jcr:primaryType='fcnt:mfffPrefill' dataKey='{\"itemId\":\"email\"}'/></mail></step1></contact>"
            + "<news jcr:primaryType='fcnt:form' jcr:uuid='5c0a6f1e-27aa-4d3e-9d5e-0f7e2b8c1d28'><step1 jcr:primaryType='fcnt:step'>"
            + "<mail jcr:primaryType='fcnt:inputTextDefinition'><prefill jcr:primaryType='fcnt:mfffPrefill'"
            + " dataKey='{\"itemId\":\"email\"}'/></mail></step1></news></forms>"
            + "<home jcr:primaryType='jnt:page'><area jcr:primaryType='nt:unstructured'>"
            + "<display jcr:primaryType='fcnt:formDisplay' referenceForm='5c0a6f1e-27aa-4d3e-9d5e-0f7e2b8c1d27'/></area>"
            + "<newsdisplay jcr:primaryType='fcnt:formDisplay' referenceForm='5c0a6f1e-27aa-4d3e-9d5e-0f7e2b8c1d28'/></home></formsite>";

    /**
     * Adds Basic credentials given as user:password; a null body makes a GET, and any other body,
     * even "", makes a POST labelled text/xml. Callers pass "" to trigger the .do actions and null
     * to read rules.
     */
    private static HttpResponse<String> send(String url, String credentials, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return CLIENT.send(body == null ? request.build() : request.header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void publishingAFormDisplayMapsItsPrefilledFieldsToTheProfileRepublishingUpdatesItAndUnpublishingRemovesIt() throws Exception {
        // Writes the module's global settings under target/etc with the context server URL and its
        // account; the host only acts on them after it reads the folder, hence the wait below.
        Files.writeString(Files.createDirectories(Path.of("target/etc")).resolve("org.selveno.modules.jexperience.settings-global.cfg"),
                "jexperience.jCustomerURL=" + UNOMI + "\njexperience.jCustomerUsername=karaf\njexperience.jCustomerPassword=karaf\njexperience.jCustomerTrustAllCertificates=true\n");
        // Rule ids follow FF-form-mapping_ + site key + _ + form node name, here formsite and
        // contact.
        String rule = UNOMI + "/cxs/rules/FF-form-mapping_formsite_contact";
        String newsRule = UNOMI + "/cxs/rules/FF-form-mapping_formsite_news";
        // Deletes rules left by earlier runs and ignores the answers, so a missing rule does not
        // fail the test; a leftover rule would let the first poll pass before this publish wrote
        // anything.
        for (String stale : new String[] {rule, newsRule}) {
            CLIENT.send(HttpRequest.newBuilder(URI.create(stale)).DELETE().header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        }
        SelvenoHost host = SelvenoHost.shared();
        String base = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites";
        String root = "root:" + host.getSetting("root.password");
        assertEquals(200, send(base + ".import.do", root, SITE).statusCode());
        // the module's connection is read from the configuration folder once the host runs
        for (int i = 0; i < 150 && !send(base + "/formsite.wemSettings.do", root, "").body().contains("\"ONLINE\""); i++) {
            Thread.sleep(200);
        }
        assertEquals(200, send(base + "/formsite.publish.do", root, "").statusCode());

        String mapping = "";
        // Reading an absent rule gives an empty body, which the last assertion also relies on, so
        // the loop waits up to 100 × 200 ms = 20 s for any content.
        for (int i = 0; i < 100 && mapping.isEmpty(); i++) {
            Thread.sleep(200);
            mapping = send(rule, "karaf:karaf", null).body();
        }
        // The rule's action copies the submitted mail field into the profile property email, and
        // its condition names the form as ff plus its node name and the page that shows it.
        assertTrue(mapping.contains("\"setPropertyName\":\"properties(email)\""), mapping);
        assertTrue(mapping.contains("eventProperty::flattenedProperties(fields)(mail)"), mapping);
        assertTrue(mapping.contains("\"formId\":\"ffcontact\"") && mapping.contains("\"path\":\"/sites/formsite/home\""), mapping);
        // A form displayed right below the page maps that page too
        String news = "";
        // The news display sits directly under home instead of in area, yet its rule must carry
        // the same page path.
        for (int i = 0; i < 100 && news.isEmpty(); i++) {
            Thread.sleep(200);
            news = send(newsRule, "karaf:karaf", null).body();
        }
        assertTrue(news.contains("\"formId\":\"ffnews\"") && news.contains("\"path\":\"/sites/formsite/home\""), news);

        // The field prefilled from the profile's first name instead: republishing updates the rule
        assertEquals(200, send("http://127.0.0.1:" + host.getPort() + "/modules/graphql", root, new JSONObject().put("query",
                "mutation { jcr { mutateNode(pathOrId: \"/sites/formsite/forms/contact/step1/mail/prefill\") { mutateProperty(name:"
                + " \"dataKey\") { setValue(value: \"{\\\"itemId\\\":\\\"firstName\\\"}\") } } } }").toString()).statusCode());
        // Only publishing rewrites the rule, so the dataKey edit made through GraphQL is published
        // before polling.
        assertEquals(200, send(base + "/formsite.publish.do", root, "").statusCode());
        // The old rule is still stored, so this loop waits for the new property name instead of
        // for a non-empty body.
        for (int i = 0; i < 100 && !mapping.contains("properties(firstName)"); i++) {
            Thread.sleep(200);
            mapping = send(rule, "karaf:karaf", null).body();
        }
        assertTrue(mapping.contains("\"setPropertyName\":\"properties(firstName)\""), mapping);

        // Once the page shows the form no more (its display unpublished), the rule goes
        assertEquals(200, send(base + "/formsite/home/area/display.unpublish.do", root, "").statusCode());
        // Waits, again up to 20 s, until reading the rule gives an empty body.
        for (int i = 0; i < 100 && !mapping.isEmpty(); i++) {
            Thread.sleep(200);
            mapping = send(rule, "karaf:karaf", null).body();
        }
        assertEquals("", mapping);
    }
}
