/*
 * Integration tests run over HTTP against a shared running host, every request sent as root with
 * Basic credentials and one cookie store. host() starts a local SMTP server, points the mail
 * settings at it and imports and publishes two sites before any test. Each test creates forms
 * through the builder API, publishes them, and waits with live() until the needed nodes reach the
 * live workspace before using them. Submissions go through the live API with a token fetched from
 * the form display first, and the outcome is checked through the results, settings and live routes
 * or read directly from the repository.
 */
package org.selveno.modules.formfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;

/** The form factory API on the host: the builder's jobs, the live form and its submission. */
class FormFactoryIT {

    /**
     * A single client with a CookieManager, so cookies set by any response are sent back on every
     * later request of every test.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Route prefix of the form factory API; every test appends its own route to it.
     */
    private static final String API = "/modules/form-factory-core/formfactory";
    /**
     * Set in host() from the shared host's port, so send() and the other helpers need host() to
     * have run first.
     */
    private static String base;
    /**
     * Kept so tests can count and read the messages the server received.
     */
    private static GreenMail mail;

    @BeforeAll
    static void host() throws Exception {
        // The submitters are mailed through this SMTP server.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Started before the mail properties are set, since the port given to mail.smtp.port is
        // read from the running server.
        mail.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("mail.from", "forms@example.org");
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        // Both sites are imported as English virtual sites with the form factory module installed
        // and then published; othersite later serves as the import target and for the
        // remembered-user test.
        for (String site : new String[] {"formsite", "othersite"}) {
            send("POST", "/cms/render/default/en/sites.import.do", "<" + site
                    + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                    + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:defaultLanguage='en'"
                    + " j:installedModules='form-factory-core'/>", 200);
            send("POST", "/cms/render/default/en/sites/" + site + ".publish.do", "", 200);
        }
    }

    /**
     * Every request carries a JSON content type and root's credentials, and the status is asserted
     * before the response is returned, with the body as the failure message, so an unexpected
     * status fails the calling test at once.
     */
    static HttpResponse<String> send(String method, String path, String body, int status) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .header("Authorization", auth());
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, response.statusCode(), response.body());
        return response;
    }

    /**
     * Builds root:password from the host's root.password setting and encodes it in Base64 after
     * UTF-8.
     */
    static String auth() throws Exception {
        return "Basic " + Base64.getEncoder().encodeToString(("root:" + SelvenoHost.shared().getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the site node's identifier through a system session, because the builder routes take
     * sites by identifier.
     */
    static String siteId(String site) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/" + site).getIdentifier());
    }

    /** A form of one step holding a text field "name", with the save-to-repository action or none. */
    static JSONObject nameForm(String formName, boolean saveToJcr) {
        // putOpt skips a null value, so with saveToJcr false the actions key is absent; with true
        // there is one fcnt:saveToJcrAction whose only listed option, actionname, is set to
        // saveToJcr.
        return new JSONObject().put("formName", formName).put("buildingLang", "en").put("steps", new JSONArray()
                .put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition")))))
                .putOpt("actions", saveToJcr ? new JSONArray().put(new JSONObject().put("nodeType", "fcnt:saveToJcrAction")
                        .put("definitionOptions", new JSONArray().put("actionname")).put("actionname", "saveToJcr")) : null);
    }

    /**
     * Builds an input in the builder's shape: no definition options, label listed as translatable,
     * and a layout id made of the name plus -layout, for example email-layout; label is put twice
     * with the same value.
     */
    static JSONObject field(String name, String label, String nodeType) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", nodeType)
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text")
                .put("wizard", "text").put("layoutUUID", name + "-layout")
                .put("definitionOptionsTranslatable", new JSONArray().put("label")).put("definitionOptions", new JSONArray())
                .put("label", label);
    }

    @Test
    void answersPing() throws Exception {
        // The API answers its ping route with a fixed greeting.
        assertTrue(send("GET", API + "/test", "", 200).body().contains("Hello from FFAPI"));
    }

    @Test
    void createsSavesAndLoadsAForm() throws Exception {
        // A one-step form with two inputs, created on formsite.
        JSONObject form = new JSONObject().put("formName", "Contact").put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition"))
                        .put(field("email", "Email", "fcnt:emailDefinition")))));
        // Creating answers the stored form with its jcrId and steps, which the test edits and
        // sends back whole.
        JSONObject created = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body());
        assertEquals(2, created.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        // A third input is appended to the created answer locally, so the PUT must store the full
        // edited form and answer all three inputs.
        created.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").put(field("message", "Message",
                "fcnt:textareaDefinition"));
        String id = created.getString("jcrId");
        JSONObject saved = new JSONObject(send("PUT", API + "/builder/form/" + id + "/en", created.toString(), 200).body());
        assertEquals(3, saved.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        // A fresh load shows the added field kept third place and its label.
        JSONObject loaded = new JSONObject(send("GET", API + "/builder/form/" + id + "/en", "", 200).body());
        assertEquals("Message", loaded.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs")
                .getJSONObject(2).getString("label"));
    }

    /**
     * Polls the live workspace up to 100 times with 100 ms pauses, about ten seconds, answering
     * the node's identifier as soon as the path exists and failing the test otherwise.
     */
    static String live(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            String id = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                    session.nodeExists(path) ? session.getNode(path).getIdentifier() : null);
            if (id != null) {
                return id;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(path + " not published");
    }

    @Test
    void publishesAFormAndReadsItsSubmissions() throws Exception {
        // The survey has a radio field whose choices r/Red and b/Blue sit under its radios key,
        // named by choiceField and listed as translatable, and two actions: save to the repository
        // and mail the submitter, found through the email input.
        JSONObject form = new JSONObject().put("formName", "Survey").put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition"))
                        .put(field("email", "Email", "fcnt:emailDefinition"))
                        .put(field("color", "Color", "fcnt:radioDefinition").put("choiceField", "radios")
                                .put("definitionOptionsTranslatable", new JSONArray().put("label").put("radios"))
                                .put("radios", new JSONArray().put(new JSONObject().put("key", "r").put("value", "Red"))
                                        .put(new JSONObject().put("key", "b").put("value", "Blue")))))))
                .put("actions", new JSONArray().put(new JSONObject().put("nodeType", "fcnt:saveToJcrAction")
                        .put("definitionOptions", new JSONArray().put("actionname")).put("actionname", "saveToJcr"))
                        .put(new JSONObject().put("nodeType", "fcnt:sendEmailToSubmitterAction")
                                .put("definitionOptions", new JSONArray().put("actionname").put("submitterEmailInput"))
                                .put("actionname", "sendEmailToSubmitter").put("submitterEmailInput", "email")));
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body()).getString("jcrId");
        // Only the form is published here; the display and the results folder are published by
        // separate calls below.
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        // The display carries the fcmix:sendEmailToSubmitter mixin with the subject and message
        // that the mail assertions below expect.
        send("POST", "/cms/render/default/en/sites/formsite.import.do", "<display"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='fcnt:formDisplay'"
                + " jcr:mixinTypes='fcmix:sendEmailToSubmitter' emailSubject='Thanks' emailMessage='We got your answers'/>",
                200);
        send("POST", "/cms/render/default/en/sites/formsite/display.publish.do", "", 200);
        // Each publication is awaited through live() before a later step depends on the node.
        live("/sites/formsite/formFactory/forms/survey");
        send("POST", "/cms/render/default/en/sites/formsite/formFactory/results.publish.do", "", 200);
        // The display's live identifier goes into the live form URLs.
        String display = live("/sites/formsite/display");
        // Three submissions: Ann choosing r, Bob choosing b, and a third with every field empty,
        // which gives no mail address and no choice.
        for (String name : new String[] {"Ann", "Bob", ""}) {
            // A new token is fetched from the live form for each submission and sent with it.
            String token = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body())
                    .getString("token");
            send("POST", API + "/live/" + id + "/en", new JSONObject().put("captchaResponse", "")
                    .put("formDisplayId", display).put("token", token).put("name", name).put("color", name.isEmpty() ? ""
                            : name.equals("Ann") ? "r" : "b")
                    .put("email", name.isEmpty() ? "" : name + "@example.org").toString(), 200);
        }
        // saving the captcha keys publishes the site's form factory folder, which keeps the submissions of live
        send("POST", API + "/settings/captchaapi/" + siteId("formsite") + "/en", new JSONObject().put("frontend", "site-key")
                .put("backend", "secret").toString(), 200);
        // Two mails arrive, one each for Ann and Bob; the first received is Ann's, with the
        // display's subject and her name in the body.
        assertEquals(2, mail.getReceivedMessages().length);
        assertEquals("Thanks", mail.getReceivedMessages()[0].getSubject());
        assertEquals("Ann@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        assertTrue(mail.getReceivedMessages()[0].getContent().toString().contains("Name: Ann"));
        String submissions = live("/sites/formsite/formFactory/results/survey/submissions");
        // The results answer wraps the array in an object; the two replaceFirst calls cut
        // everything up to data: and the last brace, leaving the bare array. The window runs from
        // 0 to a minute past now so all three submissions fall in it.
        JSONArray results = new JSONArray(send("GET", API + "/results/en/" + submissions + "/from/0/to/"
                + (System.currentTimeMillis() + 60000) + "/results?page=0&per_page=10", "", 200).body()
                .replaceFirst("^\\s*\\{.*?\"data\":", "").replaceFirst("}\\s*$", ""));
        // All three submissions count, the empty one included.
        assertEquals(3, results.length(), results.toString());
        // a window that ends before the submissions holds none of them
        assertEquals(0, new JSONArray(send("GET", API + "/results/en/" + submissions + "/from/0/to/1000/results?page=0&per_page=10",
                "", 200).body().replaceFirst("^\\s*\\{.*?\"data\":", "").replaceFirst("}\\s*$", "")).length());
        // The submission totals: Name is counted 2 against a total of 3, the empty submission not
        // counting for it.
        JSONObject counts = new JSONObject(send("GET", API + "/results/en/" + submissions
                + "/results/submissionempty", "", 200).body()).getJSONObject("data");
        assertEquals(3, counts.getLong("totalCount"));
        assertTrue(counts.getJSONArray("countByField").toString().contains("{\"field\":\"Name\",\"count\":2}"),
                counts.toString());
        // the choice field's answers counted by choice, the answers of a label, the forms that have results
        String color = new JSONObject(send("GET", API + "/results/en/" + submissions + "/results/choicelabel", "", 200)
                .body()).getJSONObject("data").getJSONArray("choiceFields").getJSONObject(0).getString("id");
        // The color field's id from choicelabel is used to count its answers per choice: one Red
        // and one Blue.
        JSONArray choices = new JSONObject(send("GET", API + "/results/en/" + submissions + "/results/choice/" + color,
                "", 200).body()).getJSONArray("data");
        assertEquals("Red:1 Blue:1", choices.getJSONObject(0).getString("label") + ":" + choices.getJSONObject(0)
                .getLong("value") + " " + choices.getJSONObject(1).getString("label") + ":" + choices.getJSONObject(1)
                .getLong("value"));
        // The answers by label for the color field hold two entries.
        assertEquals(2, new JSONObject(send("GET", API + "/results/en/" + submissions + "/resultsbylabelsjcrid?labelsJCRId="
                + color, "", 200).body()).getJSONObject("data").getJSONObject(color).length());
        String resultsFolder = live("/sites/formsite/formFactory/results");
        // The results folder's details list the survey with its action names in order.
        JSONArray details = new JSONObject(send("GET", API + "/results/en/" + resultsFolder + "/details", "", 200).body())
                .getJSONArray("data");
        assertTrue(details.toString().contains("\"actions\":[\"saveToJcr\",\"sendEmailToSubmitter\"]"), details.toString());
        assertTrue(send("GET", API + "/results/en/" + submissions + "/views", "", 200).body()
                .contains("\"actionName\":\"saveToJcr\""));
        assertEquals("[]", new JSONObject(send("GET", API + "/results/en/" + submissions + "/actions/providers", "", 200)
                .body()).getJSONArray("data").toString());
        // the totals of the form's results: all, over the last days, per day; the user may read the site's results
        String resultsNode = live("/sites/formsite/formFactory/results/survey");
        // The form's overall total, answered as the string 3.
        assertEquals("3", new JSONObject(send("GET", API + "/results/total/" + resultsNode, "", 200).body())
                .getString("data"));
        // All three submissions fall in the last seven days, since they were just made.
        assertEquals("3", new JSONObject(send("GET", API + "/results/en/totallastdays/" + resultsNode + "?nbDays=7", "",
                200).body()).getJSONObject("data").getString("total"));
        // without nbDays the request is answered with an error, not left hanging
        assertEquals(500, CLIENT.send(HttpRequest.newBuilder(URI.create(base + API + "/results/en/totallastdays/" + resultsNode))
                .timeout(Duration.ofSeconds(30)).header("Authorization", auth()).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
        // Grouped by day, the first day key holds the count 3.
        JSONObject perDay = new JSONObject(send("GET", API + "/results/en/groupTotal/" + resultsNode + "?groupBy=day", "",
                200).body()).getJSONObject("data").getJSONObject("total");
        assertEquals(3, perDay.getInt(perDay.keys().next()), perDay.toString());
        assertEquals(true, new JSONObject(send("GET", API + "/results/en/formsite/getpermissions", "", 200).body())
                .getBoolean("permissions"));
        // Removes the first listed submission by its id; the total then drops from 3 to 2.
        send("POST", API + "/results/en/" + submissions + "/removeselectedsubmissions", new JSONObject()
                .put("submissionIds", new JSONArray().put(results.getJSONObject(0).getString("id"))).toString(), 200);
        assertEquals(2, new JSONObject(send("GET", API + "/results/en/" + submissions + "/results/submissionempty", "",
                200).body()).getJSONObject("data").getLong("totalCount"));

        // The export is taken as raw bytes and posted unchanged to othersite's import as an octet
        // stream.
        HttpResponse<byte[]> zip = CLIENT.send(HttpRequest.newBuilder(URI.create(base + API + "/builder/exportforms/en"))
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("formIdentifiers", new JSONArray().put(id))
                        .toString())).header("Content-Type", "application/json").header("Authorization", auth()).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        HttpResponse<String> imported = CLIENT.send(HttpRequest.newBuilder(URI.create(base + API + "/builder/importforms/"
                + siteId("othersite") + "/en")).POST(HttpRequest.BodyPublishers.ofByteArray(zip.body()))
                .header("Content-Type", "application/octet-stream").header("Authorization", auth()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, imported.statusCode(), imported.body());
        // The import shows up as the survey node under othersite's forms folder, read through a
        // system session.
        Boolean copied = JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.nodeExists("/sites/othersite/formFactory/forms/survey"));
        assertTrue(copied);
        // the form, which has submissions, is unpublished (a background job), then deleted
        send("PUT", API + "/builder/unpublish/" + id + "/en/", "", 200);
        // Unpublishing runs in the background, so the test polls up to 100 times at 100 ms until
        // the form node loses j:published before deleting it.
        for (int i = 0; i < 100 && JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNodeByIdentifier(id).hasProperty("j:published")); i++) {
            Thread.sleep(100);
        }
        send("DELETE", API + "/builder/delete/" + id + "/en/", "", 200);
    }

    @Test
    void managesFormsAndTheSiteSettings() throws Exception {
        String site = siteId("formsite");
        JSONObject form = nameForm("Poll", false);
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + site, form.toString(), 200)
                .body()).getString("jcrId");
        // Asking for the name just used answers not available, with the expected node name poll,
        // the lower-cased form name.
        assertEquals("{\"available\":false,\"expectedFormName\":\"poll\"}", send("POST", API
                + "/builder/checkformnameavailability/en", new JSONObject().put("formName", "Poll")
                .put("siteIdentifier", site).toString(), 200).body());
        // A duplicate marked for deletion stays in formslist; only DELETE drops it, and the
        // original Poll remains listed.
        String copy = new JSONObject(send("POST", API + "/builder/duplicateform/" + id + "/en", new JSONObject()
                .put("siteIdentifier", site).put("formName", "Poll copy").toString(), 200).body()).getString("jcrId");
        send("PUT", API + "/builder/markfordeletion/" + copy + "/en/", "", 200);
        assertTrue(send("GET", API + "/builder/formslist/" + site + "/en", "", 200).body().contains("\"formName\":\"Poll copy\""));
        send("DELETE", API + "/builder/delete/" + copy + "/en/", "", 200);
        String list = send("GET", API + "/builder/formslist/" + site + "/en", "", 200).body();
        assertTrue(list.contains("\"formName\":\"Poll\"") && !list.contains("Poll copy"), list);
        // copyform takes the new name in the path and answers the copy with the original's single
        // input.
        JSONObject copied = new JSONObject(send("POST", API + "/builder/copyform/" + id + "/en/Poll2", "", 200).body());
        assertEquals(1, copied.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length(), copied.toString());
        // The inputs definitions list offers the radio definition, and the modules route answers
        // an empty array.
        assertTrue(send("GET", API + "/builder/definitionslist/inputs/" + site + "/en", "", 200).body()
                .contains("fcnt:radioDefinition"));
        assertEquals("[]", send("GET", API + "/builder/modules/" + site, "", 200).body());
        // the publication workflow publishes the form when it ends
        send("PUT", API + "/builder/workflowonform/" + id + "/en", "", 200);
        // live() confirms the workflow published the form.
        live("/sites/formsite/formFactory/forms/poll");
        // Flushing the settings answers 202 rather than 200.
        send("POST", API + "/settings/flush", "", 202);
        // The site's settings live on its form factory folder, which the first form made
        send("POST", API + "/settings/captchaapi/" + site + "/en", new JSONObject().put("frontend", "site-key")
                .put("backend", "secret").toString(), 200);
        // The stored frontend key is answered back as apiKey.
        assertEquals("site-key", new JSONObject(send("GET", API + "/settings/captchaapi/" + site + "/en", "", 200)
                .body()).getString("apiKey"));
        // The prefill settings answer 202 both when written and when read, and the read wraps the
        // values under success.
        send("POST", API + "/settings/prefill/" + site + "/en", new JSONObject().put("timeout", 30).toString(), 202);
        assertEquals(30, new JSONObject(send("GET", API + "/settings/prefill/" + site + "/en", "", 202).body())
                .getJSONObject("success").getInt("timeout"));
    }

    @Test
    void keepsADraftForTheUserAndTakesAFileUpload() throws Exception {
        JSONObject form = nameForm("Long", false);
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body()).getString("jcrId");
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        live("/sites/formsite/formFactory/forms/long");
        // Stores a draft for the current user; formSteps, affectedInputs and stepMetaData are sent
        // as JSON text strings, not nested JSON.
        send("POST", API + "/live/store/en", new JSONObject().put("formName", "long").put("uuid", id).put("formSteps", "[]")
                .put("formStatus", "started").put("currentStep", "1").put("affectedInputs", "[]").put("stepMetaData", "{}")
                .toString(), 200);
        JSONObject draft = new JSONObject(send("GET", API + "/live/savedform/" + id + "/en", "", 200).body());
        assertEquals("started", draft.getJSONObject("form").getString("formStatus"), draft.toString());
        // After removal the saved form is answered as an empty object, not as an error.
        send("DELETE", API + "/live/remove/" + id + "/en", "", 200);
        assertEquals(0, new JSONObject(send("GET", API + "/live/savedform/" + id + "/en", "", 200).body())
                .getJSONObject("form").length());

        // Previewing with nodisplay and reading the skeleton both reach the form's single Name
        // input; userinfo names the authenticated root user.
        assertEquals(1, new JSONObject(send("GET", API + "/live/preview/" + id + "/nodisplay/en", "", 200).body())
                .getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        String skeleton = send("GET", API + "/live/skeleton/" + id + "/en", "", 200).body();
        assertTrue(skeleton.contains("\"label\":\"Name\""), skeleton);
        assertEquals("root", new JSONObject(send("GET", API + "/live/userinfo/en", "", 200).body()).getString("name"));

        // The upload route takes form id, field name, file name and a content type with _ for /,
        // so text_plain comes back as text/plain; the answered temporary file is read directly, so
        // host and test share a file system.
        HttpResponse<String> upload = CLIENT.send(HttpRequest.newBuilder(URI.create(base + API + "/live/fileupload/" + id
                + "/cv/cv.txt/text_plain")).POST(HttpRequest.BodyPublishers.ofString("my cv"))
                .header("Content-Type", "application/octet-stream").header("Authorization", auth()).build(),
                HttpResponse.BodyHandlers.ofString());
        JSONObject file = new JSONObject(upload.body()).getJSONObject("data");
        assertEquals("text/plain", file.getString("type"));
        assertEquals("my cv", java.nio.file.Files.readString(java.nio.file.Path.of(file.getString("tempFileName"))));
    }

    @Test
    void runsTheLegacyFlowOnAPublishedForm() throws Exception {
        // The saveToJcr action is included so that the legacy flow run stores a submission.
        JSONObject form = nameForm("Flow", true);
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body()).getString("jcrId");
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        live("/sites/formsite/formFactory/forms/flow");
        send("POST", "/cms/render/default/en/sites/formsite/formFactory/results.publish.do", "", 200);
        // FlowExample runs the legacy flow in this JVM with name Flo; the stored node's name child
        // holds Flo as the first value of its result property.
        String submissions = FlowExample.submit(id, "{\"name\":\"Flo\"}");
        assertTrue(submissions.startsWith("/sites/formsite/formFactory/results/flow/submissions/"), submissions);
        assertEquals("Flo", JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNode(submissions + "/name").getProperty("result").getValues()[0].getString()));
    }

    @Test
    void remembersWhoSubmittedUntilTheDisplayIsUnpublished() throws Exception {
        // rememberUser makes the live form refuse a user who already submitted, answering
        // userSubmittedMessage instead.
        JSONObject form = nameForm("Vote", true)
                .put("globalSubmission", new JSONObject().put("rememberUser", true).put("userSubmittedMessage", "Voted"));
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("othersite"),
                form.toString(), 200).body()).getString("jcrId");
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        live("/sites/othersite/formFactory/forms/vote");
        // The display points at the form through referenceForm and lives on othersite.
        send("POST", "/cms/render/default/en/sites/othersite.import.do", "<vote xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='fcnt:formDisplay' referenceForm='" + id + "'/>", 200);
        send("POST", "/cms/render/default/en/sites/othersite/vote.publish.do", "", 200);
        send("POST", "/cms/render/default/en/sites/othersite/formFactory/results.publish.do", "", 200);
        String display = live("/sites/othersite/vote");
        String token = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body())
                .getString("token");
        send("POST", API + "/live/" + id + "/en", new JSONObject().put("captchaResponse", "").put("formDisplayId", display)
                .put("token", token).put("name", "Root").toString(), 200);
        // A second GET of the live form by the same user is refused with 403 and the form's
        // message.
        assertEquals("Voted", new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 403).body())
                .getString("message"));

        // After the display is unpublished, the loop waits up to about ten seconds until root's
        // rememberedForms in live no longer holds the form id.
        send("POST", "/cms/render/default/en/sites/othersite/vote.unpublish.do", "", 200);
        for (int i = 0; i < 100 && JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNode("/users/root").getPropertyAsString("rememberedForms").contains(id)); i++) {
            Thread.sleep(100);
        }
        // After republishing, the live form is polled until it stops answering 403, and it must
        // end at 200.
        send("POST", "/cms/render/default/en/sites/othersite/vote.publish.do", "", 200);
        int status = 403;
        for (int i = 0; i < 100 && status == 403; i++) {
            Thread.sleep(100);
            status = CLIENT.send(HttpRequest.newBuilder(URI.create(base + API + "/live/" + id + "/" + display + "/en"))
                    .header("Authorization", auth()).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
        }
        assertEquals(200, status);
    }

    @Test
    void refusesASubmissionPastTheFormsLimit() throws Exception {
        // maxSubmissions 1 closes the form after one submission and answers limitMessage instead.
        JSONObject form = nameForm("Limited", false)
                .put("globalSubmission", new JSONObject().put("maxSubmissions", 1).put("limitMessage", "Closed"));
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body()).getString("jcrId");
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        live("/sites/formsite/formFactory/forms/limited");
        send("POST", "/cms/render/default/en/sites/formsite.import.do", "<limitDisplay"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='fcnt:formDisplay'/>", 200);
        send("POST", "/cms/render/default/en/sites/formsite/limitDisplay.publish.do", "", 200);
        String display = live("/sites/formsite/limitDisplay");
        String token = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body())
                .getString("token");
        // The name is sent as JSON null.
        send("POST", API + "/live/" + id + "/en", new JSONObject().put("captchaResponse", "").put("formDisplayId", display)
                .put("token", token).put("name", JSONObject.NULL).toString(), 200);
        // a field sent as null is taken and the submission counts: the limit reached, the live form answers the form's
        // message in place of the form
        assertEquals("{\"type\":\"numberOfSubmissions\",\"message\":\"Closed\"}",
                send("GET", API + "/live/" + id + "/" + display + "/en", "", 403).body());
    }
}
