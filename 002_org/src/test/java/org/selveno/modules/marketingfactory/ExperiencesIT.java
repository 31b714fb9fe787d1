package org.selveno.modules.marketingfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.marketingfactory.ContextServerIT.base;
import static org.selveno.modules.marketingfactory.ContextServerIT.configure;
import static org.selveno.modules.marketingfactory.ContextServerIT.post;
import static org.selveno.modules.marketingfactory.ContextServerIT.send;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.stubs.unomi1.ContextServer;

/** The personalized and A/B tested experiences of a site, as visitors of its live pages get them. */
class ExperiencesIT {

    private static ContextServer contextServer;

    @BeforeAll
    static void start() throws Exception {
        ContextServerIT.host = SelvenoHost.shared();
        ContextServerIT.auth = "Basic " + java.util.Base64.getEncoder().encodeToString(("root:"
                + ContextServerIT.host.getSetting("root.password")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        contextServer = new ContextServer(0, "karaf", "karaf");
        contextServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        contextServer.stop();
        Files.deleteIfExists(Path.of(SelvenoHost.shared().getSetting("config.dir"),
                "org.selveno.modules.marketingfactory.settings-mfperso.cfg"));
        Files.deleteIfExists(Path.of(SelvenoHost.shared().getSetting("config.dir"),
                "org.selveno.modules.marketingfactory.settings-mfab.cfg"));
    }

    /** A profile on the context server that a rule marks as a fan; answers its id. */
    private static String fan() throws Exception {
        String rule = "{\"metadata\":{\"id\":\"fans\"},\"condition\":{\"type\":\"eventTypeCondition\",\"parameterValues\":"
                + "{\"eventTypeId\":\"cheer\"}},\"actions\":[{\"type\":\"setPropertyAction\",\"parameterValues\":"
                + "{\"setPropertyName\":\"properties.fan\",\"setPropertyValue\":\"yes\"}}]}";
        send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/cxs/rules")).header("Authorization",
                "Basic a2FyYWY6a2FyYWY=").POST(HttpRequest.BodyPublishers.ofString(rule)));
        HttpResponse<String> cheer = send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/context.json"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"events\":[{\"eventType\":\"cheer\"}]}")));
        return new org.json.JSONObject(cheer.body()).getString("profileId");
    }

    @Test
    void aPersonalizedPageAnswersTheVariantOfTheVisitor() throws Exception {
        configure("mfperso", contextServer.getUrl());
        String filter = "{\"type\":\"profilePropertyCondition\",\"parameterValues\":{\"propertyName\":\"properties.fan\","
                + "\"comparisonOperator\":\"equals\",\"propertyValue\":\"yes\"}}";
        String xml = "<offers xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " xmlns:wem='http://www.selveno.org/jcr/wem/1.0' jcr:primaryType='jnt:page'"
                + " jcr:mixinTypes='wemmix:personalizedPage wemmix:editItem' xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0'"
                + " wem:active='true' wem:position='1'><for-fans jcr:primaryType='wemnt:pageVariant'"
                + " xmlns:wemnt='http://www.selveno.org/jcr/wem/nt/1.0' jcr:mixinTypes='wemmix:editItem' wem:position='0'"
                + " j:templateName='fans' wem:jsonFilter='" + filter.replace("\"", "&quot;") + "'/></offers>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + "/mfperso/home.import.do"))
                .header("Authorization", ContextServerIT.auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(xml))).statusCode());
        assertEquals(200, post(base() + "/mfperso.publish.do", "").statusCode());
        String page = base().replace("/default/", "/live/") + "/mfperso/home/offers.html";

        // A fan gets the variant for fans (its template closes the page's template chain)
        String forFans = send(HttpRequest.newBuilder(URI.create(page)).header("Cookie", "context-profile-id=" + fan())).body();
        assertTrue(forFans.contains("<dt>cachedTemplate</dt><dd>fans &gt; for-fans</dd>"), forFans);
        // Any other visitor gets the page itself, the next matching variant
        String others = send(HttpRequest.newBuilder(URI.create(page))).body();
        assertTrue(!others.contains("cachedTemplate") && others.contains("<dt>pageVariantId</dt>"), others);
    }

    @Test
    void aContentTemplateTestSplitsTheVisitorsAndKeepsEachOnOne() throws Exception {
        configure("mfab", contextServer.getUrl());
        String config = "{\"variants\":[{\"templateName\":\"full\",\"allocation\":50},"
                + "{\"templateName\":\"compact\",\"allocation\":50}]}";
        String xml = "<marketing-factory xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:wem='http://www.selveno.org/jcr/wem/1.0'"
                + " xmlns:wemnt='http://www.selveno.org/jcr/wem/nt/1.0' jcr:primaryType='wemnt:marketingFactory'>"
                + "<optimization-test-config jcr:primaryType='wemnt:optimizationTestConfig'><lists-test"
                + " jcr:primaryType='wemnt:optimizationContentTemplate' wem:active='true' wem:applyOnNodeType='jnt:contentList'"
                + " wem:goalId='subscribe' wem:config='" + config.replace("\"", "&quot;") + "'/></optimization-test-config>"
                + "</marketing-factory>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + "/mfab.import.do")).header("Authorization",
                ContextServerIT.auth).header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml))).statusCode());
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + "/mfab/home.import.do")).header("Authorization",
                ContextServerIT.auth).header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(
                "<news xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:contentList'/>"))).statusCode());
        assertEquals(200, post(base() + "/mfab.publish.do", "").statusCode());
        String news = base().replace("/default/", "/live/") + "/mfab/home/news.html";

        java.util.Set<String> templates = new java.util.HashSet<>();
        for (int visitor = 0; visitor < 20; visitor++) {
            HttpResponse<String> first = send(HttpRequest.newBuilder(URI.create(news)));
            String template = first.body().replaceAll("(?s).*<dt>contentTemplateName</dt><dd>([^<]*)</dd>.*", "$1");
            assertTrue(template.equals("full") || template.equals("compact"), first.body());
            String session = first.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            String again = send(HttpRequest.newBuilder(URI.create(news)).header("Cookie", session)).body();
            assertTrue(again.contains("<dt>contentTemplateName</dt><dd>" + template + "</dd>"), again);
            templates.add(template);
        }
        assertEquals(2, templates.size());
        // Each visitor was told to the context server once, with the test's goal
        String counts = send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/cxs/query/event/target.properties.goalId"))
                .header("Authorization", "Basic a2FyYWY6a2FyYWY=").POST(HttpRequest.BodyPublishers.ofString("{}"))).body();
        assertEquals(20, new org.json.JSONObject(counts).getInt("subscribe"));
    }

    @Test
    void theDashboardListsTheExperiencesAndRemovingOneKeepsItsDefaultVariant() throws Exception {
        String xml = "<mfdash xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " xmlns:wem='http://www.selveno.org/jcr/wem/1.0' xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0'"
                + " xmlns:wemnt='http://www.selveno.org/jcr/wem/nt/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en'>"
                + "<home jcr:primaryType='jnt:page'><main jcr:primaryType='jnt:contentList'>"
                + "<promo jcr:primaryType='wemnt:personalizedContent' wem:active='true' wem:personalizationStrategy='matching-first'>"
                + "<everyone jcr:primaryType='jnt:contentList' jcr:mixinTypes='wemmix:editItem'/>"
                + "<fans jcr:primaryType='jnt:contentList' jcr:mixinTypes='wemmix:editItem'/></promo>"
                + "<banner jcr:primaryType='wemnt:optimizationTest' wem:active='true' wem:testEndStrategy='winner' wem:goalId='subscribe'>"
                + "<a jcr:primaryType='jnt:contentList' jcr:mixinTypes='wemmix:editItem'/></banner></main>"
                + "<offers jcr:primaryType='jnt:page' jcr:mixinTypes='wemmix:personalizedPage' wem:active='false'"
                + " wem:personalizationStrategy='matching-first'/></home></mfdash>";
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(base() + ".import.do")).header("Authorization",
                ContextServerIT.auth).header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(xml))).statusCode());
        String promo = org.selveno.services.content.JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session -> {
            org.selveno.services.content.JCRNodeWrapper node = session.getNode("/sites/mfdash/home/main/promo");
            node.setProperty("wem:fallbackVariant", node.getNode("everyone"));
            session.save();
            return node.getIdentifier();
        });

        String paging = "?orderBy=personalizationName&orderDirection=asc&limit=10&offset=0"
                + "&orderByPages=personalizationName&orderDirectionPages=asc&limitPages=10&offsetPages=0";
        org.json.JSONObject dashboard = new org.json.JSONObject(post(base() + "/mfdash.personalizationDashboard.do" + paging, "").body());
        org.json.JSONObject content = dashboard.getJSONArray("personalizedContents").getJSONObject(0);
        assertEquals("promo", content.getString("name"));
        assertEquals("everyone", content.getString("fallbackVariant"));
        assertEquals(2, content.getJSONArray("variants").length());
        assertEquals("offers", dashboard.getJSONArray("personalizedPages").getJSONObject(0).getString("name"));
        org.json.JSONObject tests = new org.json.JSONObject(post(base() + "/mfdash.optimizationDashboard.do" + paging, "").body());
        assertEquals("banner", tests.getJSONArray("optimizedContents").getJSONObject(0).getString("name"), tests.toString());

        assertEquals(200, post(base() + "/mfdash.removeExperience.do?id=" + promo, "").statusCode());
        boolean kept = org.selveno.services.content.JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default",
                session -> session.nodeExists("/sites/mfdash/home/main/everyone") && !session.nodeExists("/sites/mfdash/home/main/promo"));
        assertTrue(kept);
    }
}
