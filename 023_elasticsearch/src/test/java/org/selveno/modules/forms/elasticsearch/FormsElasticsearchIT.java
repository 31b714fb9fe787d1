package org.selveno.modules.forms.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.elasticsearch7.ElasticsearchProcess;

/** Form results in Elasticsearch: submissions saved by the form action, read through GraphQL and the servlets. */
class FormsElasticsearchIT {

    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static final String API = "/modules/forms-core/forms";
    private static String base;

    @BeforeAll
    static void host() throws Exception {
        System.setProperty("forms.port", String.valueOf(ElasticsearchProcess.start(new File("../stubs/elasticsearch7"),
                9700, 9749)));
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        send("POST", "/cms/render/default/en/sites.import.do", "<essite xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en'"
                + " j:defaultLanguage='en' j:installedModules='forms-core'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite.publish.do", "", 200);
    }

    static HttpResponse<String> send(String method, String path, String body, int status) throws Exception {
        return send(method, path, HttpRequest.BodyPublishers.ofString(body), "application/json", status);
    }

    static HttpResponse<String> send(String method, String path, HttpRequest.BodyPublisher body, String type,
            int status) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body).header("Content-Type", type)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("root:"
                        + SelvenoHost.shared().getSetting("root.password")).getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response.body());
        return response;
    }

    /** The data of a GraphQL query (an error fails the test). */
    static JSONObject graphql(String query) throws Exception {
        JSONObject answer = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", query)
                .toString(), 200).body());
        assertTrue(!answer.has("errors"), answer.toString());
        return answer.getJSONObject("data").getJSONObject("ffesstorage");
    }

    static JSONObject field(String name, String label, String nodeType) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", nodeType)
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text")
                .put("wizard", "text").put("layoutUUID", name + "-layout")
                .put("definitionOptionsTranslatable", new JSONArray().put("label")).put("definitionOptions", new JSONArray());
    }

    /** Creates and publishes a form whose action saves to the connection "forms", with its display; answers both ids. */
    static String[] publishedForm(String name, boolean upload) throws Exception {
        JSONArray inputs = new JSONArray().put(field("name", "Name", "fcnt:inputTextDefinition"))
                .put(field("message", "Message", "fcnt:textareaDefinition"));
        if (upload) {
            inputs.put(field("file", "File", "fcnt:fileUploadDefinition"));
        }
        JSONObject form = new JSONObject().put("formName", name).put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", inputs)))
                .put("actions", new JSONArray().put(new JSONObject().put("nodeType", "fcnt:saveToESAction")
                        .put("definitionOptions", new JSONArray().put("actionname").put("esconnection"))
                        .put("actionname", "saveToES").put("esconnection", "forms")));
        String siteId = JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/essite").getIdentifier());
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId, form.toString(), 200)
                .body()).getString("jcrId");
        String display = name.toLowerCase() + "-display";
        send("POST", "/cms/render/default/en/sites/essite.import.do", "<" + display
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:fcnt='http://www.selveno.org/forms/nt/1.0'"
                + " jcr:primaryType='fcnt:formDisplay' referenceForm='" + id + "' submissionMessage='Received'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite/" + display + ".publish.do", "", 200);
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        waitFor(() -> JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            try {
                session.getNodeByIdentifier(id);
                return true;
            } catch (javax.jcr.ItemNotFoundException e) {
                return false;
            }
        }));
        return new String[] {id, JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/essite/" + display).getIdentifier())};
    }

    /** Submits the live form with the fields; answers the submission's answer. */
    static JSONObject submit(String[] form, JSONObject fields) throws Exception {
        String token = new JSONObject(send("GET", API + "/live/" + form[0] + "/" + form[1] + "/en", "", 200).body())
                .getString("token");
        return new JSONObject(send("POST", API + "/live/" + form[0] + "/en", fields.put("captchaResponse", "")
                .put("formDisplayId", form[1]).put("token", token).toString(), 200).body());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    void storesSubmissionsWithTheirFileAndServesThem() throws Exception {
        String[] form = publishedForm("Application", true);
        String id = form[0];
        JSONObject upload = new JSONObject(send("POST", API + "/live/fileupload/" + id + "/file/cv.txt/text_plain",
                HttpRequest.BodyPublishers.ofString("my cv"), "application/octet-stream", 200).body())
                .getJSONObject("data");
        JSONObject answer = submit(form, new JSONObject().put("name", "Ann").put("message", "hello; \"all\"")
                .put("file", new JSONArray().put(upload.getString("tempFileName")).put("cv.txt").put("text/plain")));
        assertEquals("Received", answer.getString("submissionMessage"), answer.toString());
        submit(form, new JSONObject().put("name", "Bo").put("message", "second"));
        submit(form, new JSONObject().put("name", "Cy").put("message", "third"));
        waitFor(() -> graphql("{ ffesstorage { submissionTotal(formId: \"" + id + "\") } }")
                .getLong("submissionTotal") == 3);

        JSONObject page = graphql("{ ffesstorage { needMigration(formId: \"" + id + "\") hasValidESConnection(formId: \""
                + id + "\") formResults(formId: \"" + id + "\", page: 1, size: 2, language: \"en\") { total hasNext"
                + " results { id fields { htmlId values } } } } }");
        assertEquals(false, page.getBoolean("needMigration"));
        assertEquals(true, page.getBoolean("hasValidESConnection"));
        JSONObject results = page.getJSONObject("formResults");
        assertEquals(3, results.getInt("total"));
        assertEquals(true, results.getBoolean("hasNext"));
        assertEquals(2, results.getJSONArray("results").length());
        JSONObject last = graphql("{ ffesstorage { formResults(formId: \"" + id + "\", page: 2, size: 2, language: \"en\")"
                + " { results { id fields { htmlId values } } } } }").getJSONObject("formResults");
        JSONObject first = last.getJSONArray("results").getJSONObject(0);
        assertTrue(first.toString().contains("Ann"), first.toString());

        // The CSV lists the three submissions; the file downloads with its type.
        String csv = send("GET", "/modules/escsv?formId=" + id + "&language=en&buildingLanguage=en", "", 200).body();
        assertEquals(4, csv.split("\n").length, csv);
        assertTrue(csv.contains("\"hello; \"\"all\"\"\""), csv);
        String url = null;
        for (Object field : first.getJSONArray("fields")) {
            String value = ((JSONObject) field).getJSONArray("values").getString(0);
            if (value.contains("/modules/esfile/")) {
                url = new JSONObject(value).getString("url");
            }
        }
        HttpResponse<String> file = send("GET", url, "", 200);
        assertEquals("my cv", file.body());
        assertTrue(file.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

        // Deleting one leaves two.
        assertTrue(new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", "mutation { ffesstorage"
                + " { deleteFormResult(formId: \"" + id + "\", submissionId: \"" + first.getString("id") + "\") } }")
                .toString(), 200).body()).getJSONObject("data").getJSONObject("ffesstorage")
                .getBoolean("deleteFormResult"));
        assertEquals(2, graphql("{ ffesstorage { submissionTotal(formId: \"" + id + "\") } }").getLong("submissionTotal"));
        assertEquals("", send("GET", url, "", 200).body());
    }
}
