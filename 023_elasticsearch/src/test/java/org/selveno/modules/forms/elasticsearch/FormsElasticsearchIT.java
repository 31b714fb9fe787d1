/*
 * Integration tests that drive a running host over HTTP as root against an Elasticsearch stub:
 * they build, publish and submit forms through the forms REST API, then check the stored results
 * through GraphQL, the CSV and file servlets and the repository. The helpers chain: publishedForm
 * builds a form and its display, publish waits for the form to appear in the live workspace,
 * submit fetches a token and then posts, and waitFor polls effects that land in the background,
 * such as total. host must run before any test, because send relies on base and on the shared
 * client.
 */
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
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.stubs.elasticsearch7.ElasticsearchProcess;

/** Form results in Elasticsearch: submissions saved by the form action, read through GraphQL and the servlets. */
class FormsElasticsearchIT {

    /**
     * One client with a cookie manager, so cookies set by one response go out with every later
     * request, across both tests.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static final String API = "/modules/forms-core/forms";
    /**
     * Set once in host; every path given to send is appended to it.
     */
    private static String base;

    /**
     * Runs once before the tests: the port answered by ElasticsearchProcess.start (given the
     * bounds 9700 and 9749) is kept as forms.port, which the first test reads to call the store's
     * _refresh. Then the site essite is imported with forms-core installed and published, each
     * call expected to answer 200.
     */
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

    /**
     * Shorthand for a string body; it is labelled application/json even when empty, as for GET and
     * publish calls.
     */
    static HttpResponse<String> send(String method, String path, String body, int status) throws Exception {
        return send(method, path, HttpRequest.BodyPublishers.ofString(body), "application/json", status);
    }

    /**
     * Each request carries basic authentication as root, built on every call from the host's
     * root.password setting. The status check passes the body as its message, so a failing call
     * shows the server's answer.
     */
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
        // The query goes as {"query": ...}; a GraphQL error still comes with status 200, so its
        // absence is checked separately. Only the ffesstorage object is answered, so each query
        // given must select that root.
        JSONObject answer = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", query)
                .toString(), 200).body());
        assertTrue(!answer.has("errors"), answer.toString());
        return answer.getJSONObject("data").getJSONObject("ffesstorage");
    }

    /**
     * One input definition as the builder takes it: no choices, tab general, and a layoutUUID
     * derived from the name ("name" gives "name-layout"); only label is marked translatable.
     */
    static JSONObject field(String name, String label, String nodeType) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", nodeType)
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text")
                .put("wizard", "text").put("layoutUUID", name + "-layout")
                .put("definitionOptionsTranslatable", new JSONArray().put("label")).put("definitionOptions", new JSONArray());
    }

    /**
     * The action entry that saves submissions to the Elasticsearch connection "forms";
     * definitionOptions lists the two keys set after it.
     */
    static final JSONObject SAVE_TO_ES = new JSONObject().put("nodeType", "fcnt:saveToESAction")
            .put("definitionOptions", new JSONArray().put("actionname").put("esconnection"))
            .put("actionname", "saveToES").put("esconnection", "forms");

    /** Creates and publishes a form (whose action saves to the connection "forms") with its display; answers both ids. */
    static String[] publishedForm(String name, boolean upload, boolean saveToES) throws Exception {
        // Every form has name and message; with upload it also gets a file field and a choice
        // field fruit whose one option has key "a" and label "Apple", which the first test uses to
        // check that labels are shown.
        JSONArray inputs = new JSONArray().put(field("name", "Name", "fcnt:inputTextDefinition"))
                .put(field("message", "Message", "fcnt:textareaDefinition"));
        if (upload) {
            inputs.put(field("file", "File", "fcnt:fileUploadDefinition"));
            inputs.put(field("fruit", "Fruit", "fcnt:inputTextDefinition").put("choiceField", "options")
                    .put("definitionOptionsTranslatable", new JSONArray().put("label").put("options"))
                    .put("options", new JSONArray().put(new JSONObject().put("key", "a").put("value", "Apple"))));
        }
        JSONObject form = new JSONObject().put("formName", name).put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", inputs)))
                .put("actions", saveToES ? new JSONArray().put(SAVE_TO_ES) : new JSONArray());
        // The builder endpoint takes the target site's identifier, read with a system session.
        String siteId = JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/essite").getIdentifier());
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId, form.toString(), 200)
                .body()).getString("jcrId");
        // The display's node name comes from the form name: "Application" gives
        // "application-display". It references the form by its jcrId, and submissions are later
        // posted with this display's identifier.
        String display = name.toLowerCase() + "-display";
        send("POST", "/cms/render/default/en/sites/essite.import.do", "<" + display
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:fcnt='http://www.selveno.org/forms/nt/1.0'"
                + " jcr:primaryType='fcnt:formDisplay' referenceForm='" + id + "' submissionMessage='Received'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite/" + display + ".publish.do", "", 200);
        // The display is published before the form is published and awaited. The answer is {form
        // id, display id}, the pair submit expects.
        publish(id);
        return new String[] {id, JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/essite/" + display).getIdentifier())};
    }

    /** Publishes the form (a background job) and waits until it is live. */
    static void publish(String id) throws Exception {
        // The PUT answers before the form is live, so the live workspace is polled for the id;
        // ItemNotFoundException means not there yet.
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        waitFor(() -> JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            try {
                session.getNodeByIdentifier(id);
                return true;
            } catch (javax.jcr.ItemNotFoundException e) {
                return false;
            }
        }));
    }

    /** Submits the live form with the fields; answers the submission's answer. */
    static JSONObject submit(String[] form, JSONObject fields) throws Exception {
        // The GET of the live form for this display yields the token the POST must carry.
        // captchaResponse goes empty, and put changes the caller's fields object itself.
        String token = new JSONObject(send("GET", API + "/live/" + form[0] + "/" + form[1] + "/en", "", 200).body())
                .getString("token");
        return new JSONObject(send("POST", API + "/live/" + form[0] + "/en", fields.put("captchaResponse", "")
                .put("formDisplayId", form[1]).put("token", token).toString(), 200).body());
    }

    /**
     * Up to 100 tries 100 ms apart, about ten seconds; the final call is asserted, so a timeout
     * fails the test instead of passing silently.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    @Test
    void storesSubmissionsWithTheirFileAndServesThem() throws Exception {
        String[] form = publishedForm("Application", true, true);
        String id = form[0];
        // The file is uploaded first as raw bytes, the path naming form, field, file name and the
        // type as text_plain; its tempFileName then goes into the submission with the name and
        // type text/plain.
        JSONObject upload = new JSONObject(send("POST", API + "/live/fileupload/" + id + "/file/cv.txt/text_plain",
                HttpRequest.BodyPublishers.ofString("my cv"), "application/octet-stream", 200).body())
                .getJSONObject("data");
        // The message holds ';' and double quotes, so its CSV cell must be quoted with the quotes
        // doubled.
        JSONObject answer = submit(form, new JSONObject().put("name", "Ann").put("message", "hello; \"all\"")
                .put("fruit", "a").put("file", new JSONArray().put(upload.getString("tempFileName")).put("cv.txt").put("text/plain")));
        assertEquals("Received", answer.getString("submissionMessage"), answer.toString());
        // Bo sends fruit "z", which matches no option; Cy sends neither fruit nor file.
        submit(form, new JSONObject().put("name", "Bo").put("message", "second").put("fruit", "z"));
        submit(form, new JSONObject().put("name", "Cy").put("message", "third"));
        // Results are stored in the background; total answers -1 until the index is searchable, so
        // this polls until all three are counted.
        waitFor(() -> total(id) == 3);
        // each submission writes the labels again without a refresh, before its results: force one
        CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + System.getProperty("forms.port")
                + "/_refresh")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

        // Size 2 over three results gives two on page 1 and hasNext true. The assertions expect
        // the newest first: Cy and Bo on page 1 (Bo second, showing "z"), Ann alone on page 2.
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
        // A choice shows its label; a value that is none of the choices shows as it was sent.
        assertTrue(first.toString().contains("\"Apple\""), first.toString());
        assertTrue(results.getJSONArray("results").getJSONObject(1).toString().contains("[\"z\"]"), results.toString());

        // The CSV lists the three submissions; the file downloads with its type.
        String csv = send("GET", "/modules/escsv?formId=" + id + "&language=en&buildingLanguage=en", "", 200).body();
        // A header line plus one line per submission: 1 + 3 = 4.
        assertEquals(4, csv.split("\n").length, csv);
        // The message as one cell: wrapped in quotes, each inner quote doubled.
        assertTrue(csv.contains("\"hello; \"\"all\"\"\""), csv);
        String url = null;
        // The file field's value is a JSON string whose url points at the esfile servlet; the loop
        // keeps the last value that does.
        for (Object field : first.getJSONArray("fields")) {
            String value = ((JSONObject) field).getJSONArray("values").getString(0);
            if (value.contains("/modules/esfile/")) {
                url = new JSONObject(value).getString("url");
            }
        }
        // The url is a path, resolved against base by send.
        HttpResponse<String> file = send("GET", url, "", 200);
        assertEquals("my cv", file.body());
        assertTrue(file.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

        // Deleting one leaves two.
        assertTrue(new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", "mutation { ffesstorage"
                + " { deleteFormResult(formId: \"" + id + "\", submissionId: \"" + first.getString("id") + "\") } }")
                .toString(), 200).body()).getJSONObject("data").getJSONObject("ffesstorage")
                .getBoolean("deleteFormResult"));
        // Checked at once, without waitFor.
        assertEquals(2, total(id));
        // After its submission is deleted the file's url still answers 200, but with an empty
        // body.
        assertEquals("", send("GET", url, "", 200).body());
        // The form's results node in live; the formfactoryes total endpoint, keyed by that node's
        // identifier, answers the count as the string "2".
        String resultsId = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNode("/sites/essite/formFactory/results/application").getIdentifier());
        assertEquals("2", new JSONObject(send("GET", "/modules/formfactoryes/total/" + resultsId, "", 200).body())
                .getString("data"));

        // Statistics and date windows over the two left, all of today.
        JSONObject stats = graphql("{ ffesstorage { formResultsAverage(formId: \"" + id + "\", averageBy: DAY)"
                + " formResultsLastDays(formId: \"" + id + "\", lastDays: 1) hasPermission(permission: \"formFactoryResults\","
                + " formId: \"" + id + "\", language: \"en\") formResults(formId: \"" + id + "\", startDate: \"now+1d\","
                + " language: \"en\") { total } } }");
        // Both remaining submissions are from today, so the daily average and the count over the
        // last day are both 2.0; a startDate of now+1d is in the future and matches none.
        assertEquals(2.0, stats.getDouble("formResultsAverage"));
        assertEquals(2.0, stats.getDouble("formResultsLastDays"));
        assertEquals(true, stats.getBoolean("hasPermission"));
        assertEquals(0, stats.getJSONObject("formResults").getInt("total"));
        // The language is optional.
        assertEquals(2, graphql("{ ffesstorage { formResults(formId: \"" + id + "\") { total } } }")
                .getJSONObject("formResults").getInt("total"));

        // A form without results has no connection; a page 0 is refused as a wrong input.
        assertEquals(false, graphql("{ ffesstorage { hasValidESConnection(formId: \"none\") } }")
                .getBoolean("hasValidESConnection"));
        // A page of 0 still answers HTTP 200; the refusal shows only in errors, with the
        // ValidationError classification.
        JSONObject refused = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query",
                "{ ffesstorage { formResults(formId: \"" + id + "\", page: 0) { total } } }").toString(), 200).body());
        assertEquals("page number can not be 0 or negative", refused.getJSONArray("errors").getJSONObject(0)
                .getString("message"), refused.toString());
        assertEquals("ValidationError", refused.getJSONArray("errors").getJSONObject(0).getJSONObject("extensions")
                .getString("classification"), refused.toString());
    }

    /** The form's submissionTotal, -1 while its new index is not searchable yet. */
    static long total(String id) throws Exception {
        // Any GraphQL error is read as -1 rather than failing, so waitFor keeps polling while the
        // index is not ready.
        JSONObject answer = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query",
                "{ ffesstorage { submissionTotal(formId: \"" + id + "\") } }").toString(), 200).body());
        return answer.has("errors") ? -1 : answer.getJSONObject("data").getJSONObject("ffesstorage")
                .getLong("submissionTotal");
    }

    @Test
    void copiesTheAddedActionIntoTheResultsAndMigratesTheResultsKeptInTheRepository() throws Exception {
        // Survey starts with no action, so nothing it receives goes to Elasticsearch yet.
        String[] form = publishedForm("Survey", false, false);
        String id = form[0];
        // The results of a submission kept in the repository, as a form saving to the repository leaves them.
        submit(form, new JSONObject().put("name", "Dee").put("message", "first"));
        String results = "/sites/essite/formFactory/results/survey";
        // Two fcnt:result nodes added by hand in live, each with an origin on the display page and
        // one field name holding a single value; these two are what the migration later counts.
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            for (String name : new String[] {"Eve", "Fay"}) {
                javax.jcr.Node result = session.getNode(results).addNode("result-" + name, "fcnt:result");
                result.setProperty("origin", "/sites/essite/survey-display.html");
                result.addNode("name", "fcnt:resultField").setProperty("result", new String[] {name});
            }
            session.save();
            return null;
        });

        // The save-to-Elasticsearch action added again reaches the results once published: the form needs migrating.
        JSONObject saved = new JSONObject(send("GET", API + "/builder/form/" + id + "/en", "", 200).body());
        // A round trip: the saved form is read, its actions replaced by the save action, and the
        // whole form put back.
        send("PUT", API + "/builder/form/" + id + "/en", saved.put("actions", new JSONArray().put(SAVE_TO_ES))
                .toString(), 200);
        publish(id);
        // Publishing copies the action under results/actions; that node is waited for before
        // needMigration is asked.
        waitFor(() -> JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.nodeExists(results + "/actions/savetoesaction")));
        assertEquals(true, graphql("{ ffesstorage { needMigration(formId: \"" + id + "\") } }")
                .getBoolean("needMigration"));
        // A user without the permission to administer results migrates nothing.
        send("POST", "/cms/render/default/en/users.import.do", "<eve xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:user' j:password='"
                + SelvenoUserManagerService.digest("eve1234") + "'/>", 200);
        // The migration is a render action on the form node with formUUID as a form parameter; the
        // builder is used once for eve and once, through send, for root.
        HttpRequest.Builder migrate = HttpRequest.newBuilder(URI.create(base
                + "/cms/render/default/en/sites/essite/formFactory/forms/survey.migrateJCRToES.do"))
                .POST(HttpRequest.BodyPublishers.ofString("formUUID=" + id))
                .header("Content-Type", "application/x-www-form-urlencoded");
        // eve is sent through a fresh client without the shared cookies; the call answers 200 yet
        // migrates nothing.
        assertEquals(200, HttpClient.newHttpClient().send(migrate.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("eve:eve1234".getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // There is no count to poll for a migration that should not happen, so a fixed wait of two
        // seconds comes before needMigration is checked again.
        Thread.sleep(2000);
        assertEquals(true, graphql("{ ffesstorage { needMigration(formId: \"" + id + "\") } }")
                .getBoolean("needMigration"));
        send("POST", "/cms/render/default/en/sites/essite/formFactory/forms/survey.migrateJCRToES.do",
                HttpRequest.BodyPublishers.ofString("formUUID=" + id), "application/x-www-form-urlencoded", 200);
        // Only the two results added by hand are migrated, so the total reaches 2.
        waitFor(() -> total(id) == 2);
        assertEquals(false, graphql("{ ffesstorage { needMigration(formId: \"" + id + "\") } }")
                .getBoolean("needMigration"));

        // A form without a file field saves in the background; deleting several submissions at once.
        submit(form, new JSONObject().put("name", "Gus").put("message", "later"));
        // With the action in place Gus's submission is stored too, making 3.
        waitFor(() -> total(id) == 3);
        JSONArray ids = new JSONArray();
        // Collects the ids of every result except Gus's; two are expected.
        for (Object result : graphql("{ ffesstorage { formResults(formId: \"" + id + "\", language: \"en\") { results"
                + " { id fields { values } } } } }").getJSONObject("formResults").getJSONArray("results")) {
            if (!result.toString().contains("Gus")) {
                ids.put(((JSONObject) result).getString("id"));
            }
        }
        assertEquals(2, ids.length());
        // The JSONArray's text, such as ["a","b"], is also a valid GraphQL list of strings, so it
        // is written into the query as is.
        assertTrue(new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", "mutation { ffesstorage"
                + " { deleteFormResults(formId: \"" + id + "\", submissionId: " + ids + ") } }").toString(), 200).body())
                .getJSONObject("data").getJSONObject("ffesstorage").getBoolean("deleteFormResults"));
        // Only Gus's submission is left.
        assertEquals(1, total(id));
    }
}
