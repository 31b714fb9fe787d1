package org.selveno.modules.formfactory.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.selveno.host.SelvenoHost;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.esconnector.ElasticsearchServer;

/**
 * A form of the forms module whose submissions go to Elasticsearch 5.6 through the connection "formfactory": the
 * submissions as a user sends them, then the GraphQL fields on them, and the migration of JCR results.
 */
class FormResultsIT {

    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static final String API = "/modules/form-factory-core/formfactory";
    private static String base;

    @BeforeAll
    static void host() throws Exception {
        int port = ElasticsearchServer.start("h6-forms", 9750, 9760);
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        BundleContext context = FrameworkService.getBundleContext();
        context.getService(context.getServiceReference(ConfigurationAdmin.class))
                .getFactoryConfiguration("org.selveno.modules.databaseconnector.elasticsearch", "formfactory", "?")
                .update(new Hashtable<>(Map.of("databaseId", "formfactory", "port", String.valueOf(port),
                        "clusterName", "h6-forms")));
        send("POST", "/cms/render/default/en/sites.import.do", "<essite xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en'"
                + " j:defaultLanguage='en' j:installedModules='form-factory-core'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite.publish.do", "", 200);
    }

    static String send(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", body.matches("\\w+=.*")
                        ? "application/x-www-form-urlencoded" : "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("root:"
                        + SelvenoHost.shared().getSetting("root.password")).getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response.body());
        return response.body();
    }

    /** The GraphQL answer's data, below ffesstorage. */
    static JSONObject graphql(String query) throws Exception {
        JSONObject answer = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", query)
                .toString(), 200));
        assertTrue(!answer.has("errors"), answer.toString());
        return answer.getJSONObject("data").getJSONObject("ffesstorage");
    }

    static JSONObject field(String name, String label) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", "fcnt:inputTextDefinition")
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text").put("wizard", "text")
                .put("layoutUUID", name + "-layout").put("definitionOptionsTranslatable", new JSONArray().put("label"))
                .put("definitionOptions", new JSONArray());
    }

    static JSONObject action(String type, String name, String... connection) {
        JSONObject action = new JSONObject().put("nodeType", type).put("actionname", name)
                .put("definitionOptions", new JSONArray().put("actionname"));
        if (connection.length > 0) {
            action.getJSONArray("definitionOptions").put("esconnection");
            action.put("esconnection", connection[0]);
        }
        return action;
    }

    /** A published form of two text fields with these actions, and a published display; answers [form id, display id]. */
    static String[] publishedForm(String name, JSONObject... actions) throws Exception {
        String siteId = JCRTemplate.getInstance().doExecuteWithSystemSession(s -> s.getNode("/sites/essite").getIdentifier());
        JSONObject form = new JSONObject().put("formName", name).put("buildingLang", "en").put("steps", new JSONArray()
                .put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray().put(field("name", "Name"))
                        .put(field("email", "Email"))))).put("actions", new JSONArray(actions));
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId, form.toString(), 200))
                .getString("jcrId");
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        send("POST", "/cms/render/default/en/sites/essite.import.do", "<" + name + "Display"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='fcnt:formDisplay'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite/" + name + "Display.publish.do", "", 200);
        waitFor(() -> live("/sites/essite/formFactory/forms/" + name.toLowerCase()) != null);
        send("POST", "/cms/render/default/en/sites/essite/formFactory/results.publish.do", "", 200);
        waitFor(() -> live("/sites/essite/" + name + "Display") != null);
        return new String[] {id, live("/sites/essite/" + name + "Display")};
    }

    static void submit(String[] form, String name) throws Exception {
        String token = new JSONObject(send("GET", API + "/live/" + form[0] + "/" + form[1] + "/en", "", 200))
                .getString("token");
        send("POST", API + "/live/" + form[0] + "/en", new JSONObject().put("captchaResponse", "")
                .put("formDisplayId", form[1]).put("token", token).put("name", name).put("email", name + "@example.org")
                .toString(), 200);
    }

    static String live(String path) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                    session.nodeExists(path) ? session.getNode(path).getIdentifier() : null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the condition holds (the jobs run after the request, the index is searchable a moment later). */
    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.get()) {
                    return;
                }
            } catch (IllegalStateException | AssertionError e) {
                // not yet
            }
            Thread.sleep(100);
        }
    }

    static long total(String formId) {
        try {
            return graphql("{ ffesstorage { submissionTotal(formId: \"" + formId + "\") } }").getLong("submissionTotal");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void storesSubmissionsAndAnswersTheirQueries() throws Exception {
        String[] form = publishedForm("Survey", action("fcnt:saveToESAction", "saveToES", "formfactory"));
        // the first submission's job makes the form's indices; jobs running side by side would each try to
        submit(form, "Ann");
        waitFor(() -> total(form[0]) == 1);
        submit(form, "Bob");
        submit(form, "Cid");
        waitFor(() -> total(form[0]) == 3);
        assertEquals(3, total(form[0]));
        JSONObject results = graphql("{ ffesstorage { formResults(formId: \"" + form[0] + "\", language: \"en\") {"
                + " total formName results { id username fields { label htmlId values } } labels { label } } } }")
                .getJSONObject("formResults");
        assertEquals(3, results.getJSONArray("results").length(), results.toString());
        assertEquals("Survey", results.getString("formName"));
        JSONObject field = results.getJSONArray("results").getJSONObject(0).getJSONArray("fields").getJSONObject(0);
        assertEquals("Name", field.getString("label"), results.toString());
        assertEquals(3.0, graphql("{ ffesstorage { formResultsLastDays(formId: \"" + form[0] + "\", lastDays: 7) } }")
                .getDouble("formResultsLastDays"));
        JSONObject checks = graphql("{ ffesstorage { hasValidESConnection(formId: \"" + form[0] + "\") needMigration(formId: \""
                + form[0] + "\") hasPermission(permission: \"formFactoryResultsAdmin\", formId: \"" + form[0]
                + "\", language: \"en\") } }");
        assertTrue(checks.getBoolean("hasValidESConnection") && !checks.getBoolean("needMigration")
                && checks.getBoolean("hasPermission"), checks.toString());

        JSONArray ids = new JSONArray();
        for (int i = 0; i < 2; i++) {
            ids.put(results.getJSONArray("results").getJSONObject(i).getString("id"));
        }
        JSONObject deleted = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query",
                "mutation { ffesstorage { deleteFormResults(formId: \"" + form[0] + "\", submissionId: " + ids + ") } }")
                .toString(), 200));
        assertTrue(deleted.getJSONObject("data").getJSONObject("ffesstorage").getBoolean("deleteFormResults"), deleted.toString());
        assertEquals(1, total(form[0]));
    }
}
