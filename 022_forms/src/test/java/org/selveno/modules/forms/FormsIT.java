/*
 * Drives the forms REST API of a shared running host over HTTP and checks both the JSON answers
 * and the repository, which it reads directly through system sessions. Requests run as root unless
 * a test builds its own client. host() must run first: it starts a GreenMail SMTP capture and a
 * reCAPTCHA stub on free ports, sets system properties naming their addresses, and imports and
 * publishes the sites formsite and othersite. Tests share the cookie-keeping CLIENT, the mail
 * inbox and both sites, and each test creates its form under its own name. Publishing and
 * unpublishing run as background jobs, so helpers poll the repository instead of trusting the HTTP
 * answer.
 */
package org.selveno.modules.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.recaptcha.RecaptchaServer;

/** The forms API on the host: the builder's jobs, the live form and its submission. */
class FormsIT {

    /**
     * One CookieManager serves every call made through CLIENT, so cookies the host sets persist
     * across requests and across tests. The guest checks build separate clients so that they carry
     * none of these cookies.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private static final String API = "/modules/forms-core/forms";
    private static String base;
    /**
     * Shared by all tests. Its inbox is only emptied where a test purges it explicitly, so message
     * counts include mail left by earlier tests.
     */
    private static GreenMail smtp;
    private static RecaptchaServer recaptcha;

    /**
     * Order matters here. Mail and captcha stubs start before the sites are imported, and each
     * site is published so that its node also exists in live.
     */
    @BeforeAll
    static void host() throws Exception {
        // Port 0 lets GreenMail bind any free port. The real port is only known after start(),
        // which is why mail.smtp.port is set afterwards from getSmtp().getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        int port;
        // A throwaway socket on port 0 yields a free port number. The try-with-resources closes it
        // so that RecaptchaServer can bind that same number.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // This secret is the one the captcha test stores as the site's backend key.
        recaptcha = new RecaptchaServer(port, "captcha-secret");
        recaptcha.start();
        // The verify URL is built from the same free port and ends with the stub's siteverify
        // path.
        System.setProperty("recaptcha.verify.url", "http://127.0.0.1:" + port + "/recaptcha/api/siteverify");
        base = "http://127.0.0.1:" + SelvenoHost.shared().getPort();
        // For example, site formsite is imported as the single element formsite with
        // jcr:primaryType jnt:virtualsite, language en and forms-core installed; each import must
        // answer 200.
        for (String site : new String[] {"formsite", "othersite"}) {
            send("POST", "/cms/render/default/en/sites.import.do", "<" + site
                    + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                    + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:defaultLanguage='en'"
                    + " j:installedModules='forms-core'/>", 200);
            // Publishing with an empty body copies the new site to live, where the live form
            // endpoints later look for it.
            send("POST", "/cms/render/default/en/sites/" + site + ".publish.do", "", 200);
        }
    }

    /**
     * Only the two stubs are stopped. The host comes from SelvenoHost.shared() and is left
     * running.
     */
    @AfterAll
    static void smtp() {
        smtp.stop();
        recaptcha.stop();
    }

    /**
     * String body in, String body out, with the status asserted by the general overload below.
     */
    static HttpResponse<String> send(String method, String path, String body, int status) throws Exception {
        return send(method, path, HttpRequest.BodyPublishers.ofString(body), status, HttpResponse.BodyHandlers.ofString());
    }

    static <T> HttpResponse<T> send(String method, String path, HttpRequest.BodyPublisher body, int status,
            HttpResponse.BodyHandler<T> handler) throws Exception {
        // Paths containing /importforms/ or /fileupload/ are sent as application/octet-stream;
        // every other request, GET and DELETE included, says application/json. Every request
        // carries Basic auth for root, with the password taken from the host setting
        // root.password.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body)
                .header("Content-Type", path.contains("/importforms/") || path.contains("/fileupload/") ? "application/octet-stream"
                        : "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("root:"
                        + SelvenoHost.shared().getSetting("root.password")).getBytes(StandardCharsets.UTF_8)));
        HttpResponse<T> response = CLIENT.send(request.build(), handler);
        // The body is the failure message, so a wrong status shows the server's answer. Callers
        // pass the status they expect, such as 403 or 202, and rely on this assertion to check it.
        assertEquals(status, response.statusCode(), String.valueOf(response.body()));
        return response;
    }

    /**
     * Builder URLs take the site node's identifier, not its name, so tests read it here through a
     * system session.
     */
    static String siteId(String site) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/" + site).getIdentifier());
    }

    /**
     * Builds one input field in the builder's JSON shape. definitionOptionsTranslatable lists
     * label, which follows the convention of SerializationUtils: each listed name is a key of this
     * same object and is read back as a translatable option. layoutUUID is derived from the name,
     * for example email gives email-layout. The second put of label overwrites the first with the
     * same value.
     */
    static JSONObject field(String name, String label, String nodeType) {
        return new JSONObject().put("name", name).put("label", label).put("nodeType", nodeType)
                .put("choiceField", JSONObject.NULL).put("tab", "general").put("template", "text")
                .put("wizard", "text").put("layoutUUID", name + "-layout")
                .put("definitionOptionsTranslatable", new JSONArray().put("label")).put("definitionOptions", new JSONArray())
                .put("label", label);
    }

    /**
     * The ping needs no form or site and only checks the greeting text.
     */
    @Test
    void answersPing() throws Exception {
        assertTrue(send("GET", API + "/test", "", 200).body().contains("Hello from FFAPI"));
    }

    /** Creates a form of the three fields, the save-to-repository and send-email-to-submitter actions; answers it. */
    static JSONObject create(String site, String name) throws Exception {
        // A null globalSubmission is dropped by putOpt, so the form JSON has no such key at all.
        return create(site, name, null);
    }

    static JSONObject create(String site, String name, JSONObject globalSubmission) throws Exception {
        // The actions are sent in this order, save to repository and then mail to submitter. The
        // submission test reads actionResults at index 1 for the mail action. submitterEmailInput
        // names the field email, whose value becomes the mail's recipient.
        JSONObject form = new JSONObject().put("formName", name).put("buildingLang", "en")
                .putOpt("globalSubmission", globalSubmission)
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition"))
                        .put(field("email", "Email", "fcnt:emailDefinition"))
                        .put(field("message", "Message", "fcnt:textareaDefinition")))))
                .put("actions", new JSONArray().put(new JSONObject().put("nodeType", "fcnt:saveToJcrAction")
                        .put("definitionOptions", new JSONArray().put("actionname")).put("actionname", "saveToJcr"))
                        .put(new JSONObject().put("nodeType", "fcnt:sendEmailToSubmitterAction")
                        .put("definitionOptions", new JSONArray().put("actionname").put("submitterEmailInput"))
                        .put("actionname", "sendEmailToSubmitter").put("submitterEmailInput", "email")));
        // The answer is the stored form; callers take its jcrId, the identifier used in every
        // later builder and live URL.
        return new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId(site), form.toString(), 200)
                .body());
    }

    /** Publishes the form (a background job) and waits until it is live. */
    static void publish(String id) throws Exception {
        // The PUT only schedules the publication. The loop polls live up to 100 times at 100 ms,
        // about ten seconds, and returns silently if the node never appears, leaving the failure
        // to the next live request.
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        for (int i = 0; i < 100 && !JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live",
                session -> hasNode(session, id)); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Only ItemNotFoundException is turned into false; any other RepositoryException propagates
     * out of the system-session callback.
     */
    static boolean hasNode(javax.jcr.Session session, String id) throws javax.jcr.RepositoryException {
        try {
            session.getNodeByIdentifier(id);
            return true;
        } catch (javax.jcr.ItemNotFoundException e) {
            return false;
        }
    }

    @Test
    void publishesServesAndTakesSubmissionsThatMailTheSubmitter() throws Exception {
        String id = create("formsite", "Feedback").getString("jcrId");
        // The form display is a node of type fcnt:formDisplay that points at the form through
        // referenceForm and carries the mail texts. Its {{name}} and {{message}} use the {{key}}
        // macro form that MacroHandler fills from the submitted values.
        send("POST", "/cms/render/default/en/sites/formsite.import.do", "<display"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:fcmix='http://www.selveno.org/forms/mix/1.0'"
                + " jcr:primaryType='fcnt:formDisplay' xmlns:fcnt='http://www.selveno.org/forms/nt/1.0'"
                + " jcr:mixinTypes='fcmix:sendEmailToSubmitter' referenceForm='" + id + "'"
                + " emailFrom='forms@127.0.0.1' emailSubject='Thanks {{name}}' emailMessage='We got: {{message}}'"
                + " submissionMessage='Received'/>", 200);
        // The display must be live as well, since the live form request names it and the
        // submission passes it as formDisplayId.
        send("POST", "/cms/render/default/en/sites/formsite/display.publish.do", "", 200);
        String display = JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/formsite/display").getIdentifier());
        publish(id);

        // Asking for the live form with its display returns a fresh submission token next to the
        // steps.
        JSONObject live = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body());
        assertEquals(3, live.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        // captchaResponse is empty because this form does not show a captcha. formDisplayId and
        // token travel with the field values, and MacroHandler.handleText skips exactly these two
        // keys when filling macros.
        JSONObject items = new JSONObject().put("name", "Ann").put("email", "ann@127.0.0.1").put("message", "hello")
                .put("captchaResponse", "").put("formDisplayId", display).put("token", live.getString("token"));
        JSONObject answer = new JSONObject(send("POST", API + "/live/" + id + "/en", items.toString(), 200).body());
        assertEquals("Received", answer.getString("submissionMessage"), answer.toString());
        // Index 1 is the sendEmailToSubmitter action, the second entry in the actions array built
        // by create.
        assertEquals("success", answer.getJSONArray("actionResults").getJSONObject(1).getJSONArray("status").getString(0),
                answer.toString());
        // Waits up to 5000 ms for at least one message. The recipient check below holds because
        // submitterEmailInput names the field email.
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("ann@127.0.0.1", mail.getAllRecipients()[0].toString());

        // The token is single use: the same submission again is refused.
        send("POST", API + "/live/" + id + "/en", items.toString(), 403);
        // Without the submitter's email field, the submission is kept and no mail is sent.
        String token = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body())
                .getString("token");
        // A new token is fetched first, since the old one was just refused. Removing email leaves
        // the other fields, so the submission is stored without that field.
        items.remove("email");
        answer = new JSONObject(send("POST", API + "/live/" + id + "/en", items.put("token", token).toString(), 200)
                .body());
        // The count covers all mail GreenMail holds since its last purge, so it stays 1 only if no
        // other mail arrived in between.
        assertEquals(1, smtp.getReceivedMessages().length, answer.toString());

        // Both submissions are in the results API, the second without its email.
        String submissions = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNode("/sites/formsite/formFactory/results/feedback/submissions").getIdentifier());
        // The window runs from 0 to one minute past now, so both submissions made just above fall
        // inside it.
        String results = send("GET", API + "/results/en/" + submissions + "/from/0/to/" + (System.currentTimeMillis()
                + 60000) + "/results?page=0&per_page=10", "", 200).body();
        // The two regexes strip everything up to the first "data": and the closing brace, leaving
        // only the data array. For example {"recordsTotal":2,"data":[a,b]} becomes [a,b], which
        // only works while data is the last key.
        assertEquals(2, new JSONArray(results.replaceFirst("^\\s*\\{.*?\"data\":", "").replaceFirst("}\\s*$", ""))
                .length(), results);
        // A guest is refused, and that answer ends (it stayed open).
        String refused = HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(URI.create(base + API
                + "/results/en/" + submissions + "/from/0/to/0/results")).build(), HttpResponse.BodyHandlers.ofString())
                .get(5, java.util.concurrent.TimeUnit.SECONDS).body();
        assertTrue(refused.contains("\"code\":400"), refused);
        // Two submissions in total; Email's count of 1 matches the one submission sent without the
        // email field.
        JSONObject counts = new JSONObject(send("GET", API + "/results/en/" + submissions + "/results/submissionempty",
                "", 200).body()).getJSONObject("data");
        assertEquals(2, counts.getLong("totalCount"), counts.toString());
        assertTrue(counts.getJSONArray("countByField").toString().contains("{\"field\":\"Email\",\"count\":1}"),
                counts.toString());
        // The total of the last days asked without their number is refused, and that answer comes (it never did).
        HttpResponse<String> total = CLIENT.sendAsync(HttpRequest.newBuilder(URI.create(base + API
                + "/results/en/totallastdays/" + submissions)).header("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString(("root:" + SelvenoHost.shared().getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString())
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(400, total.statusCode(), total.body());

        // A draft of the form is kept below the user's node and read back.
        send("POST", API + "/live/store/en", new JSONObject().put("formName", "feedback").put("uuid", id)
                .put("formSteps", "[]").put("formStatus", "started").put("currentStep", 1).put("affectedInputs", "[]")
                .put("stepMetaData", "{}").toString(), 200);
        JSONObject draft = new JSONObject(send("GET", API + "/live/savedform/" + id + "/en", "", 200).body());
        assertEquals("started", draft.getJSONObject("form").getString("formStatus"), draft.toString());
        // After removal the saved-form endpoint still answers 200, but with an empty form object.
        send("DELETE", API + "/live/remove/" + id + "/en", "", 200);
        assertEquals(0, new JSONObject(send("GET", API + "/live/savedform/" + id + "/en", "", 200).body())
                .getJSONObject("form").length());
        // A form that has submissions is unpublished, then deleted.
        unpublish(id);
        send("DELETE", API + "/builder/delete/" + id + "/en/", "", 200);
    }

    @Test
    void masksPasswordsInTheSubmittersMail() throws Exception {
        // The form has only an email field, a password field and the mail-to-submitter action, and
        // is built in othersite.
        JSONObject form = new JSONObject().put("formName", "Signup").put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("email", "Email", "fcnt:emailDefinition"))
                        .put(field("secret", "Password", "fcnt:passwordDefinition")))))
                .put("actions", new JSONArray().put(new JSONObject().put("nodeType", "fcnt:sendEmailToSubmitterAction")
                        .put("definitionOptions", new JSONArray().put("actionname").put("submitterEmailInput"))
                        .put("actionname", "sendEmailToSubmitter").put("submitterEmailInput", "email")));
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("othersite"),
                form.toString(), 200).body()).getString("jcrId");
        // The message shows {{secret}}, the password field's macro, so the mail body reveals
        // whether the value is masked.
        send("POST", "/cms/render/default/en/sites/othersite.import.do", "<signup"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:fcmix='http://www.selveno.org/forms/mix/1.0'"
                + " jcr:primaryType='fcnt:formDisplay' xmlns:fcnt='http://www.selveno.org/forms/nt/1.0'"
                + " jcr:mixinTypes='fcmix:sendEmailToSubmitter' referenceForm='" + id + "'"
                + " emailFrom='forms@127.0.0.1' emailSubject='Welcome' emailMessage='Your password: {{secret}}'/>", 200);
        send("POST", "/cms/render/default/en/sites/othersite/signup.publish.do", "", 200);
        String display = JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/othersite/signup").getIdentifier());
        publish(id);
        String token = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body())
                .getString("token");
        // Purging first makes index 0 the mail from this submission; purging after reading leaves
        // an empty inbox for the tests that follow.
        smtp.purgeEmailFromAllMailboxes();
        send("POST", API + "/live/" + id + "/en", new JSONObject().put("email", "eve@127.0.0.1").put("secret", "hunter2")
                .put("captchaResponse", "").put("formDisplayId", display).put("token", token).toString(), 200);
        assertTrue(smtp.waitForIncomingEmail(5000, 1));
        String body = com.icegreen.greenmail.util.GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
        smtp.purgeEmailFromAllMailboxes();
        // Ten asterisks replace the value, and the plain value must appear nowhere in the body.
        assertTrue(body.contains("Your password: **********") && !body.contains("hunter2"), body);
    }

    @Test
    void refusesAGuestsSubmissionWhoseCaptchaTheServiceDoesNotVerify() throws Exception {
        String site = siteId("othersite");
        // displayCaptcha makes the live form require a captcha answer.
        JSONObject form = new JSONObject().put("formName", "Guestbook").put("buildingLang", "en").put("displayCaptcha", true)
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition")))));
        String id = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + site, form.toString(), 200).body())
                .getString("jcrId");
        // The backend key equals the secret given to the stub in host().
        send("POST", API + "/settings/captchaapi/" + site + "/en", new JSONObject().put("frontend", "site-key")
                .put("backend", "captcha-secret").toString(), 200);
        String display = display("othersite", "guestbook", id);
        publish(id);
        // The guest client has its own cookie store and sends no Authorization, so both
        // submissions come from an anonymous user.
        HttpClient guest = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        int[] statuses = new int[2];
        String[] answers = {"", "not a robot"};
        // Each pass fetches a new token because a token is accepted only once. Pass 0 sends an
        // empty captcha answer and pass 1 sends a non-empty one.
        for (int i = 0; i < 2; i++) {
            String token = new JSONObject(guest.send(HttpRequest.newBuilder(URI.create(base + API + "/live/" + id + "/"
                    + display + "/en")).build(), HttpResponse.BodyHandlers.ofString()).body()).getString("token");
            statuses[i] = guest.send(HttpRequest.newBuilder(URI.create(base + API + "/live/" + id + "/en"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(new JSONObject()
                            .put("name", "Guest").put("captchaResponse", answers[i]).put("formDisplayId", display)
                            .put("token", token).toString())).build(), HttpResponse.BodyHandlers.ofString()).statusCode();
        }
        // The captcha settings are removed before the assertion, so a status mismatch still leaves
        // the site without them.
        send("DELETE", API + "/settings/captchaapi/" + site + "/en", "", 200);
        // without a response the service refuses the captcha (406); with one it verifies it
        assertEquals("406 200", statuses[0] + " " + statuses[1]);
    }

    /** Imports a form display of the form in the site and publishes it; answers its identifier. */
    static String display(String site, String name, String formId) throws Exception {
        // The name is both the element name and the node path. For example, othersite and
        // guestbook give /sites/othersite/guestbook, whose identifier is returned.
        send("POST", "/cms/render/default/en/sites/" + site + ".import.do", "<" + name
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:fcmix='http://www.selveno.org/forms/mix/1.0'"
                + " jcr:primaryType='fcnt:formDisplay' xmlns:fcnt='http://www.selveno.org/forms/nt/1.0'"
                + " jcr:mixinTypes='fcmix:sendEmailToSubmitter' referenceForm='" + formId + "'"
                + " emailFrom='forms@127.0.0.1' emailSubject='Thanks' emailMessage='We got: {{message}}'"
                + " submissionMessage='Received'/>", 200);
        send("POST", "/cms/render/default/en/sites/" + site + "/" + name + ".publish.do", "", 200);
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNode("/sites/" + site + "/" + name).getIdentifier());
    }

    @Test
    void refusesToDeleteAPublishedFormAndKeepsNamesUnique() throws Exception {
        // Poll's stored node name is poll, the expectedFormName returned by the check.
        String id = create("formsite", "Poll").getString("jcrId");
        JSONObject check = new JSONObject().put("formName", "Poll").put("siteIdentifier", siteId("formsite"));
        JSONObject answer = new JSONObject(send("POST", API + "/builder/checkformnameavailability/en", check.toString(),
                200).body());
        assertEquals(false, answer.getBoolean("available"));
        assertEquals("poll", answer.getString("expectedFormName"));
        // The same name checked with the form's own identifier counts as available, so a form
        // never conflicts with itself.
        answer = new JSONObject(send("POST", API + "/builder/checkformnameavailability/en",
                check.put("formIdentifier", id).toString(), 200).body());
        assertEquals(true, answer.getBoolean("available"));

        publish(id);
        // A published form is refused with 403; after unpublish the same DELETE answers 200.
        send("DELETE", API + "/builder/delete/" + id + "/en/", "", 403);
        unpublish(id);
        send("DELETE", API + "/builder/delete/" + id + "/en/", "", 200);
    }

    /** Unpublishes the form (a background job) and waits until the edit workspace's form no longer says it is published. */
    static void unpublish(String id) throws Exception {
        send("PUT", API + "/builder/unpublish/" + id + "/en/", "", 200);
        for (int i = 0; i < 100 && JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNodeByIdentifier(id).hasProperty("j:published")); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void listsTheSiteFormsAndClosesAFormWhoseSubmissionsAreUsedUp() throws Exception {
        // maxSubmissions 1 with numOfSubmissions 0 allows exactly one submission before
        // limitMessage is shown. Empty dates set no opening or closing time.
        JSONObject limit = new JSONObject().put("startDate", "").put("endDate", "").put("maxSubmissions", 1)
                .put("numOfSubmissions", 0).put("startDateMessage", "").put("endDateMessage", "")
                .put("limitMessage", "This form is closed").put("userSubmittedMessage", "").put("rememberUser", false)
                .put("timeZone", "CET");
        String id = create("othersite", "Raffle", limit).getString("jcrId");
        // The list request uses DataTables-style paging, and draw 3 must come back unchanged.
        JSONObject list = new JSONObject(send("POST", API + "/builder/formslist/" + siteId("othersite") + "/en",
                new JSONObject().put("draw", 3).put("start", 0).put("length", 10).put("order", new JSONArray()
                        .put(new JSONObject().put("column", 2).put("dir", "asc")))
                        .put("search", new JSONObject().put("value", "")).toString(), 200).body());
        assertEquals(3, list.getInt("draw"));
        assertTrue(list.getJSONArray("data").toString().contains(id), list.toString());
        // The freshly created form is listed but has never been published, so its entry must say
        // published false.
        for (Object listed : list.getJSONArray("data")) {
            // never published: not in live
            assertTrue(!((JSONObject) listed).getString("jcrId").equals(id) || !((JSONObject) listed).getBoolean("published"));
        }

        String display = display("othersite", "raffle", id);
        publish(id);
        JSONObject live = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body());
        JSONObject items = new JSONObject().put("name", "Bo").put("email", "").put("message", "me")
                .put("captchaResponse", "").put("formDisplayId", display).put("token", live.getString("token"));
        send("POST", API + "/live/" + id + "/en", items.toString(), 200);
        // The second request for the live form is refused with 403, and the body carries
        // limitMessage.
        JSONObject closed = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 403).body());
        assertEquals("This form is closed", closed.getString("message"));

        // published again: the count of submissions, written in live, stays
        publishAgain(id);
        // Publishing again does not reset the submission count stored in live, so the form stays
        // closed.
        send("GET", API + "/live/" + id + "/" + display + "/en", "", 403);
        // the count written in live is no change to publish; a label changed in the builder is published once
        assertFalse(needPublication(id));
        // Changing one input's label in the builder and saving it makes the form need publication
        // again.
        JSONObject form = new JSONObject(send("GET", API + "/builder/form/" + id + "/en", "", 200).body());
        form.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").getJSONObject(0).put("label", "Your name");
        send("PUT", API + "/builder/form/" + id + "/en", form.toString(), 200);
        assertTrue(needPublication(id));
        publishAgain(id);
        assertFalse(needPublication(id));
        // After two publications the name input in live has exactly one label child node, so
        // republishing does not duplicate labels.
        assertEquals(1L, (long) JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNodeByIdentifier(id).getNode("step/name").getNodes("label*").getSize()));
    }

    /** Publishes the published form again and waits until live has the new publication. */
    static void publishAgain(String id) throws Exception {
        // Requires the form to be in live already, since j:lastPublished is read there. The loop
        // waits, at most 100 times at 100 ms, until that value differs from the one read before
        // the PUT.
        String published = lastPublished(id);
        send("PUT", API + "/builder/publishform/" + id + "/en", "", 200);
        for (int i = 0; i < 100 && lastPublished(id).equals(published); i++) {
            Thread.sleep(100);
        }
    }

    static boolean needPublication(String id) throws Exception {
        return new JSONObject(send("POST", API + "/builder/formNeedPublication/" + id + "/en", "", 200).body())
                .getBoolean("needPublication");
    }

    static String lastPublished(String id) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNodeByIdentifier(id).getProperty("j:lastPublished").getString());
    }

    @Test
    void remembersWhoSubmittedUntilTheDisplayIsUnpublished() throws Exception {
        // rememberUser true makes the form refuse a user who has already submitted, answering with
        // userSubmittedMessage.
        JSONObject once = new JSONObject().put("startDate", "").put("endDate", "").put("startDateMessage", "")
                .put("endDateMessage", "").put("limitMessage", "").put("userSubmittedMessage", "Already answered")
                .put("rememberUser", true).put("timeZone", "CET");
        String id = create("othersite", "Vote", once).getString("jcrId");
        String display = display("othersite", "vote", id);
        publish(id);
        JSONObject live = new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "", 200).body());
        // The submission goes through send and is made as root, the user whose rememberedForms is
        // checked below.
        send("POST", API + "/live/" + id + "/en", new JSONObject().put("name", "Root").put("email", "")
                .put("message", "yes").put("captchaResponse", "").put("formDisplayId", display)
                .put("token", live.getString("token")).toString(), 200);
        assertEquals("Already answered", new JSONObject(send("GET", API + "/live/" + id + "/" + display + "/en", "",
                403).body()).getString("message"));

        // A text put before the published display and published there leaves the user refused.
        send("POST", "/cms/render/default/en/sites/othersite.import.do", "<votenote jcr:primaryType='jnt:bigText'"
                + " xmlns:jcr='http://www.jcp.org/jcr/1.0' text='Vote below'/>", 200);
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            session.getNode("/sites/othersite").orderBefore("votenote", "vote");
            session.save();
            return null;
        });
        send("POST", "/cms/render/default/en/sites/othersite/votenote.publish.do", "", 200);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            assertEquals(403, status(id, display));
        }

        // Unpublishing the display starts the clean-up. The loop waits for the form id to leave
        // root's rememberedForms in live, the property that RemoveRememberedFormJob rewrites.
        send("POST", "/cms/render/default/en/sites/othersite/vote.unpublish.do", "", 200);
        for (int i = 0; i < 100 && JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNode("/users/root").getPropertyAsString("rememberedForms").contains(id)); i++) {
            Thread.sleep(100);
        }
        // Once the display is published again, root is no longer remembered and gets 200.
        send("POST", "/cms/render/default/en/sites/othersite/vote.publish.do", "", 200);
        assertEquals(200, status(id, display));
    }

    /** The status of the live form's answer to root. */
    static int status(String id, String display) throws Exception {
        // Unlike send, this returns the status without asserting it, so callers can compare it
        // repeatedly.
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + API + "/live/" + id + "/" + display + "/en"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("root:"
                        + SelvenoHost.shared().getSetting("root.password")).getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void answersTheBuildersListsRolesWorkflowAndSiteSettings() throws Exception {
        String site = siteId("formsite");
        String id = create("formsite", "Quiz").getString("jcrId");
        // A form that has never been published always needs publication.
        assertEquals(true, new JSONObject(send("POST", API + "/builder/formNeedPublication/" + id + "/en", "", 200)
                .body()).getBoolean("needPublication"));
        // Marking for deletion and undeleting toggle the jmix:markedForDeletion mixin, which
        // marked reads from the repository.
        send("PUT", API + "/builder/markfordeletion/" + id + "/en/", "", 200);
        assertEquals(true, marked(id));
        send("PUT", API + "/builder/undelete/" + id + "/en/", "", 200);
        assertEquals(false, marked(id));
        // The copy is named Quiz2 by the last path segment and keeps the three inputs.
        JSONObject copy = new JSONObject(send("POST", API + "/builder/copyform/" + id + "/en/Quiz2", "", 200).body());
        assertEquals(3, copy.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length(), copy.toString());
        assertTrue(send("GET", API + "/builder/definitionslist/inputs/" + site + "/en", "", 200).body()
                .contains("fcnt:inputTextDefinition"));
        // no module installed on the site depends on the forms module here
        assertEquals("[]", send("GET", API + "/builder/modules/" + site, "", 200).body());
        assertTrue(send("POST", API + "/builder/users-groups", new JSONObject().put("siteId", site).put("language", "en")
                .put("q", "root").put("type", "users").put("limit", 5).toString(), 200).body().contains("root"));

        // the editor roles of a principal on the form, granted then revoked
        String bob = new JSONObject().put("principals", new JSONArray().put("u:bob")).toString();
        // The same principals body is used to grant and to revoke.
        send("POST", API + "/builder/permissions/edit/" + id + "/en", bob, 200);
        assertTrue(roles(id).contains("single-form-accessor"), roles(id));
        send("DELETE", API + "/builder/permissions/edit/" + id + "/en", bob, 200);
        assertEquals("", roles(id));

        // the publication workflow publishes the form when it ends
        send("PUT", API + "/builder/workflowonform/" + id + "/en", "", 200);
        for (int i = 0; i < 100 && !JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live",
                session -> hasNode(session, id)); i++) {
            Thread.sleep(100);
        }
        boolean published = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> hasNode(session, id));
        assertTrue(published);

        send("POST", API + "/settings/captchaapi/" + site + "/en", new JSONObject().put("frontend", "site-key")
                .put("backend", "secret").toString(), 200);
        // The GET returns the frontend key as apiKey, never the backend one.
        assertEquals("site-key", new JSONObject(send("GET", API + "/settings/captchaapi/" + site + "/en", "", 200).body())
                .getString("apiKey"));
        send("DELETE", API + "/settings/captchaapi/" + site + "/en", "", 200);
        // The prefill endpoints answer 202. After an empty settings object is posted, the timeout
        // read back is 3000.
        send("POST", API + "/settings/prefill/" + site + "/en", "{}", 202);
        assertEquals(3000, new JSONObject(send("GET", API + "/settings/prefill/" + site + "/en", "", 202).body())
                .getJSONObject("success").getInt("timeout"));
        send("POST", API + "/settings/flush", "", 202);
    }

    static Boolean marked(String id) throws Exception {
        // Read through a system session, the workspace the builder writes to.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.getNodeByIdentifier(id).isNodeType("jmix:markedForDeletion"));
    }

    /** The roles that the form's access control entries give u:bob. */
    static String roles(String id) throws Exception {
        // The role names of every u:bob entry under j:acl are joined with no separator. A form
        // without j:acl, or without u:bob entries, gives the empty string.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            StringBuilder roles = new StringBuilder();
            javax.jcr.Node form = session.getNodeByIdentifier(id);
            if (form.hasNode("j:acl")) {
                for (javax.jcr.NodeIterator aces = form.getNode("j:acl").getNodes(); aces.hasNext(); ) {
                    javax.jcr.Node ace = aces.nextNode();
                    if ("u:bob".equals(ace.getProperty("j:principal").getString()) && ace.hasProperty("j:roles")) {
                        for (javax.jcr.Value role : ace.getProperty("j:roles").getValues()) {
                            roles.append(role.getString());
                        }
                    }
                }
            }
            return roles.toString();
        });
    }

    @Test
    void previewsAFormAndAnswersItsSkeletonTheUserAndUploads() throws Exception {
        String id = create("formsite", "Profile").getString("jcrId");
        // The nodisplay path segment previews the form without a form display and before any
        // publication.
        JSONObject preview = new JSONObject(send("GET", API + "/live/preview/" + id + "/nodisplay/en", "", 200).body());
        assertEquals(3, preview.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        publish(id);
        String skeleton = send("GET", API + "/live/skeleton/" + id + "/en", "", 200).body();
        assertTrue(skeleton.contains("\"label\":\"Email\""), skeleton);
        JSONObject user = new JSONObject(send("GET", API + "/live/userinfo/en", "", 200).body());
        assertEquals("root", user.getString("name"), user.toString());
        // The path carries form id, field name, file name and type, text_plain coming back as
        // text/plain. The test reads tempFileName straight from disk, so host and test share a
        // file system.
        JSONObject file = new JSONObject(send("POST", API + "/live/fileupload/" + id + "/cv/cv.txt/text_plain", "my cv",
                200).body()).getJSONObject("data");
        assertEquals("text/plain", file.getString("type"));
        assertEquals("my cv", java.nio.file.Files.readString(java.nio.file.Path.of(file.getString("tempFileName"))));
    }

    @Test
    void exportsAFormAndImportsItIntoAnotherSite() throws Exception {
        String id = create("formsite", "Survey").getString("jcrId");
        // The export is read as bytes and must be a zip with at least one entry.
        byte[] zip = send("POST", API + "/builder/exportforms/en", HttpRequest.BodyPublishers.ofString(
                new JSONObject().put("formIdentifiers", new JSONArray().put(id)).toString()), 200,
                HttpResponse.BodyHandlers.ofByteArray()).body();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertTrue(entries.getNextEntry() != null);
        }
        // duplicateform copies the form into another site under the new name given in the body.
        JSONObject copy = new JSONObject(send("POST", API + "/builder/duplicateform/" + id + "/en", new JSONObject()
                .put("siteIdentifier", siteId("othersite")).put("formName", "Survey copy").toString(), 200).body());
        assertEquals(3, copy.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        // The raw zip bytes are posted as octet-stream because the path contains /importforms/.
        send("POST", API + "/builder/importforms/" + siteId("othersite") + "/en",
                HttpRequest.BodyPublishers.ofByteArray(zip), 200, HttpResponse.BodyHandlers.ofString());
        // The import lands under the lower-cased name survey in othersite's forms folder,
        // including its actions node.
        boolean imported = JCRTemplate.getInstance().doExecuteWithSystemSession(session ->
                session.nodeExists("/sites/othersite/formFactory/forms/survey/actions"));
        assertTrue(imported);
    }

    @Test
    void createsSavesAndLoadsAForm() throws Exception {
        JSONObject form = new JSONObject().put("formName", "Contact").put("buildingLang", "en")
                .put("steps", new JSONArray().put(new JSONObject().put("label", "Step 1").put("inputs", new JSONArray()
                        .put(field("name", "Name", "fcnt:inputTextDefinition"))
                        .put(field("email", "Email", "fcnt:emailDefinition")))));
        JSONObject created = new JSONObject(send("POST", API + "/builder/form/en/targetsite/" + siteId("formsite"),
                form.toString(), 200).body());
        assertEquals(2, created.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        // The third field is appended only to the local JSON; the PUT then saves the whole form in
        // one request.
        created.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").put(field("message", "Message",
                "fcnt:textareaDefinition"));
        String id = created.getString("jcrId");
        JSONObject saved = new JSONObject(send("PUT", API + "/builder/form/" + id + "/en", created.toString(), 200).body());
        assertEquals(3, saved.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs").length());
        // Loading again shows the appended field at index 2, so the order of the inputs is kept.
        JSONObject loaded = new JSONObject(send("GET", API + "/builder/form/" + id + "/en", "", 200).body());
        assertEquals("Message", loaded.getJSONArray("steps").getJSONObject(0).getJSONArray("inputs")
                .getJSONObject(2).getString("label"));
    }
}
