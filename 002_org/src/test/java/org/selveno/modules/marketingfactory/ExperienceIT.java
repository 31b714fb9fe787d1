/*
 * Exercises the site's personalization and A/B testing end to end over HTTP. site() imports a
 * small site, points it at a local context server through a per-site settings file, waits for the
 * settings to come online and publishes everything. Each test then drives the editors' .do actions
 * with post(), reads the live pages with visit(), and checks JCR nodes through system sessions in
 * the default and live workspaces. The tests run in @Order sequence and share state: the site, the
 * A/B test TEST with its banners, the profile mfexp-alice created by order 3 and the goal
 * mfexp-goal. Later tests therefore depend on earlier ones; order 5 expects the winner from order
 * 4, and order 6 deletes TEST. Background publication and the hits job are awaited by polling
 * every 200 ms.
 */
package org.selveno.modules.marketingfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.selveno.host.SelvenoHost;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRTemplate;
import org.selveno.stubs.unomi1.ContextServer;

/**
 * Personalized pages and A/B tests of a site on the context server, set up with the editors' actions and visited
 * live as browsers visit them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExperienceIT {

    /**
     * Fixed identifiers given as jcr:uuid at import, so tests can find nodes by identifier and
     * compare them with variant ids. PAGE is the home page, TEST the A/B test in news/area,
     * BANNER_A and BANNER_B its two variants, PROMO the banner in news/box, and ALICE_PROMO the
     * banner imported into the personalization container in order 7.
     */
    private static final String PAGE = "22222222-0000-4000-8000-000000000001";
    private static final String TEST = "22222222-0000-4000-8000-000000000002";
    private static final String BANNER_A = "22222222-0000-4000-8000-00000000000a";
    private static final String BANNER_B = "22222222-0000-4000-8000-00000000000b";
    private static final String PROMO = "22222222-0000-4000-8000-00000000000c";
    private static final String ALICE_PROMO = "22222222-0000-4000-8000-00000000000d";
    /**
     * Built without a cookie handler, so each request through it reaches the server as a new
     * visitor unless a Cookie header is passed by hand. The draw loops use this to sample many
     * visitors.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static SelvenoHost host;
    /**
     * Set in site() to the render servlet base ending in /cms/render/; callers append a workspace,
     * language and node path, such as "default/en/sites/mfexp.publish.do".
     */
    private static String root;
    /**
     * HTTP Basic value for the user root, with the password read from the host setting
     * root.password. post, graphql and preview send it; visit does not.
     */
    private static String auth;
    private static ContextServer contextServer;

    /**
     * Steps must run in this order. The context server starts first because its URL goes into the
     * settings file, the site must exist before its settings are written, and publication waits
     * until the settings report ONLINE.
     */
    @BeforeAll
    static void site() throws Exception {
        host = SelvenoHost.shared();
        root = "http://127.0.0.1:" + host.getPort() + "/cms/render/";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // Started once for the whole class and stopped in stop(); every test talks to this
        // instance.
        contextServer = new ContextServer(0, "karaf", "karaf");
        contextServer.start();
        // Template for a variant node: %s completes the node name (A, B or Promo) and then takes
        // the uuid. The mix:referenceable mixin lets the fixed jcr:uuid be kept.
        String banner = "<banner%s jcr:primaryType='nt:unstructured' jcr:mixinTypes='wemmix:editItem mix:referenceable'"
                + " jcr:uuid='%s'/>";
        // Site mfexp, English only. home is page PAGE. news holds area with the A/B test TEST
        // (banners A and B), the bigText intro, and box with bannerPromo. weekly uses template
        // weekly and holds inner, which also uses weekly.
        String xml = "<mfexp xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0' jcr:primaryType='jnt:virtualsite' j:languages='en' j:installedModules='002_org'>"
                + "<home jcr:primaryType='jnt:page' j:templateName='home' jcr:uuid='" + PAGE + "'/><news jcr:primaryType='jnt:page'>"
                + "<area jcr:primaryType='jnt:contentList'><abtest jcr:primaryType='wemnt:optimizationTest' jcr:uuid='" + TEST + "'>"
                + String.format(banner, "A", BANNER_A) + String.format(banner, "B", BANNER_B)
                + "</abtest></area><intro jcr:primaryType='jnt:bigText'/><box jcr:primaryType='jnt:contentList'>"
                + String.format(banner, "Promo", PROMO) + "</box></news><weekly jcr:primaryType='jnt:page' j:templateName='weekly'>"
                + "<inner jcr:primaryType='jnt:page' j:templateName='weekly'/></weekly></mfexp>";
        // Imported in the default workspace through the server-level sites.import.do; a non-200
        // status stops the class here.
        assertEquals(200, post("default/en/sites.import.do", xml, "text/xml").statusCode());
        // The settings file name carries the site key mfexp; its body gives the site key, the
        // context server's URL and the credentials the module should use.
        Path etc = Path.of(host.getSetting("config.dir"));
        Files.createDirectories(etc);
        Files.writeString(etc.resolve("org.selveno.modules.marketingfactory.settings-mfexp.cfg"), "mf.siteKey=mfexp\n"
                + "mf.unomiURL=" + contextServer.getUrl() + "\nmf.unomiUsername=karaf\nmf.unomiPassword=karaf\n");
        // Polls wemSettings up to 100 times, 200 ms apart, so at most about 20 s, until the body
        // contains "ONLINE" in quotes. If that never happens, the loop simply ends and publication
        // runs anyway.
        for (int i = 0; i < 100 && !post("default/en/sites/mfexp.wemSettings.do", "", "text/plain").body().contains("\"ONLINE\""); i++) {
            Thread.sleep(200);
        }
        // Publishes the whole site, so the live workspace holds the pages the tests visit.
        assertEquals(200, post("default/en/sites/mfexp.publish.do", "", "text/plain").statusCode());
    }

    /**
     * Stops the context server and deletes the settings file written in site(); deleteIfExists
     * makes the deletion a no-op when the file is already gone.
     */
    @AfterAll
    static void stop() throws Exception {
        contextServer.stop();
        Files.deleteIfExists(Path.of(host.getSetting("config.dir"), "org.selveno.modules.marketingfactory.settings-mfexp.cfg"));
    }

    /**
     * Every editor action goes through here with root's credentials. The response is returned
     * unchecked, so each caller asserts the status or body it expects.
     */
    private static HttpResponse<String> post(String path, String body, String type) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(root + path)).header("Authorization", auth)
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> graphql(String query) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(root.replace("/cms/render/", "/modules/graphql")))
                .header("Authorization", auth).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
                        .ofString(new JSONObject().put("query", query).toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A live page of the site as a browser sees it, with the cookies given and those the client keeps. */
    private static String visit(HttpClient client, String path, String... cookie) throws Exception {
        // path is relative to the site, e.g. "/home.html" gives root +
        // "live/en/sites/mfexp/home.html". No Authorization header is sent, so the page is seen as
        // by an anonymous browser.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(root + "live/en/sites/mfexp" + path));
        // Only the first cookie argument is used; any further ones are ignored. The
        // context-profile-id cookie is how tests pick the profile the server sees.
        if (cookie.length > 0) {
            request.header("Cookie", cookie[0]);
        }
        HttpResponse<String> page = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // A failed status fails the test and shows the page body as the message.
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    /**
     * Returns capture group 1 of the first match, so the pattern must have a group. If nothing
     * matches, the test fails with the whole text as the message.
     */
    private static String first(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    /**
     * Returns the node's identifier, or null when no node is at the path in that workspace.
     * Polling loops use the null to wait for publication, and asserts use it to check removals.
     */
    private static String identifier(String workspace, String path) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session ->
                session.nodeExists(path) ? session.getNode(path).getIdentifier() : null);
    }

    /**
     * Order 3. It creates mfexp-alice on the context server, saves a published personalization of
     * the home page with an Alice variant and a default, then checks the live page per profile and
     * the adding and removing of a variant.
     */
    @Test
    @Order(3)
    void aPersonalizedPageAnswersTheVariantOfTheVisitorsProfileElseTheFallback() throws Exception {
        // Creates the profile mfexp-alice with firstName Alice directly on the context server; the
        // response is not checked. The profile is reused by orders 7 and 8.
        CLIENT.send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/cxs/profiles")).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofString("{\"itemId\":\"mfexp-alice\",\"properties\":{\"firstName\":\"Alice\"}}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        JSONObject condition = aliceCondition();
        // The variants field and each variant's filters travel as JSON text (toString), not nested
        // objects. The first variant holds Alice's condition; the second is the default with no
        // condition.
        JSONArray variants = new JSONArray().put(new JSONObject().put("id", "wem-personalization-variant-1").put("isDefault", false)
                .put("tab", "properties").put("filters", new JSONArray().put(new JSONObject().put("appliesOn", new JSONArray())
                        .put("condition", condition)).toString()))
                .put(new JSONObject().put("isDefault", true).put("tab", "no-condition").put("filters", "[]"));
        JSONObject personalization = new JSONObject().put("id", PAGE).put("displayableName", "Home").put("isActive", true)
                .put("displayStrategy", "matching-first").put("positionDefaultVariant", "1").put("deletedVariants", "[]")
                .put("variants", variants.toString());
        // publish true asks the action to publish as well, and the status "created" shows a new
        // personalization was made, not an update.
        HttpResponse<String> saved = post("default/en/sites/mfexp/home.createOrUpdatePersonalizationPage.do", new JSONObject()
                .put("personalization", personalization).put("publish", true).put("withWorkflow", false).toString(), "application/json");
        assertEquals("created", new JSONObject(saved.body()).getString("status"), saved.body());

        // the publication runs in the background: the live page has its variant once it is done
        for (int i = 0; i < 50 && identifier("live", "/sites/mfexp/home/home") == null; i++) {
            Thread.sleep(200);
        }
        String forAlice = identifier("live", "/sites/mfexp/home/home");
        // The page lists pageVariantId in a definition list; the capture takes everything up to
        // the next '<'.
        String pattern = "<dt>pageVariantId</dt><dd>([^<]*)</dd>";
        // With Alice's cookie, the page answers the live identifier of the variant node, rendered
        // with the cached template written as "home &gt; home". A visitor without a profile gets
        // PAGE itself, the page as its own fallback.
        String alice = visit(CLIENT, "/home.html", "context-profile-id=mfexp-alice");
        assertEquals(forAlice, first(pattern, alice));
        assertTrue(alice.contains("<dt>cachedTemplate</dt><dd>home &gt; home</dd>"), alice);
        assertEquals(PAGE, first(pattern, visit(CLIENT, "/home.html")));

        // an editor adds a variant (and is sent to it), then removes it
        HttpResponse<String> added = post("default/en/sites/mfexp/home.addPageVariant.do", "", "text/plain");
        // The redirect of addPageVariant names the new variant in its wemActiveVariant query
        // parameter; [^&]+ stops the capture at the next parameter. The new node must exist under
        // home in default.
        String name = first("wemActiveVariant=([^&]+)", added.headers().firstValue("Location").orElse(""));
        assertTrue(identifier("default", "/sites/mfexp/home/" + name) != null);
        // The variant to remove is sent as the form field currentVariant. The answer is a 302
        // redirect, and the node is gone afterwards.
        HttpResponse<String> removed = post("default/en/sites/mfexp/home.removePageVariant.do", "currentVariant=" + name,
                "application/x-www-form-urlencoded");
        assertEquals(302, removed.statusCode());
        // back to the page, a node path sent to its page in the request's workspace and language
        assertTrue(removed.headers().firstValue("Location").orElse("").endsWith("/cms/render/default/en/sites/mfexp/home.html"));
        assertEquals(null, identifier("default", "/sites/mfexp/home/" + name));
    }

    /**
     * Condition met when the profile property properties.firstName equals Alice; used by the page
     * personalization in order 3 and the content personalization in order 7.
     */
    private static JSONObject aliceCondition() {
        return new JSONObject().put("type", "profilePropertyCondition").put("parameterValues", new JSONObject()
                .put("propertyName", "properties.firstName").put("comparisonOperator", "equals").put("propertyValue", "Alice"));
    }

    /**
     * Saves TEST with banner A as control and the given traffic shares, then publishes the area,
     * because the save itself does not publish. The optional arguments are [0] maxHits and [1]
     * endsOn; a missing one is sent as "". So abTest(50, 50) has no limit, abTest(0, 100, "10")
     * stops at 10 hits, and order 5 passes "" plus a date.
     */
    private static void abTest(int allocationA, int allocationB, String... maxHitsAndEndsOn) throws Exception {
        JSONArray variants = new JSONArray().put(new JSONObject().put("id", BANNER_A).put("isControlVariant", true)
                .put("allocation", allocationA)).put(new JSONObject().put("id", BANNER_B).put("isControlVariant", false)
                .put("allocation", allocationB));
        JSONObject optimization = new JSONObject().put("id", TEST).put("displayableName", "Banner").put("isActive", true)
                .put("isJavaScriptRendering", false).put("testEndStrategy", "winner").put("goalId", "mfexp-goal")
                .put("deletedVariants", "[]").put("variants", variants.toString()).put("maxHits", maxHitsAndEndsOn.length > 0 ? maxHitsAndEndsOn[0] : "")
                .put("endsOn", maxHitsAndEndsOn.length > 1 ? maxHitsAndEndsOn[1] : "");
        assertEquals(200, post("default/en/sites/mfexp/news.createOrUpdateOptimizationTest.do", new JSONObject()
                .put("type", "content").put("optimization", optimization).put("publish", false).put("withWorkflow", false)
                .toString(), "application/json").statusCode());
        assertEquals(200, post("default/en/sites/mfexp/news/area.publish.do", "", "text/plain").statusCode());
    }

    /** The banner a visitor of the area sees: exactly one, the other left out. */
    private static String banner(HttpClient visitor) throws Exception {
        // Anonymous unless the given client keeps cookies.
        String area = visit(visitor, "/news/area.html");
        // Counts "<h1>banner" occurrences as pieces minus one; the -1 limit keeps trailing empty
        // pieces, so one occurrence gives 2 pieces and a count of 1.
        assertEquals(1, area.split("<h1>banner", -1).length - 1, area);
        // abTest saves the test with isJavaScriptRendering false; the rendered area must not
        // contain the text mf:ssr.
        assertFalse(area.contains("mf:ssr"), area);
        // Returns "bannerA" or "bannerB", the name of the variant node as rendered.
        return first("<h1>(banner[AB])</h1>", area);
    }

    /**
     * Order 1. It checks a 50/50 split over new visitors, the stored allocation, stickiness for a
     * visitor that keeps cookies, and a 0/100 split.
     */
    @Test
    @Order(1)
    void anABTestSplitsVisitorsBetweenItsVariantsAndKeepsEachOnOne() throws Exception {
        abTest(50, 50);
        Set<String> seen = new HashSet<>();
        // Thirty cookie-less visits are thirty visitors. With independent 50/50 draws, missing one
        // banner entirely has a chance of 2 × 0.5^30, about 1.9e-9.
        for (int i = 0; i < 30; i++) {
            seen.add(banner(CLIENT));
        }
        assertEquals(Set.of("bannerA", "bannerB"), seen);
        // The editor's initialization answer for TEST must carry the saved allocation of 50,
        // checked as text in its JSON.
        JSONObject editor = new JSONObject(post("default/en/sites/mfexp.initializeOptimizationTestEditor.do",
                new JSONObject().put("id", TEST).toString(), "application/json").body());
        assertTrue(editor.toString().contains("\"allocation\":50"), editor.toString());

        // This client keeps cookies, so its later visits are recognized as the same visitor; all
        // five repeats must show the first banner drawn.
        HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String first = banner(visitor);
        for (int i = 0; i < 5; i++) {
            assertEquals(first, banner(visitor));
        }

        // a variant with no share of the traffic is never drawn
        abTest(0, 100);
        for (int i = 0; i < 20; i++) {
            assertEquals("bannerB", banner(CLIENT));
        }
    }

    /**
     * Order 2. It checks a template test on every jnt:bigText: new visitors see both templates, a
     * returning visitor keeps one, and each visitor is reported to the context server once.
     */
    @Test
    @Order(2)
    void aContentTemplateTestRendersTheContentWithTheTemplateOfTheVisitor() throws Exception {
        // An empty id makes the action create a new test; the variants are template names short
        // and long at 50 each, and the goal is mfexp-intro.
        JSONObject optimization = new JSONObject().put("id", "").put("displayableName", "Intro templates").put("isActive", true)
                .put("applyOnNodeType", "jnt:bigText").put("testEndStrategy", "winner").put("goalId", "mfexp-intro")
                .put("variants", new JSONArray().put(new JSONObject().put("templateName", "short").put("allocation", 50))
                        .put(new JSONObject().put("templateName", "long").put("allocation", 50)));
        JSONObject saved = new JSONObject(post("default/en/sites/mfexp.createOrUpdateOptimizationTest.do", new JSONObject()
                .put("type", "contentTemplate").put("optimization", optimization).toString(), "application/json").body());
        assertEquals("created", saved.getString("status"), saved.toString());
        // The marketing-factory node of the site is published before the live visits are checked.
        assertEquals(200, post("default/en/sites/mfexp/marketing-factory.publish.do", "", "text/plain").statusCode());

        // The rendered intro exposes the template used in a definition list entry
        // contentTemplateName.
        String pattern = "<dt>contentTemplateName</dt><dd>([^<]*)</dd>";
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            seen.add(first(pattern, visit(CLIENT, "/news/intro.html")));
        }
        assertEquals(Set.of("short", "long"), seen);
        HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String template = first(pattern, visit(visitor, "/news/intro.html"));
        for (int i = 0; i < 5; i++) {
            assertEquals(template, first(pattern, visit(visitor, "/news/intro.html")));
        }
        // each visitor was told to the context server once, with the test's goal
        String counts = CLIENT.send(HttpRequest.newBuilder(URI.create(contextServer.getUrl() + "/cxs/query/event/target.properties.goalId"))
                .header("Authorization", "Basic a2FyYWY6a2FyYWY=").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Expected 31: the 30 cookie-less visits are 30 visitors, and the cookie-keeping visitor
        // adds 1 for six visits, since each visitor is reported once.
        assertEquals(31, new JSONObject(counts).getInt("mfexp-intro"), counts);
    }

    /** A rule of the context server that copies a property of each optimization test event to the profile. */
    private static void testEventRule(String id, String profileProperty, String eventProperty) throws Exception {
        // The rule fires on every optimizationTestEvent and sets profileProperty to the event's
        // property, using the eventProperty:: prefix. For example, order 4 copies
        // target.properties.variantId into properties.optimizationTest_ followed by TEST.
        contextServer("/cxs/rules", new JSONObject().put("metadata", new JSONObject().put("id", id))
                .put("condition", new JSONObject().put("type", "eventTypeCondition").put("parameterValues",
                        new JSONObject().put("eventTypeId", "optimizationTestEvent")))
                .put("actions", new JSONArray().put(new JSONObject().put("type", "setPropertyAction").put("parameterValues",
                        new JSONObject().put("setPropertyName", profileProperty)
                                .put("setPropertyValue", "eventProperty::" + eventProperty)))).toString());
    }

    /**
     * POSTs body to the context server with its fixed credentials and an optional cookie, asserts
     * 200 and returns the body. Used for rules, goals, event queries and context.json, which takes
     * visitor events for the profile in the cookie.
     */
    private static String contextServer(String path, String body, String... cookie) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(contextServer.getUrl() + path))
                .header("Authorization", "Basic a2FyYWY6a2FyYWY=").POST(HttpRequest.BodyPublishers.ofString(body));
        if (cookie.length > 0) {
            request.header("Cookie", cookie[0]);
        }
        HttpResponse<String> answer = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode());
        return answer.body();
    }

    /**
     * Reads a property of TEST as a string in the given workspace. The lookup is by identifier, so
     * it fails once TEST no longer exists, as after order 6.
     */
    private static String property(String workspace, String property) throws Exception {
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, workspace, session ->
                session.getNodeByIdentifier(TEST).getPropertyAsString(property));
    }

    /**
     * Order 4. A subscriber shown banner B converts, then the hits job ends the 10-hit test and
     * makes B the control, and an event older than the test is left out of the hits.
     */
    @Test
    @Order(4)
    void anABTestStopsAtItsMaximumOfHitsWithTheVariantOfTheBestConversionRateAsItsControl() throws Exception {
        // the context server keeps the variant each profile was shown, and the goal is a subscription
        testEventRule("mfexp-variant", "properties.optimizationTest_" + TEST, "target.properties.variantId");
        // The goal mfexp-goal counts subscribe events; abTest already names it as the test's goal.
        contextServer("/cxs/goals", new JSONObject().put("metadata", new JSONObject().put("id", "mfexp-goal")).put("targetEvent",
                new JSONObject().put("type", "eventTypeCondition").put("parameterValues", new JSONObject()
                        .put("eventTypeId", "subscribe"))).toString());
        // Banner B gets all traffic while A stays control, and the test stops at 10 hits.
        abTest(0, 100, "10");
        // mfexp-subscriber sees banner B, and the rule records B on that profile.
        visit(CLIENT, "/news/area.html", "context-profile-id=mfexp-subscriber");
        // The subscribe event of the same profile is the conversion that should make B the best
        // variant.
        contextServer("/context.json", "{\"events\":[{\"eventType\":\"subscribe\"}]}", "context-profile-id=mfexp-subscriber");
        // Before the job runs, live still has A as control.
        assertEquals(BANNER_A, property("live", "wem:controlVariant"));
        // an event of the goal from before the test's creation is none of its hits
        long hits = new JSONObject(contextServer("/cxs/query/event/target.properties.goalId", "{}")).getLong("mfexp-goal");
        // A test event on the goal dated 2000-01-01, before the test was created, so it must not
        // be counted as a hit.
        contextServer("/context.json", "{\"events\":[{\"eventType\":\"optimizationTestEvent\",\"timeStamp\":\"2000-01-01T00:00:00Z\","
                + "\"target\":{\"properties\":{\"goalId\":\"mfexp-goal\"}}}]}");

        // Fires the hits job by name in the marketing-factory group instead of waiting for its
        // schedule.
        ServicesRegistry.getInstance().getSchedulerService().getScheduler().triggerJob("optimizationTestHitsJob", "marketing-factory");
        // Waits up to about 10 s until default marks the test inactive.
        for (int i = 0; i < 50 && !"false".equals(property("default", "wem:active")); i++) {
            Thread.sleep(200);
        }
        // Both workspaces must agree: test stopped, B as control, hits equal to the count taken
        // before the old event.
        for (String workspace : new String[] {"live", "default"}) {
            assertEquals("false", property(workspace, "wem:active"));
            assertEquals(BANNER_B, property(workspace, "wem:controlVariant"));
            assertEquals(hits, Long.parseLong(property(workspace, "wem:hits")));
        }
    }

    /**
     * Order 5. It reactivates TEST with A as control and an end date 3 s ahead; the conversion
     * recorded in order 4 must make B the control once the date passes.
     */
    @Test
    @Order(5)
    void onItsEndDateAnABTestTakesTheVariantOfTheBestConversionRateAsItsControl() throws Exception {
        // the test runs again with banner A as its control, until its end date: banner B converted its visitor
        abTest(50, 50, "", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date(System.currentTimeMillis() + 3000)));
        // Right after saving, live shows the test active with A restored as control by abTest.
        assertEquals(BANNER_A, property("live", "wem:controlVariant"));
        assertEquals("true", property("live", "wem:active"));
        // Polls default up to 50 × 200 ms, about 10 s, for the switch to B, then requires it in
        // live as well.
        for (int i = 0; i < 50 && !BANNER_B.equals(property("default", "wem:controlVariant")); i++) {
            Thread.sleep(200);
        }
        assertEquals(BANNER_B, property("live", "wem:controlVariant"));
        assertEquals(BANNER_B, property("default", "wem:controlVariant"));
    }

    /**
     * Creates the personalization (empty id) or updates it (existing id) around
     * news/box/bannerPromo, without publishing. It returns the action's JSON, whose status and id
     * the caller reads.
     */
    private static JSONObject personalizeContent(String id, JSONArray variants) throws Exception {
        JSONObject personalization = new JSONObject().put("id", id).put("pagePath", "/sites/mfexp/news")
                .put("nodeParentPath", "/sites/mfexp/news/box").put("nodePath", "/sites/mfexp/news/box/bannerPromo")
                .put("displayableName", "Promo").put("isActive", true).put("displayStrategy", "matching-first")
                .put("isJavaScriptRendering", false).put("deletedVariants", "[]").put("variants", variants.toString());
        return new JSONObject(post("default/en/sites/mfexp/news.createOrUpdatePersonalizationContentOutContext.do",
                new JSONObject().put("personalization", personalization).put("publish", false).put("withWorkflow", false)
                        .toString(), "application/json").body());
    }

    /**
     * Order 7. It wraps bannerPromo in a personalization, adds an Alice variant, checks what Alice
     * and anonymous visitors see, then removes the wrapper and gets bannerPromo back in place.
     */
    @Test
    @Order(7)
    void aPersonalizedContentShowsTheVariantOfTheVisitorsProfileAndGivesWayToItsFallback() throws Exception {
        // PROMO as the fallback, with no condition; reused unchanged in the second save.
        JSONArray fallback = new JSONArray().put(new JSONObject().put("id", PROMO).put("isFallback", true).put("tab", "no-condition")
                .put("filters", "[]"));
        JSONObject created = personalizeContent("", fallback);
        assertEquals("created", created.getString("status"), created.toString());
        // The action answers the identifier of the new container; its path is where the Alice
        // banner is imported.
        String container = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session ->
                session.getNodeByIdentifier(created.getString("id")).getPath());
        // bannerAlice is imported under the container with the fixed identifier ALICE_PROMO, so
        // the second save can name it as a variant.
        assertEquals(200, post("default/en" + container + ".import.do", "<bannerAlice xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='nt:unstructured' jcr:mixinTypes='wemmix:editItem mix:referenceable' jcr:uuid='" + ALICE_PROMO
                + "'/>", "text/xml").statusCode());
        // The update names the container's id, lists Alice's variant first with aliceCondition and
        // keeps the fallback second, under the matching-first strategy.
        personalizeContent(created.getString("id"), new JSONArray().put(new JSONObject().put("id", ALICE_PROMO).put("isFallback", false)
                .put("tab", "properties").put("filters", new JSONArray().put(new JSONObject().put("appliesOn", new JSONArray())
                        .put("condition", aliceCondition())).toString())).put(fallback.get(0)));
        // Saves were made with publish false, so box is published before the live visits.
        assertEquals(200, post("default/en/sites/mfexp/news/box.publish.do", "", "text/plain").statusCode());

        String forAlice = visit(CLIENT, "/news/box.html", "context-profile-id=mfexp-alice");
        assertEquals("bannerAlice", first("<h1>(banner[A-Za-z]+)</h1>", forAlice));
        // Counting all <h1> pieces checks Alice gets only her banner, not the fallback too.
        assertEquals(1, forAlice.split("<h1>", -1).length - 1, forAlice);
        assertEquals("bannerPromo", first("<h1>(banner[A-Za-z]+)</h1>", visit(CLIENT, "/news/box.html")));

        // The personalization editor's answer for the container lists both variants.
        JSONObject editor = new JSONObject(post("default/en/sites/mfexp.initializePersonalizationEditor.do",
                new JSONObject().put("id", created.getString("id")).toString(), "application/json").body());
        assertEquals(2, editor.getJSONObject("personalization").getJSONArray("variants").length(), editor.toString());

        // Removing the personalized content puts bannerPromo back at its old path with its
        // identifier PROMO, and the container is gone from default.
        assertEquals(200, post("default/en" + container + ".removePersonalizedContent.do", "", "text/plain").statusCode());
        assertEquals(PROMO, identifier("default", "/sites/mfexp/news/box/bannerPromo"));
        assertEquals(null, identifier("default", container));
    }

    /**
     * First page (offset 0, up to 10) of optimization entries of every subtype whose search
     * matches, ordered by name ascending; answers the optiPersoList array.
     */
    private static JSONArray list(String search) throws Exception {
        return new JSONObject(post("default/en/sites/mfexp.getOptimizationPersonalizationList.do", new JSONObject()
                .put("mainType", "optimization").put("subtype", "all").put("searchValue", search).put("orderBy", "name")
                .put("orderDirection", "asc").put("limit", 10).put("offset", 0).toString(), "application/json").body())
                .getJSONArray("optiPersoList");
    }

    /**
     * The dashboards take paging for contents and for pages as query parameters, both ordered by
     * creation date ascending with up to 10 rows; non-200 fails the test.
     */
    private static JSONObject dashboard(String action) throws Exception {
        String paging = "?orderBy=creationDate&orderDirection=asc&limit=10&offset=0&orderByPages=creationDate"
                + "&orderDirectionPages=asc&limitPages=10&offsetPages=0";
        HttpResponse<String> answer = post("default/en/sites/mfexp." + action + ".do" + paging, "", "text/plain");
        assertEquals(200, answer.statusCode(), answer.body());
        return new JSONObject(answer.body());
    }

    /**
     * Order 6. Relies on the home personalization of order 3, TEST with B as control from order 5,
     * and the template test of order 2.
     */
    @Test
    @Order(6)
    void theDashboardsListTheExperiencesAndDeletingOneKeepsItsDefaultVariant() throws Exception {
        JSONObject personalizations = dashboard("personalizationDashboard");
        assertEquals("/sites/mfexp/home", personalizations.getJSONArray("personalizedPages").getJSONObject(0).getString("nodePath"));
        assertEquals(TEST, dashboard("optimizationDashboard").getJSONArray("optimizedContents").getJSONObject(0).getString("nodeIdentifier"));

        // the list of the editors, searched by title; a template test's configuration deleted from it
        assertEquals(TEST, list("banner").getJSONObject(0).getString("id"));
        String templateTest = list("intro").getJSONObject(0).getString("id");
        assertEquals(200, post("default/en/sites/mfexp.deleteOptimizationTestConfig.do?id=" + templateTest, "", "text/plain").statusCode());
        assertEquals(0, list("intro").length());
        // Deleting the same configuration a second time answers 404, since it no longer exists.
        assertEquals(404, post("default/en/sites/mfexp.deleteOptimizationTestConfig.do?id=" + templateTest, "", "text/plain").statusCode());

        // Removing TEST keeps its control banner B at the area's path with its identifier and
        // drops the test node; the optimization dashboard is then empty.
        assertEquals(200, post("default/en/sites/mfexp.removeExperience.do?id=" + TEST, "", "text/plain").statusCode());
        assertEquals(BANNER_B, identifier("default", "/sites/mfexp/news/area/bannerB"));
        assertEquals(null, identifier("default", "/sites/mfexp/news/area/abtest"));
        assertEquals(0, dashboard("optimizationDashboard").getJSONArray("optimizedContents").length());
    }

    /**
     * Order 8. Asks the GraphQL field for the live home page per profile: mfexp-alice from order 3
     * gets the variant node home/home, while mfexp-bob, never created with a first name, gets the
     * page itself.
     */
    @Test
    @Order(8)
    void theGraphQLFieldOfAPersonalizedPageAnswersTheVariantOfTheProfile() throws Exception {
        String query = "{ jcr(workspace: \"live\") { nodeByPath(path: \"/sites/mfexp/home\") {"
                + " marketingFactory(profileId: \"%s\") { profileId personalizedVariant { path } } } } }";
        for (String[] profileAndVariant : new String[][] {{"mfexp-alice", "/sites/mfexp/home/home"}, {"mfexp-bob", "/sites/mfexp/home"}}) {
            HttpResponse<String> answer = graphql(String.format(query, profileAndVariant[0]));
            JSONObject result = new JSONObject(answer.body()).getJSONObject("data").getJSONObject("jcr").getJSONObject("nodeByPath")
                    .getJSONObject("marketingFactory");
            assertEquals(profileAndVariant[0], result.getString("profileId"), answer.body());
            assertEquals(profileAndVariant[1], result.getJSONObject("personalizedVariant").getString("path"), answer.body());
        }
    }

    /**
     * Order 9. Wrapping a content in an A/B test moves it under a wemopti- node, and the
     * personalization action refuses top-level lists and contents already inside an experience.
     */
    @Test
    @Order(9)
    void addingAnABTestWrapsAContentAndATopLevelListOrAContentInsideAnExperienceIsRefused() throws Exception {
        // side is a list placed straight under the page news, holding one bigText tip.
        assertEquals(200, post("default/en/sites/mfexp/news.import.do", "<side xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='jnt:contentList'><tip jcr:primaryType='jnt:bigText'/></side>", "text/xml").statusCode());
        String tip = identifier("default", "/sites/mfexp/news/side/tip");
        // The answer asks the editor to refresh everything. tip moves under the new wemopti-tip
        // with its identifier unchanged and is that test's control.
        HttpResponse<String> added = post("default/en/sites/mfexp/news/side/tip.addOptimizationTest.do", "", "text/plain");
        assertEquals("true", new JSONObject(added.body()).getJSONObject("refreshData").getString("refreshAll"), added.body());
        assertEquals(tip, identifier("default", "/sites/mfexp/news/side/wemopti-tip/tip"));
        assertEquals(tip, JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default", session ->
                session.getNode("/sites/mfexp/news/side/wemopti-tip").getPropertyAsString("wem:controlVariant")));
        // listed at once by the dashboard, its end strategy and maximum the types' defaults
        JSONObject listed = dashboard("optimizationDashboard").getJSONArray("optimizedContents").getJSONObject(0);
        assertEquals("control", listed.getString("testEndStrategy"), listed.toString());

        // The refusal comes as a 200 answer carrying a messageDisplay with title, text and box
        // type, not as an error status.
        HttpResponse<String> refused = post("default/en/sites/mfexp/news/side.addPersonalizedContent.do", "", "text/plain");
        assertEquals(200, refused.statusCode(), refused.body());
        JSONObject message = new JSONObject(refused.body()).getJSONObject("messageDisplay");
        assertEquals("Error", message.getString("title"));
        assertEquals("A top-level list or a reference to an experience container cannot be personalized", message.getString("text"));
        assertEquals("alert", message.getString("messageBoxType"));

        // a content already inside an A/B test gets no second experience
        JSONObject nested = new JSONObject(post("default/en/sites/mfexp/news/side/wemopti-tip/tip.addPersonalizedContent.do", "",
                "text/plain").body()).getJSONObject("messageDisplay");
        assertEquals("This content is already inside a personalized content or an A/B test", nested.getString("text"));
    }

    /**
     * Order 10. In the default workspace, a page's contents are wrapped in wem-div elements
     * carrying their node and parent paths only when wemWrapContent=true is asked.
     */
    @Test
    @Order(10)
    void inPreviewTheContentsOfThePagesAreWrappedForTheEditorsOnRequest() throws Exception {
        assertEquals(200, post("default/en/sites/mfexp/home.import.do", "<aside xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='jnt:contentList'><note jcr:primaryType='jnt:bigText'/></aside>", "text/xml").statusCode());
        // aside is rendered as the main resource; the note inside it is wrapped.
        String wrapped = preview("/home/aside.html?wemWrapContent=true");
        assertTrue(wrapped.contains("<wem-div class='wem-wrap-node-content' style='display: inherit'"
                + " wem-node-path='/sites/mfexp/home/aside/note' wem-node-parent-path='/sites/mfexp/home/aside'><html>"), wrapped);
        // the list, the page's main resource, is not wrapped; nothing is without the parameter
        assertEquals(1, wrapped.split("<wem-div", -1).length - 1, wrapped);
        assertFalse(preview("/home/aside.html").contains("<wem-div"));
    }

    /**
     * Order 11. A page template test on template weekly sends every visitor to weekly-b, and the
     * test event names the rendered page.
     */
    @Test
    @Order(11)
    void aPageTemplateTestRendersItsPageWithTheTemplateOfTheVisitorAndTellsThatPage() throws Exception {
        // the context server keeps the page of each profile's test event
        testEventRule("mfexp-test-page", "properties.testPage", "source.itemId");
        // An empty id creates the test; the single variant weekly-b takes all the traffic.
        JSONObject optimization = new JSONObject().put("id", "").put("displayableName", "Weekly").put("isActive", true)
                .put("applyOnPageTemplateName", "weekly").put("testEndStrategy", "winner").put("goalId", "mfexp-weekly")
                .put("variants", new JSONArray().put(new JSONObject().put("templateName", "weekly-b").put("allocation", 100)));
        assertEquals(200, post("default/en/sites/mfexp.createOrUpdateOptimizationTestPageTemplate.do", optimization.toString(),
                "application/json").statusCode());
        assertEquals(200, post("default/en/sites/mfexp/marketing-factory.publish.do", "", "text/plain").statusCode());
        // Both pages use template weekly, the child as well as the parent.
        for (String page : new String[] {"/weekly", "/weekly/inner"}) {
            // The profile id comes from the path length: "/weekly" gives mfexp-reader-7 and
            // "/weekly/inner" mfexp-reader-13, so each page gets its own profile.
            String profile = "context-profile-id=mfexp-reader-" + page.length();
            assertTrue(visit(CLIENT, page + ".html", profile).contains("<dt>pageTemplateName</dt><dd>weekly-b</dd>"), page);
            // context.json with that profile's cookie answers the profile's properties; testPage
            // must be the live identifier of the page just visited.
            assertEquals(identifier("live", "/sites/mfexp" + page), new JSONObject(contextServer("/context.json", "{}", profile))
                    .getJSONObject("profileProperties").getString("testPage"));
        }
    }

    /**
     * Order 12. A new test on mfexp-goal counts only visits since its creation, and the hits job
     * still updates it while another test points to a goal the context server does not know.
     */
    @Test
    @Order(12)
    void aLaterABTestOnAGoalCountsOnlyTheVisitsSinceItsCreation() throws Exception {
        // the goal's earlier visits (banner A and B) are none of a test made after them
        String later = "22222222-0000-4000-8000-000000000003";
        String banner = "22222222-0000-4000-8000-00000000000e";
        // Imports list later with abtest2 holding bannerC, and a test lost with no variants:
        // active, goal no-such-goal, maximum 1 hit, strategy winner.
        assertEquals(200, post("default/en/sites/mfexp/news.import.do", "<later xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0' jcr:primaryType='jnt:contentList'><abtest2"
                + " jcr:primaryType='wemnt:optimizationTest' jcr:uuid='" + later + "'><bannerC jcr:primaryType='nt:unstructured'"
                + " jcr:mixinTypes='wemmix:editItem mix:referenceable' jcr:uuid='" + banner + "'/></abtest2><lost jcr:primaryType="
                + "'wemnt:optimizationTest' xmlns:wem='http://www.selveno.org/jcr/wem/1.0' wem:active='true' wem:goalId='no-such-goal'"
                + " wem:maxHits='1' wem:testEndStrategy='winner'/></later>", "text/xml").statusCode());
        // a variant added to a test already in live is published with it, its traffic copied as stored
        assertEquals(200, post("default/en/sites/mfexp/news/later.publish.do", "", "text/plain").statusCode());
        String bannerD = "22222222-0000-4000-8000-00000000000f";
        // bannerD is added to abtest2 after the test was published, so it exists only in default
        // until the next publication.
        assertEquals(200, post("default/en/sites/mfexp/news/later/abtest2.import.do", String.format("<bannerD xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0' jcr:primaryType='nt:unstructured' jcr:mixinTypes='wemmix:editItem"
                + " mix:referenceable' jcr:uuid='%s'/>", bannerD), "text/xml").statusCode());
        // bannerC is control with 0 traffic and bannerD gets 100, so every visitor should see
        // bannerD once the list is published again.
        JSONObject optimization = new JSONObject().put("id", later).put("displayableName", "Later").put("isActive", true)
                .put("isJavaScriptRendering", false).put("testEndStrategy", "winner").put("goalId", "mfexp-goal").put("maxHits", "1000")
                .put("deletedVariants", "[]").put("variants", new JSONArray().put(new JSONObject().put("id", banner)
                        .put("isControlVariant", true).put("allocation", 0)).put(new JSONObject().put("id", bannerD)
                        .put("isControlVariant", false).put("allocation", 100)).toString());
        assertEquals(200, post("default/en/sites/mfexp/news.createOrUpdateOptimizationTest.do", new JSONObject().put("type", "content")
                .put("optimization", optimization).put("publish", false).put("withWorkflow", false).toString(), "application/json").statusCode());
        assertEquals(200, post("default/en/sites/mfexp/news/later.publish.do", "", "text/plain").statusCode());
        // This single visit is the one hit the job must count for the new test.
        assertEquals("bannerD", first("<h1>(banner[A-Z])</h1>", visit(CLIENT, "/news/later.html")));

        // beside a test at its maximum on a goal that the context server does not know
        contextServer("/context.json", "{\"events\":[{\"eventType\":\"optimizationTestEvent\",\"target\":{\"properties\":{\"goalId\":\"no-such-goal\"}}}]}");
        ServicesRegistry.getInstance().getSchedulerService().getScheduler().triggerJob("optimizationTestHitsJob", "marketing-factory");
        String hits = null;
        // Rereads live wem:hits of the new test each try, up to 50 × 200 ms, while it is "0"; hits
        // keeps the last value read.
        for (int i = 0; i < 50 && "0".equals(hits = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNodeByIdentifier(later).getPropertyAsString("wem:hits"))); i++) {
            Thread.sleep(200);
        }
        // Earlier goal events, such as those of orders 1 and 4, are not counted.
        assertEquals("1", hits);
    }

    /**
     * Order 13. A test removed and added again around the same published content ends up as one
     * wrapper in live, in the content's place, and keeps a value written to the content in live.
     */
    @Test
    @Order(13)
    void anABTestRemovedAndAddedAgainAroundTheSameContentIsPublishedOnce() throws Exception {
        assertEquals(200, post("default/en/sites/mfexp/news.import.do", "<deck xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='jnt:contentList'><card jcr:primaryType='jnt:bigText'/><tail jcr:primaryType='jnt:bigText'/></deck>",
                "text/xml").statusCode());
        String card = identifier("default", "/sites/mfexp/news/deck/card");
        // deck is published before any test exists, so card and tail are already in live.
        assertEquals(200, post("default/en/sites/mfexp/news/deck.publish.do", "", "text/plain").statusCode());
        // a test around a published content, published by itself: in live in its place, before the list's tail
        post("default/en/sites/mfexp/news/deck/card.addOptimizationTest.do", "", "text/plain");
        assertEquals(200, post("default/en/sites/mfexp/news/deck/wemopti-card.publish.do", "", "text/plain").statusCode());
        assertEquals("wemopti-card tail", children("/sites/mfexp/news/deck"));
        // a write in live on the wrapped content, which it keeps through the next test's publication
        String write = "mutation { jcr(workspace: LIVE) { mutateNode(pathOrId: \"" + card + "\") { mutateProperty(name:"
                + " \"text\") { setValue(type: STRING, value: \"Written in live\") } } } }";
        HttpResponse<String> written = graphql(write);
        assertTrue(written.body().contains("\"setValue\":true"), written.body());
        // The first test is removed by its identifier, read from default.
        assertEquals(200, post("default/en/sites/mfexp.removeExperience.do?id=" + identifier("default",
                "/sites/mfexp/news/deck/wemopti-card"), "", "text/plain").statusCode());
        // the same content in a new test (another identifier at the same path), with a variant, saved and published
        post("default/en/sites/mfexp/news/deck/card.addOptimizationTest.do", "", "text/plain");
        String test = identifier("default", "/sites/mfexp/news/deck/wemopti-card");
        String cardB = "22222222-0000-4000-8000-000000000010";
        assertEquals(200, post("default/en/sites/mfexp/news/deck/wemopti-card.import.do", "<cardB xmlns:jcr="
                + "'http://www.jcp.org/jcr/1.0' xmlns:wemmix='http://www.selveno.org/jcr/wem/mix/1.0' jcr:primaryType="
                + "'nt:unstructured' jcr:mixinTypes='wemmix:editItem mix:referenceable' jcr:uuid='" + cardB + "'/>",
                "text/xml").statusCode());
        JSONObject optimization = new JSONObject().put("id", test).put("displayableName", "Card").put("isActive", true)
                .put("isJavaScriptRendering", false).put("testEndStrategy", "winner").put("goalId", "mfexp-goal")
                .put("maxHits", "").put("endsOn", "").put("deletedVariants", "[]").put("variants", new JSONArray()
                        .put(new JSONObject().put("id", card).put("isControlVariant", true).put("allocation", 0))
                        .put(new JSONObject().put("id", cardB).put("isControlVariant", false).put("allocation", 100)).toString());
        assertEquals(200, post("default/en/sites/mfexp/news.createOrUpdateOptimizationTest.do", new JSONObject().put("type",
                "content").put("optimization", optimization).put("publish", true).put("withWorkflow", false).toString(),
                "application/json").statusCode());
        // publish true runs in the background; waits up to about 10 s for cardB to appear in live.
        for (int i = 0; i < 50 && identifier("live", "/sites/mfexp/news/deck/wemopti-card/cardB") == null; i++) {
            Thread.sleep(200);
        }
        // Joined into one string so a single assert shows all four. The last part reads the
        // same-name sibling wemopti-card[2] and must be null: live holds exactly one wrapper,
        // under the new identifier.
        assertEquals(test + " " + card + " " + cardB + " null", identifier("live", "/sites/mfexp/news/deck/wemopti-card")
                + " " + identifier("live", "/sites/mfexp/news/deck/wemopti-card/card") + " " + identifier("live",
                "/sites/mfexp/news/deck/wemopti-card/cardB") + " " + identifier("live", "/sites/mfexp/news/deck/wemopti-card[2]"));
        // The visit shows cardB, the variant with all the traffic; children still shows one
        // wrapper before tail.
        assertEquals("cardB", first("<h1>(card\\w*)</h1>", visit(CLIENT, "/news/deck.html")));
        assertEquals("wemopti-card tail", children("/sites/mfexp/news/deck"));
        // The text written in live on card survived removal and republication.
        assertEquals("Written in live", JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session ->
                session.getNode("/sites/mfexp/news/deck/wemopti-card/card").getProperty("text").getString()));
    }

    /**
     * Order 14. A personalizedContent node with no variants and no properties, read in default
     * through GraphQL, answers null for personalizedVariant and no errors.
     */
    @Test
    @Order(14)
    void anInactivePersonalizedContentWithoutVariantsAnswersNoVariant() throws Exception {
        assertEquals(200, post("default/en/sites/mfexp/news.import.do", "<empty xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='wemnt:personalizedContent'/>", "text/xml").statusCode());
        HttpResponse<String> answer = graphql("{ jcr(workspace: \"default\") { nodeByPath(path: \"/sites/mfexp/news/empty\") {"
                + " marketingFactory(profileId: \"mfexp-bob\") { personalizedVariant { path } } } } }");
        JSONObject result = new JSONObject(answer.body());
        assertFalse(result.has("errors"), answer.body());
        assertTrue(result.getJSONObject("data").getJSONObject("jcr").getJSONObject("nodeByPath").getJSONObject("marketingFactory")
                .isNull("personalizedVariant"), answer.body());
    }

    /** The names of the live node's children, in their order. */
    private static String children(String path) throws Exception {
        // Names joined by single spaces in their live order, e.g. "wemopti-card tail". The path
        // must exist in live, or getNode fails.
        return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", session -> {
            StringJoiner names = new StringJoiner(" ");
            for (javax.jcr.NodeIterator nodes = session.getNode(path).getNodes(); nodes.hasNext(); ) {
                names.add(nodes.nextNode().getName());
            }
            return names.toString();
        });
    }

    /**
     * GET in the default workspace with root's credentials, so the page renders as the editors see
     * it, not as live; non-200 fails the test.
     */
    private static String preview(String path) throws Exception {
        HttpResponse<String> page = CLIENT.send(HttpRequest.newBuilder(URI.create(root + "default/en/sites/mfexp" + path))
                .header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }
}
