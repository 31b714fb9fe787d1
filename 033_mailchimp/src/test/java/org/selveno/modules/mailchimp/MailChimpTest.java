package org.selveno.modules.mailchimp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import com.ecwid.mailchimp.MailChimpClient;
import com.ecwid.mailchimp.MailChimpException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.mailchimp.api.MailChimpAPI;
import org.selveno.modules.mailchimp.api.Tools;
import org.selveno.modules.mailchimp.api.ping.PingResult;
import org.selveno.modules.mailchimp.api.campaigns.CampaignSendMethod;
import org.selveno.modules.mailchimp.api.campaigns.CampaignSheduleMethod;
import org.selveno.modules.mailchimp.api.campaigns.create.CampaignCreateMethod;
import org.selveno.modules.mailchimp.api.campaigns.list.CampaignListMethod;
import org.selveno.modules.mailchimp.api.campaigns.list.CampaignListResult;
import org.selveno.modules.mailchimp.api.templates.TemplateAddMethod;
import org.selveno.modules.mailchimp.api.templates.TemplateDelMethod;
import org.selveno.modules.mailchimp.api.templates.TemplateListMethod;
import org.selveno.modules.mailchimp.service.MailChimpService;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.mailchimp.MailChimpServer;

/** The MailChimp jobs as a user runs them on the host, against the MailChimp API stand-in. */
class MailChimpTest {

    private static final String KEY = "0123456789abcdef0123456789abcdef-us5";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static MailChimpServer mailChimp;
    private static String listId;
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        mailChimp = new MailChimpServer(0);
        mailChimp.addAccount(KEY, "acme");
        listId = mailChimp.addList(KEY, "Newsletter");
        System.setProperty(MailChimpAPI.API_URL_SETTING, "http://127.0.0.1:" + mailChimp.getPort());
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post("default/en/sites.import.do", Files.readString(Path.of("example/site.xml")),
                "text/xml").statusCode());
        assertEquals(200, post("default/en/sites/acme.publish.do", "", "text/plain").statusCode());
    }

    private static HttpResponse<String> post(String path, String body, String type) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", auth)
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the fields without credentials, as MailChimp calls its webhook; answers the JSON. */
    private static JSONObject form(String path, Map<String, String> fields) throws Exception {
        String body = fields.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    private static String property(String workspace, String path, String name) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session -> {
            if (!session.nodeExists(path)) {
                return null;
            }
            JCRNodeWrapper node = session.getNode(path);
            return node.hasProperty(name) ? node.getProperty(name).getString() : null;
        });
    }

    @Test
    void webhookKeepsOneSubscriptionPerSubscriber() throws Exception {
        String hook = "live/en/sites/acme/newsletter.mailChimpWebhook.do";
        JSONObject subscribed = form(hook, Map.of("type", "subscribe", "data[id]", "a1b2c3",
                "data[email]", "ann@example.com", "data[web_id]", "101"));
        assertEquals("ok", subscribed.getString("status"));
        assertEquals("The address is subscribed to the list.", subscribed.getString("msg"));
        assertEquals("ann@example.com", property("live", "/sites/acme/newsletter/a1b2c3", "email"));
        assertEquals("101", property("live", "/sites/acme/newsletter/a1b2c3", "webId"));

        form(hook, Map.of("type", "subscribe", "data[id]", "d4e5f6", "data[email]", "bob@example.com",
                "data[web_id]", "102"));
        JSONObject again = form(hook, Map.of("type", "subscribe", "data[id]", "d4e5f6",
                "data[email]", "bob@example.com", "data[web_id]", "102"));
        assertEquals("The address is already subscribed to the list.", again.getString("msg"));

        JSONObject unsubscribed = form(hook, Map.of("type", "unsubscribe", "data[id]", "a1b2c3"));
        assertEquals("ok", unsubscribed.getString("status"));
        assertNull(property("live", "/sites/acme/newsletter/a1b2c3", "email"));
        assertEquals("bob@example.com", property("live", "/sites/acme/newsletter/d4e5f6", "email"));
    }

    @Test
    void webhookRefusesWhatItCannotApply() throws Exception {
        String hook = "live/en/sites/acme/newsletter.mailChimpWebhook.do";
        JSONObject noEmail = form(hook, Map.of("type", "subscribe", "data[id]", "e7f8a9"));
        assertEquals("error", noEmail.getString("status"));
        assertEquals("INVALID_EMAIL", noEmail.getString("code"));
        assertNull(property("live", "/sites/acme/newsletter/e7f8a9", "email"));

        JSONObject noId = form(hook, Map.of("type", "subscribe", "data[email]", "eve@example.com"));
        assertEquals("MISSING_ID", noId.getString("code"));

        JSONObject unknown = form(hook, Map.of("type", "unsubscribe", "data[id]", "nobody"));
        assertEquals("err", unknown.getString("status"));
        assertEquals("The address could not be unsubscribed.", unknown.getString("msg"));
    }

    /** What the site settings screen does (its flow is absent): MailChimpService.validateKey on the site node. */
    private static PingResult validate(String key) throws Exception {
        MailChimpService service = (MailChimpService) SpringContextSingleton.getBean("jmcimMailChimpService");
        JCRSessionWrapper session = JCRTemplate.getInstance().getSessionFactory().login(null, "default", null);
        try {
            return service.validateKey(session.getNode("/sites/acme"), key);
        } finally {
            session.logout();
        }
    }

    @Test
    void validatingAKeyStoresItOnTheSite() throws Exception {
        String config = "/sites/acme/jmcimConfig";
        PingResult refused = validate("wrong-us5");
        assertFalse(refused.isOk());
        assertTrue(refused.msg.startsWith("Invalid MailChimp API key"), refused.msg);
        assertEquals("wrong-us5", property("default", config + "/secure", "apiKey"));
        assertEquals("false", property("default", config, "apiKeyValid"));
        assertNull(property("default", config, "accountUuid"));

        assertTrue(validate(KEY).isOk());
        assertEquals(KEY, property("default", config + "/secure", "apiKey"));
        assertEquals("true", property("default", config, "apiKeyValid"));
        String account = property("default", config, "accountUuid");
        assertNotNull(account);
        assertEquals(account, Tools.doMailChimpAction(KEY, "helper/account-details").getAsJsonObject()
                .get("user_id").getAsString());

        // The stored key validated again keeps the account.
        assertTrue(validate(null).isOk());
        assertEquals(account, property("default", config, "accountUuid"));
    }

    @Test
    void contentAddedBelowATemplatedPageFlagsItsCampaigns() throws Exception {
        String site = "<tpl xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:jmcim='http://www.selveno.org/mailchimp/1.0'"
                + " jcr:primaryType='jnt:virtualsite'><news jcr:primaryType='jnt:page' jcr:mixinTypes='jmcmix:hasTemplate'"
                + " xmlns:jmcmix='http://www.selveno.org/mailchimp/mix/1.0' jcr:uuid='5d0c0a47-8f1e-4c7b-9a3e-000000000001'>"
                + "<teasers jcr:primaryType='nt:unstructured'/></news>"
                + "<other jcr:primaryType='jnt:page' jcr:uuid='5d0c0a47-8f1e-4c7b-9a3e-000000000002'/>"
                + "<campaign jcr:primaryType='jmcim:Campaign' contentNode='5d0c0a47-8f1e-4c7b-9a3e-000000000001'/>"
                + "<unrelated jcr:primaryType='jmcim:Campaign' contentNode='5d0c0a47-8f1e-4c7b-9a3e-000000000002'/></tpl>";
        assertEquals(200, post("default/en/sites.import.do", site, "text/xml").statusCode());
        assertNull(property("default", "/sites/tpl/campaign", "needUpdate"));

        long before = System.currentTimeMillis();
        assertEquals(200, post("default/en/sites/tpl/news/teasers.import.do",
                "<spring xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='nt:unstructured'/>", "text/xml")
                .statusCode());
        for (int i = 0; i < 100 && property("default", "/sites/tpl/campaign", "needUpdate") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("true", property("default", "/sites/tpl/campaign", "needUpdate"));
        long scheduled = java.time.OffsetDateTime.parse(property("default", "/sites/tpl/campaign", "scheduled"))
                .toInstant().toEpochMilli();
        assertTrue(scheduled >= before + 60_000 && scheduled < System.currentTimeMillis() + 61_000);
        assertNull(property("default", "/sites/tpl/unrelated", "needUpdate"));
    }

    @Test
    void toolsCallsAMethodByName() throws Exception {
        assertEquals(listId, Tools.doMailChimpAction(KEY, "list").getAsJsonObject().getAsJsonArray("data")
                .get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("acme", Tools.doMailChimpAction(KEY, "GetAccountDetails").getAsJsonObject()
                .get("username").getAsString());
        assertThrows(IllegalArgumentException.class, () -> Tools.doMailChimpAction(KEY, "lists/subscribe"));
        MailChimpException refused = assertThrows(MailChimpException.class,
                () -> Tools.doMailChimpAction("unknown-us5", "list"));
        assertEquals(104, refused.code);
    }

    @Test
    void typedCallsRunACampaignAndTemplates() throws Exception {
        try (MailChimpClient client = new MailChimpClient(MailChimpAPI.connectionManager())) {
            CampaignCreateMethod create = new CampaignCreateMethod(KEY);
            create.type = "regular";
            create.options.list_id = listId;
            create.options.subject = "Spring news";
            create.options.from_email = "news@example.com";
            create.options.from_name = "Acme";
            create.content.html = "<p>Hello</p>";
            String cid = (String) client.execute(create).get("id");
            create.options.list_id = "unknown";
            assertEquals(200, assertThrows(MailChimpException.class, () -> client.execute(create)).code);

            CampaignSheduleMethod schedule = new CampaignSheduleMethod(KEY, cid);
            schedule.setScheduleTime("2030-01-01 10:00:00");
            assertTrue(client.execute(schedule).complete);
            assertTrue(client.execute(new CampaignSendMethod(KEY, cid)).complete);
            CampaignListResult listed = client.execute(new CampaignListMethod(KEY, cid));
            assertEquals(1, listed.total);
            assertEquals("sent", listed.data.get(0).status);
            MailChimpException resent = assertThrows(MailChimpException.class,
                    () -> client.execute(new CampaignSendMethod(KEY, cid)));
            assertEquals(313, resent.code);

            Integer template = client.execute(new TemplateAddMethod(KEY, "Monthly", "<p mc:edit='body'/>")).template_id;
            assertEquals(1, client.execute(new TemplateListMethod(KEY, false)).user.size());
            assertTrue(client.execute(new TemplateDelMethod(KEY, template)).complete);
            assertEquals(0, client.execute(new TemplateListMethod(KEY, false)).user.size());
            assertEquals(1, client.execute(new TemplateListMethod(KEY, true)).user.size());
        }
    }
}
