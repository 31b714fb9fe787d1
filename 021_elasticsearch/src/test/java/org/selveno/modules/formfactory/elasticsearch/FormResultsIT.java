/*
 * Runs a published form end to end against an Elasticsearch node started for the tests, going over
 * HTTP as a browser or admin would and reading results back through GraphQL, the node's own HTTP
 * API, the CSV generator and the storage bean. host() runs once before all tests: it starts the
 * node, points the "formfactory" connection at its port, and imports and publishes the site that
 * each test's form lives in. Each test builds its own form with publishedForm, submits through
 * submit, and then waits with waitFor, because results reach the index some time after the request
 * returns. All requests share one client, so its cookies carry over from call to call.
 */
package org.selveno.modules.formfactory.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.elasticsearch.client.transport.TransportClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.selveno.host.SelvenoHost;
import org.selveno.osgi.FrameworkService;
import org.selveno.modules.formfactory.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;
import org.selveno.services.SpringContextSingleton;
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
        // The returned port, not a fixed one, goes into the connection's configuration below.
        int port = ElasticsearchServer.start("h6-forms", 9750, 9760);
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        BundleContext context = FrameworkService.getBundleContext();
        // A factory configuration keyed "formfactory" gives the connection name that the saveToES
        // actions pass as their esconnection option.
        context.getService(context.getServiceReference(ConfigurationAdmin.class))
                .getFactoryConfiguration("org.selveno.modules.databaseconnector.elasticsearch", "formfactory", "?")
                .update(new Hashtable<>(Map.of("databaseId", "formfactory", "port", String.valueOf(port),
                        "clusterName", "h6-forms")));
        // The site is imported as a single node with English as its only language and the forms
        // module installed, then published so that the live workspace has it.
        send("POST", "/cms/render/default/en/sites.import.do", "<essite xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en'"
                + " j:defaultLanguage='en' j:installedModules='form-factory-core'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite.publish.do", "", 200);
    }

    /**
     * The Content-Type follows from the request. Paths with "/fileupload/" send raw bytes. Bodies
     * like "formUUID=x", which match word=anything, are sent as a form post. Everything else,
     * empty bodies included, is sent as JSON. A status other than the expected one fails the test,
     * with the response body as the message.
     */
    static String send(String method, String path, String body, int status) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", path.contains("/fileupload/")
                        ? "application/octet-stream" : body.matches("\\w+=.*") ? "application/x-www-form-urlencoded"
                        : "application/json")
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
        // GraphQL reports field errors in an "errors" key with HTTP 200, so the status check in
        // send alone would not catch them.
        assertTrue(!answer.has("errors"), answer.toString());
        return answer.getJSONObject("data").getJSONObject("ffesstorage");
    }

    /**
     * Builds one input as the form builder posts it. The layoutUUID is derived from the name, so
     * "email" gives "email-layout", and only the label is marked translatable.
     */
    static JSONObject field(String name, String label, String type) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", type)
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text").put("wizard", "text")
                .put("layoutUUID", name + "-layout").put("definitionOptionsTranslatable", new JSONArray().put("label"))
                .put("definitionOptions", new JSONArray());
    }

    /**
     * Only the first connection argument is used. With one given, "esconnection" is listed among
     * the action's options and set to that name; without one, the action carries only its name.
     */
    static JSONObject action(String type, String name, String... connection) {
        JSONObject action = new JSONObject().put("nodeType", type).put("actionname", name)
                .put("definitionOptions", new JSONArray().put("actionname"));
        if (connection.length > 0) {
            action.getJSONArray("definitionOptions").put("esconnection");
            action.put("esconnection", connection[0]);
        }
        return action;
    }

    /** A published form of these fields (name and email when none) and actions, and a published display; answers [form id, display id]. */
    static String[] publishedForm(String name, JSONArray inputs, JSONObject... actions) throws Exception {
        String siteId = JCRTemplate.getInstance().doExecuteWithSystemSession(s -> s.getNode("/sites/essite").getIdentifier());
        // The form has one step. When inputs is null, that step gets a text field "name" and an
        // email field "email", which the two-argument submit fills.
        JSONObject form = new JSONObject().put("formName", name).put("buildingLang", "en").put("steps", new JSONArray()
                .put(new JSONObject().put("label", "Step 1").put("inputs", inputs != null ? inputs : new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition"))
                        .put(field("email", "Email", "fcnt:emailDefinition"))))).put("actions", new JSONArray(actions));
        // The builder answers the new form's JCR identifier, and every later call refers to the
        // form by that id.
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId, form.toString(), 200))
                .getString("jcrId");
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        send("POST", "/cms/render/default/en/sites/essite.import.do", "<" + name + "Display"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='fcnt:formDisplay'/>", 200);
        send("POST", "/cms/render/default/en/sites/essite/" + name + "Display.publish.do", "", 200);
        // The form's live path is its name in lower case, so "Survey" is checked at
        // .../forms/survey. The results folder is published only after the form is live there.
        waitFor(() -> live("/sites/essite/formFactory/forms/" + name.toLowerCase()) != null);
        send("POST", "/cms/render/default/en/sites/essite/formFactory/results.publish.do", "", 200);
        waitFor(() -> live("/sites/essite/" + name + "Display") != null);
        // Index 0 is the form id and index 1 is the display's live identifier, the pair that
        // submit and the live endpoints expect.
        return new String[] {id, live("/sites/essite/" + name + "Display")};
    }

    static void submit(String[] form, String name) throws Exception {
        // The email is derived from the name, so "Bob" also submits "Bob@" plus the fixed domain
        // that the migration test looks for.
        submit(form, new JSONObject().put("name", name).put("email", name + "@example.org"));
    }

    /** Submits the live form with these values, as its page would. */
    static void submit(String[] form, JSONObject values) throws Exception {
        // Each submission first fetches a token for this form, display and language, then posts it
        // back with the values. The given values object is changed in place by the puts that
        // follow.
        String token = new JSONObject(send("GET", API + "/live/" + form[0] + "/" + form[1] + "/en", "", 200))
                .getString("token");
        send("POST", API + "/live/" + form[0] + "/en", values.put("captchaResponse", "").put("formDisplayId", form[1])
                .put("token", token).toString(), 200);
    }

    /**
     * Returns the node's identifier in the live workspace, or null while it is absent. Checked
     * exceptions are wrapped so the method can be called inside waitFor's Supplier.
     */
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
        // Polls up to 200 times, 100 ms apart, about 20 seconds in all. If the condition never
        // holds, it returns without failing, so the assertion written after each wait is what
        // reports the failure.
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.get()) {
                    return;
                }
            } catch (RuntimeException | AssertionError e) {
                // not yet
            }
            Thread.sleep(100);
        }
    }

    static long total(String formId) {
        return query("{ ffesstorage { submissionTotal(formId: \"" + formId + "\") } }").getLong("submissionTotal");
    }

    /**
     * Wraps graphql's checked exceptions so that lambdas passed to waitFor can call it.
     */
    static JSONObject query(String query) {
        try {
            return graphql(query);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form's results as CSV, as the CSV servlet would export them. */
    static String csv(String formId) throws Exception {
        // Looks up the storage service by its bean name and takes the connection configured for
        // this form, the same one the submissions were indexed through.
        FormESStorageService storage = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        TransportClient client = storage.getElasticsearchConnectionByForm(formId);
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        // No extra label list is passed, and "en" is used for both language arguments. The bytes
        // are read back as UTF-8.
        CsvGeneration.generateCSV(csv, CsvGeneration.loadFieldLabels(storage, client, List.of(), formId, "en", "en"),
                client, formId);
        return csv.toString(StandardCharsets.UTF_8);
    }

    @Test
    void storesSubmissionsAndAnswersTheirQueries() throws Exception {
        String[] form = publishedForm("Survey", null, action("fcnt:saveToESAction", "saveToES", "formfactory"));
        // before any submission the form's own action names the connection, whose index is not made yet
        JSONObject before = graphql("{ ffesstorage { hasValidESConnection(formId: \"" + form[0] + "\") needMigration(formId: \""
                + form[0] + "\") } }");
        assertTrue(before.getBoolean("hasValidESConnection") && before.getBoolean("needMigration"), before.toString());
        // the first submission's job makes the form's indices; jobs running side by side would each try to
        submit(form, "Ann");
        waitFor(() -> total(form[0]) == 1);
        submit(form, "Bob");
        submit(form, "Cid");
        waitFor(() -> total(form[0]) == 3);
        // Checked again because waitFor returns quietly on timeout.
        assertEquals(3, total(form[0]));
        JSONObject results = graphql("{ ffesstorage { formResults(formId: \"" + form[0] + "\", language: \"en\") {"
                + " total formName results { id username fields { label htmlId values } } labels { label } } } }")
                .getJSONObject("formResults");
        assertEquals(3, results.getJSONArray("results").length(), results.toString());
        assertEquals("Survey", results.getString("formName"));
        // The first field of a result is the first input of step 1, labelled "Name".
        JSONObject field = results.getJSONArray("results").getJSONObject(0).getJSONArray("fields").getJSONObject(0);
        assertEquals("Name", field.getString("label"), results.toString());
        // The count comes back as a JSON number read as a double, 3.0 for the three fresh
        // submissions.
        assertEquals(3.0, graphql("{ ffesstorage { formResultsLastDays(formId: \"" + form[0] + "\", lastDays: 7) } }")
                .getDouble("formResultsLastDays"));
        JSONObject checks = graphql("{ ffesstorage { hasValidESConnection(formId: \"" + form[0] + "\") needMigration(formId: \""
                + form[0] + "\") hasPermission(permission: \"formFactoryResultsAdmin\", formId: \"" + form[0]
                + "\", language: \"en\") } }");
        // After the first submission created the index, needMigration turns false, whereas it was
        // true beforehand.
        assertTrue(checks.getBoolean("hasValidESConnection") && !checks.getBoolean("needMigration")
                && checks.getBoolean("hasPermission"), checks.toString());

        // the export of the results (as the CSV servlet would): a header of the default and the field labels, a row each
        String csv = csv(form[0]);
        String[] lines = csv.split("\n");
        // One header line plus one line per submission gives 4 lines for 3 submissions.
        assertEquals(4, lines.length, csv);
        // the default columns come first, among themselves in the order the label index answers them
        List<String> header = List.of(lines[0].split(";"));
        // Only the set of the first four headers is compared, so any order among the default
        // columns passes.
        assertEquals(Set.of("Submission Date", "Origin", "Remote Address", "Username"), Set.copyOf(header.subList(0, 4)),
                lines[0]);
        assertTrue(header.contains("Name"), lines[0]);
        // Padding the row with separators makes the check match a whole cell equal to "guest",
        // even when that cell is the first or last one in the row.
        assertTrue((";" + lines[1] + ";").contains(";guest;") && csv.contains("Cid@example.org"), csv);

        JSONArray ids = new JSONArray();
        for (int i = 0; i < 2; i++) {
            ids.put(results.getJSONArray("results").getJSONObject(i).getString("id"));
        }
        // The JSONArray prints as ["a","b"], which is also a valid GraphQL list literal. Deleting
        // two of the three submissions leaves a total of 1.
        JSONObject deleted = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query",
                "mutation { ffesstorage { deleteFormResults(formId: \"" + form[0] + "\", submissionId: " + ids + ") } }")
                .toString(), 200));
        assertTrue(deleted.getJSONObject("data").getJSONObject("ffesstorage").getBoolean("deleteFormResults"), deleted.toString());
        assertEquals(1, total(form[0]));
    }

    /** The Elasticsearch node's own HTTP answer (what the user sees with curl on 127.0.0.1:9751). */
    static JSONObject elasticsearch(String method, String path, String body) {
        try {
            // Answers the parsed body whatever the HTTP status, so error replies come back as JSON
            // objects too.
            return new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9751" + path))
                    .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
                    .build(), HttpResponse.BodyHandlers.ofString()).body());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void averagesCountsAndPagesTheSubmissions() throws Exception {
        String[] form = publishedForm("Stats", null, action("fcnt:saveToESAction", "saveToES", "formfactory"));
        submit(form, "Ann");
        waitFor(() -> total(form[0]) == 1);
        // the labels, written before the submission, are searchable after the index's next refresh: force it
        elasticsearch("POST", "/_refresh", "");
        // three older submissions, two on the 1st of March 2020 and one on the 3rd, shaped as the live one
        String index = "/dx-form-factory-results-submissions_" + form[0];
        // At this point the index holds only the one live submission, so the first hit is that
        // submission.
        JSONObject hit = elasticsearch("GET", index + "/_search", "").getJSONObject("hits").getJSONArray("hits")
                .getJSONObject(0);
        String[] days = {"2020-03-01T09:00:00Z", "2020-03-01T17:00:00Z", "2020-03-03T12:00:00Z"};
        for (int i = 0; i < days.length; i++) {
            // put changes and returns the same _source object, so each PUT sends the current
            // state, with only the id and date differing. After the loop that object still holds
            // id old2 and the date of the 3rd of March. refresh=true makes each document
            // searchable at once.
            elasticsearch("PUT", index + "/submission/old" + i + "?refresh=true", hit.getJSONObject("_source")
                    .put("id", "old" + i).put("submissionDate", days[i]).toString());
        }
        String id = "formId: \"" + form[0] + "\"";
        // the submissions since the start of the day a week ago: the old ones are left out
        assertEquals(1.0, graphql("{ ffesstorage { formResultsLastDays(" + id + ", lastDays: 7) } }")
                .getDouble("formResultsLastDays"));
        // The total is 4: the live submission plus the three old ones. With size 3, page 1 has a
        // next page and no previous one.
        JSONObject first = graphql("{ ffesstorage { formResults(" + id + ", page: 1, size: 3) { total currentPage"
                + " hasNext hasPrevious results { id submissionDate } } } }").getJSONObject("formResults");
        assertEquals(4, first.getLong("total"));
        assertTrue(first.getBoolean("hasNext") && !first.getBoolean("hasPrevious"), first.toString());
        assertEquals(hit.getString("_id"), first.getJSONArray("results").getJSONObject(0).getString("id"), "newest first");
        JSONObject second = graphql("{ ffesstorage { formResults(" + id + ", page: 2, size: 3) { hasNext hasPrevious"
                + " results { id } } } }").getJSONObject("formResults");
        // Sorted newest first, the pages are live, old2 (3rd), old1 (1st, 17:00) and then old0
        // (1st, 09:00), so page 2 holds only old0.
        assertEquals("[{\"id\":\"old0\"}]", second.getJSONArray("results").toString());
        assertTrue(!second.getBoolean("hasNext") && second.getBoolean("hasPrevious"), second.toString());
        // From the 2nd to the 31st of March, only old2, dated the 3rd, falls inside the range.
        assertEquals(1, graphql("{ ffesstorage { formResults(" + id + ", startDate: \"2020-03-02\", endDate: \"2020-03-31\")"
                + " { results { id } } } }").getJSONObject("formResults").getJSONArray("results").length());
        // A page of 0 is rejected as a GraphQL error in the body while the HTTP status stays 200.
        JSONObject wrongPage = new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query",
                "{ ffesstorage { formResults(" + id + ", page: 0) { total } } }").toString(), 200));
        assertEquals("page number can not be 0 or negative", wrongPage.getJSONArray("errors").getJSONObject(0)
                .getString("message"));

        // Removing the live submission leaves only the three March ones for the averages that
        // follow.
        assertTrue(new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", "mutation { ffesstorage {"
                + " deleteFormResult(" + id + ", submissionId: \"" + hit.getString("_id") + "\") } }").toString(), 200))
                .getJSONObject("data").getJSONObject("ffesstorage").getBoolean("deleteFormResult"));
        // per day from the 1st to the 3rd: 2, 0 and 1 submissions
        assertEquals(1.0, graphql("{ ffesstorage { formResultsAverage(" + id + ", averageBy: DAY) } }")
                .getDouble("formResultsAverage"));
        // By month, all three fall in March 2020, giving 3 / 1 = 3.0.
        assertEquals(3.0, graphql("{ ffesstorage { formResultsAverage(" + id + ", averageBy: MONTH) } }")
                .getDouble("formResultsAverage"));
        // a field that the label index lacks (removed from the form since) shows its values as stored
        JSONObject source = hit.getJSONObject("_source").put("id", "old3");
        source.getJSONArray("fields").put(new JSONObject().put("fieldId", "removed").put("label", "gone")
                .put("result", new JSONArray().put("kept")));
        elasticsearch("PUT", index + "/submission/old3?refresh=true", source.toString());
        // The whole answer is searched as text for the stored value array.
        assertTrue(graphql("{ ffesstorage { formResults(" + id + ") { results { fields { values } } } } }").toString()
                .contains("[\"kept\"]"));
    }

    @Test
    void exportsMoreSubmissionsThanOneSearchWindowHolds() throws Exception {
        String[] form = publishedForm("Many", null, action("fcnt:saveToESAction", "saveToES", "formfactory"));
        submit(form, "Ann");
        waitFor(() -> total(form[0]) == 1);
        elasticsearch("POST", "/_refresh", "");
        // 10000 more submissions shaped as the live one: past the 10000 hits that one search can page through
        String index = "dx-form-factory-results-submissions_" + form[0];
        // The one live submission's _source serves as the template for every bulk document.
        JSONObject source = elasticsearch("GET", "/" + index + "/_search", "").getJSONObject("hits").getJSONArray("hits")
                .getJSONObject(0).getJSONObject("_source");
        StringBuilder bulk = new StringBuilder();
        for (int i = 0; i < 10000; i++) {
            // Each document takes two newline-terminated lines, an action and a source, in the
            // bulk format. append reads the source as text at that moment, so the put of the next
            // iteration does not alter lines already written.
            bulk.append("{\"index\":{\"_index\":\"").append(index).append("\",\"_type\":\"submission\",\"_id\":\"bulk")
                    .append(i).append("\"}}\n").append(source.put("id", "bulk" + i)).append('\n');
        }
        // The bulk answer sets "errors" to true if any item failed. refresh=true makes all
        // documents visible to the export that follows.
        assertTrue(!elasticsearch("POST", "/_bulk?refresh=true", bulk.toString()).getBoolean("errors"));
        // 10000 bulk documents plus the live one make 10001 rows, plus the header: 10002 lines.
        assertEquals(10002, csv(form[0]).split("\n").length);
    }

    @Test
    void keepsUploadedFilesWithTheirSubmission() throws Exception {
        String[] form = publishedForm("Files", new JSONArray().put(field("name", "Name", "fcnt:inputTextDefinition"))
                .put(field("cv", "CV", "fcnt:fileUploadDefinition")), action("fcnt:saveToESAction", "saveToES", "formfactory"));
        // The path carries the form id, field name, file name and type "text_plain". Because it
        // contains "/fileupload/", send posts the body as raw bytes. The answer gives the
        // temporary file name and type that the submission refers to.
        JSONObject upload = new JSONObject(send("POST", API + "/live/fileupload/" + form[0] + "/cv/cv.txt/text_plain",
                "My life", 200)).getJSONObject("data");
        // The file field's value is an array of temporary name, original name and type.
        submit(form, new JSONObject().put("name", "Ann").put("cv", new JSONArray().put(upload.getString("tempFileName"))
                .put("cv.txt").put(upload.getString("type"))));
        FormESStorageService storage = (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
        // the labels are searchable a moment after the submission
        JSONObject[] found = new JSONObject[1];
        // A one-element array lets the lambda hand out its result. getJSONObject(0) throws while
        // no result is listed yet, and waitFor counts that as "not yet", so the wait ends on the
        // first listed submission.
        waitFor(() -> (found[0] = query("{ ffesstorage { formResults(formId: \"" + form[0] + "\") { results { id fields {"
                + " fieldId htmlId values } } } } }").getJSONObject("formResults").getJSONArray("results").getJSONObject(0)) != null);
        JSONObject result = found[0];
        String fieldId = null;
        // Only the field whose htmlId is "cv" is checked. Its first value is itself a JSON string
        // whose url is built from the form id, submission id, field id and file name.
        for (Object field : result.getJSONArray("fields")) {
            if (((JSONObject) field).getString("htmlId").equals("cv")) {
                fieldId = ((JSONObject) field).getString("fieldId");
                assertEquals("/modules/esfile/" + form[0] + "/" + result.getString("id") + "/" + fieldId + "/cv.txt",
                        new JSONObject(((JSONObject) field).getJSONArray("values").getString(0)).getString("url"));
            }
        }
        // Identifies the stored file by submission id and field id, the two keys that
        // getSubmissionFileData takes after the form id.
        String[] file = {result.getString("id"), fieldId};
        waitFor(() -> fileData(storage, form[0], file) != null);
        Map<String, Object> data = fileData(storage, form[0], file);
        assertEquals("text/plain", data.get("mimetype"));
        assertEquals("My life", new String((byte[]) data.get("blob"), StandardCharsets.UTF_8));

        assertTrue(new JSONObject(send("POST", "/modules/graphql", new JSONObject().put("query", "mutation { ffesstorage {"
                + " deleteFormResult(formId: \"" + form[0] + "\", submissionId: \"" + file[0] + "\") } }").toString(), 200))
                .getJSONObject("data").getJSONObject("ffesstorage").getBoolean("deleteFormResult"));
        assertEquals(0, total(form[0]));
        // Reading the file data after the delete answers null instead of throwing.
        assertEquals(null, fileData(storage, form[0], file), "the file goes with its submission");
    }

    static Map<String, Object> fileData(FormESStorageService storage, String formId, String[] file) {
        try {
            return storage.getSubmissionFileData(formId, file[0], file[1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void migratesTheJcrResultsOfAForm() throws Exception {
        // The form first stores its results in the JCR through a saveToJcr action with no
        // connection, so the two submissions never reach Elasticsearch.
        String[] form = publishedForm("Poll", null, action("fcnt:saveToJcrAction", "saveToJcr"));
        submit(form, "Ann");
        submit(form, "Bob");
        // the form then keeps its results in Elasticsearch: its saveToES action is added, its JCR results move there
        JSONObject loaded = new JSONObject(send("GET", API + "/builder/form/" + form[0] + "/en", "", 200));
        loaded.getJSONArray("actions").put(action("fcnt:saveToESAction", "saveToES", "formfactory"));
        // The form as loaded, with one more action, is written back to the builder, and then the
        // migrate action is posted. Its body "formUUID=..." matches word=anything, so send posts
        // it as a form.
        send("PUT", API + "/builder/form/" + form[0] + "/en", loaded.toString(), 200);
        send("POST", "/cms/render/default/en/sites/essite/formFactory/forms/poll.migrateJCRToES.do", "formUUID=" + form[0], 200);
        String index = "/dx-form-factory-results-submissions_" + form[0];
        waitFor(() -> elasticsearch("GET", index + "/_count", "").getLong("count") == 2);
        assertEquals(2, elasticsearch("GET", index + "/_count", "").getLong("count"));
        // Migrated documents hold each value array under the field's htmlId at the top level of
        // the source, which is what the name query and the email read depend on.
        JSONObject bob = elasticsearch("GET", index + "/_search?q=name:Bob", "").getJSONObject("hits");
        assertEquals(1, bob.getLong("total"));
        assertEquals("Bob@example.org", bob.getJSONArray("hits").getJSONObject(0).getJSONObject("_source")
                .getJSONArray("email").getString(0));
        // The refresh makes the migrated documents visible to the search behind the GraphQL total.
        elasticsearch("POST", "/_refresh", "");
        assertEquals(2, graphql("{ ffesstorage { formResults(formId: \"" + form[0] + "\", language: \"en\") { total } } }")
                .getJSONObject("formResults").getInt("total"));
    }
}
