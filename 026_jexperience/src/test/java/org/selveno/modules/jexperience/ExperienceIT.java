/*
 * Tests personalized pages, page-experience removal, A/B tests and a page-template test end to
 * end, against a host site linked to the context server named by the contextserver.url property.
 * site() runs once and sets the shared root and auth that every helper uses, so the tests rely on
 * it having imported, configured and published the jxexp site. The helpers do three jobs: they
 * post edit-mode actions, visit live pages with a browser user agent, and read node properties
 * from the edit render. Others send profiles, goals and events straight to the context server.
 * Background publication and server jobs make several tests poll with sleeps, and all A/B tests
 * rewrite the one shared test node through abTest.
 */
package org.selveno.modules.jexperience;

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
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;
import org.selveno.host.SelvenoHost;

/**
 * Personalized pages and A/B tests of a site on a running context server (the system property contextserver.url),
 * set up with the editors' actions and visited live as browsers visit them.
 */
@EnabledIfSystemProperty(named = "contextserver.url", matches = ".+")
class ExperienceIT {

    /**
     * Sent as the User-Agent on every live visit and on the GraphQL query, so each request reaches
     * the live render looking like a browser's.
     */
    private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0";
    /**
     * Set as jcr:uuid on the imported A/B test node, and used as its id in every optimization
     * action and in every reported event's target.
     */
    private static final String TEST = "11111111-0000-4000-8000-000000000001";
    /**
     * Set as the jcr:uuid values of the test's two banners; abTest always sends A as the control
     * variant and B as the other.
     */
    private static final String BANNER_A = "11111111-0000-4000-8000-00000000000a";
    private static final String BANNER_B = "11111111-0000-4000-8000-00000000000b";
    /**
     * The default client has no cookie handler, so each visit through it carries no cookies and
     * arrives as a new visitor.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The host's base URL; it is null until site() has run, and every request URL is built on it.
     */
    private static String root;
    /**
     * Basic header for the root user, built from the host's root.password setting and sent with
     * every edit-mode request.
     */
    private static String auth;

    /**
     * Imports the site, writes the module's settings for it, waits for the context server link and
     * publishes, in that order: publishing before the link is up would give live pages without a
     * reachable server.
     */
    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        root = "http://127.0.0.1:" + host.getPort();
        // The header value is "Basic " followed by the Base64 of "root:" and the password, encoded
        // as UTF-8 bytes.
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // Template for one banner: %s takes the suffix and then the UUID, giving nodes bannerA and
        // bannerB; jcr:uuid can be set because mix:referenceable defines it.
        String banner = "<banner%s jcr:primaryType='nt:unstructured' jcr:mixinTypes='wemmix:editItem mix:referenceable'"
                + " jcr:uuid='%s'/>";
        // The site holds home with an area around the A/B test, an offers page on template offer,
        // and a page-template test for that template. The test's JSON config sits in an XML
        // attribute, hence &quot;; offer-a gets 0 and offer-b 100, so every draw must be offer-b.
        String xml = "<jxexp xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
                + " xmlns:wem='http://www.selveno.org/jcr/wem/1.0'"
                + " jcr:primaryType='jnt:virtualsite' j:languages='en' j:installedModules='jexperience'><home jcr:primaryType='jnt:page' j:templateName='home'>"
                + "<area jcr:primaryType='jnt:contentList'><abtest jcr:primaryType='wemnt:optimizationTest' jcr:uuid='" + TEST
                + "'>" + String.format(banner, "A", BANNER_A) + String.format(banner, "B", BANNER_B)
                + "</abtest></area></home><offers jcr:primaryType='jnt:page' j:templateName='offer'/><marketing-factory"
                + " jcr:primaryType='nt:unstructured'><optimization-test-config jcr:primaryType='nt:unstructured'><offerTest"
                + " jcr:primaryType='wemnt:optimizationPageTemplate' wem:applyOnTemplateName='offer' wem:active='true'"
                + " wem:goalId='jxexp-goal' wem:controlVariant='offer'"
                + " wem:config='{&quot;variants&quot;:[{&quot;templateName&quot;:&quot;offer-a&quot;,&quot;allocation&quot;:0},"
                + "{&quot;templateName&quot;:&quot;offer-b&quot;,&quot;allocation&quot;:100}]}'/></optimization-test-config>"
                + "</marketing-factory></jxexp>";
        // The import goes through the default (edit) workspace; nothing is live until the publish
        // at the end.
        assertEquals(200, post("/cms/render/default/en/sites.import.do", xml, "text/xml").statusCode());
        // The settings file name ends in -jxexp, the same key as jexperience.siteKey inside it.
        Path etc = Path.of(host.getSetting("config.dir"));
        Files.createDirectories(etc);
        Files.writeString(etc.resolve("org.selveno.modules.jexperience.settings-jxexp.cfg"), "jexperience.siteKey=jxexp\n"
                + "jexperience.jCustomerURL=" + System.getProperty("contextserver.url") + "\njexperience.jCustomerUsername=karaf\n"
                + "jexperience.jCustomerPassword=karaf\n");
        // Polls the site's wemSettings up to 100 times at 200 ms, about 20 seconds, until its body
        // reports "ONLINE"; the loop then ends either way.
        for (int i = 0; i < 100 && !post("/cms/render/default/en/sites/jxexp.wemSettings.do", "", "text/plain").body()
                .contains("\"ONLINE\""); i++) {
            Thread.sleep(200);
        }
        // Publishes the whole site so live visits find home, the area and offers.
        assertEquals(200, post("/cms/render/default/en/sites/jxexp.publish.do", "", "text/plain").statusCode());
    }

    /**
     * Authenticated POST of a string body to root plus path; the response is returned for the
     * caller to check, with the body read as a string.
     */
    private static HttpResponse<String> post(String path, String body, String type) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(root + path)).header("Authorization", auth)
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A live page as a browser sees it (the visitor's cookies kept by the client). */
    private static String visit(HttpClient client, String path) throws Exception {
        // The client passed in decides what the visitor keeps: CLIENT keeps nothing, while a
        // client with a CookieManager returns its cookies on each visit.
        HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(root + "/cms/render/live/en/sites/jxexp"
                + path)).header("User-Agent", BROWSER).build(), HttpResponse.BodyHandlers.ofString());
        // A non-200 answer fails the test and shows the page body as the message.
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    /**
     * Returns group 1 of the first match, or fails the test showing the whole text; e.g.
     * "<dt>x</dt><dd>([^<]*)</dd>" on "<dt>x</dt><dd>42</dd>" gives "42".
     */
    private static String first(String pattern, String text) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    /**
     * Reads a property from the default-workspace .html render, which is expected to list
     * properties as dt/dd pairs, e.g. property("/home", "jcr:uuid") finds the dd after
     * <dt>jcr:uuid</dt>.
     */
    private static String property(String path, String name) throws Exception {
        String page = CLIENT.send(HttpRequest.newBuilder(URI.create(root + "/cms/render/default/en/sites/jxexp" + path
                + ".html")).header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString()).body();
        return first("<dt>" + name + "</dt><dd>([^<]*)</dd>", page);
    }

    /**
     * Creates a profile on the context server whose itemId is the given id and whose properties
     * hold firstName; the answer is not checked.
     */
    private static void profile(String id, String firstName) throws Exception {
        String karaf = "Basic " + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8));
        CLIENT.send(HttpRequest.newBuilder(URI.create(System.getProperty("contextserver.url") + "/cxs/profiles"))
                .header("Authorization", karaf).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
                        .ofString(new JSONObject().put("itemId", id).put("itemType", "profile").put("properties",
                                new JSONObject().put("firstName", firstName)).toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds a conditional personalization variant whose one filter matches profiles with
     * properties.firstName equal to the given name; the filters array is sent serialized into a
     * string.
     */
    private static JSONObject variant(String id, String firstName) {
        JSONObject condition = new JSONObject().put("type", "profilePropertyCondition").put("parameterValues", new JSONObject()
                .put("propertyName", "properties.firstName").put("comparisonOperator", "equals").put("propertyValue", firstName));
        return new JSONObject().put("id", id).put("isDefault", false).put("tab", "properties")
                .put("filters", new JSONArray().put(new JSONObject().put("appliesOn", new JSONArray()).put("condition", condition)).toString());
    }

    @Test
    void aPersonalizedPageShowsEachProfileItsVariantAndRemovingOneRenumbersTheRest() throws Exception {
        // The home page's own uuid is the personalization's id, and it is also the pageVariantId
        // expected for a visitor who matches no condition.
        String page = property("/home", "jcr:uuid");
        // Three variants in order: Alice's, Bob's, and the default with no condition.
        JSONArray variants = new JSONArray().put(variant("wem-personalization-variant-1", "Alice"))
                .put(variant("wem-personalization-variant-2", "Bob"))
                .put(new JSONObject().put("isDefault", true).put("tab", "no-condition").put("filters", "[]"));
        JSONObject personalization = new JSONObject().put("id", page).put("displayableName", "Home").put("isActive", true)
                .put("displayStrategy", "matching-first").put("positionDefaultVariant", "2").put("deletedVariants", "[]")
                .put("variants", variants.toString());
        // publish true with no workflow asks the action to publish the variants itself; the loop
        // below waits for that.
        assertEquals(200, post("/cms/render/default/en/sites/jxexp/home.createOrUpdatePersonalizationPage.do", new JSONObject()
                .put("personalization", personalization).put("publish", true).put("withWorkflow", false).toString(),
                "application/json").statusCode());
        // The action is expected to create the variant pages under home as home and home-1, in the
        // order of the variants.
        String forAlice = property("/home/home", "jcr:uuid");
        String forBob = property("/home/home-1", "jcr:uuid");
        profile("jxexp-alice", "Alice");
        profile("jxexp-bob", "Bob");

        // the publication runs in the background: the live page has its variants once it is done
        String pattern = "<dt>pageVariantId</dt><dd>([^<]*)</dd>";
        // Gives up after 50 tries, about 10 seconds; the asserts below then fail.
        for (int i = 0; i < 50 && !visit(CLIENT, "/home.html").contains("/home-1.html"); i++) {
            Thread.sleep(200);
        }
        // wemProfileId selects the profile: Alice's firstName matches the first variant's
        // condition, so the render reports home/home's uuid.
        assertEquals(forAlice, first(pattern, visit(CLIENT, "/home.html?wemProfileId=jxexp-alice")));
        assertEquals(forBob, first(pattern, visit(CLIENT, "/home.html?wemProfileId=jxexp-bob")));
        // With no profile neither condition matches, so the default variant renders, whose
        // pageVariantId is the page itself.
        assertEquals(page, first(pattern, visit(CLIENT, "/home.html")));
        // Asks the live workspace, through GraphQL, which variant home gives the profile
        // jxexp-bob; the answer must be the same as the render's.
        String query = "{ jcr(workspace: \"live\") { nodeByPath(path: \"/sites/jxexp/home\") {"
                + " jExperience(profileId: \"jxexp-bob\") { variant { path } } } } }";
        JSONObject answer = new JSONObject(CLIENT.send(HttpRequest.newBuilder(URI.create(root + "/modules/graphql"))
                .header("Authorization", auth).header("User-Agent", BROWSER).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("query", query).toString())).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        // The whole answer is the failure message, so GraphQL errors show when the path is
        // missing.
        assertEquals("/sites/jxexp/home/home-1", answer.getJSONObject("data").getJSONObject("jcr").getJSONObject("nodeByPath")
                .getJSONObject("jExperience").getJSONObject("variant").getString("path"), answer.toString());

        // the editor is sent back to the page
        assertEquals(302, post("/cms/render/default/en/sites/jxexp/home.removePageVariant.do", "currentVariant=home",
                "application/x-www-form-urlencoded").statusCode());
        // After home/home is removed, the remaining variant home-1 takes position 0 and the page's
        // own default takes 1.
        assertEquals("0", property("/home/home-1", "wem:position"));
        assertEquals("1", property("/home", "wem:position"));
    }

    @Test
    void aPageExperienceRemovedFromAPublishedPageIsGoneFromLiveAtOnce() throws Exception {
        // Imports a tours page under the site with one text child, info, then publishes it so
        // tours is live before its personalization exists.
        assertEquals(200, post("/cms/render/default/en/sites/jxexp.import.do", "<tours xmlns:jcr='http://www.jcp.org/jcr/1.0'"
                + " jcr:primaryType='jnt:page'><info jcr:primaryType='jnt:bigText' text='Boat tours'/></tours>", "text/xml").statusCode());
        assertEquals(200, post("/cms/render/default/en/sites/jxexp/tours.publish.do", "", "text/plain").statusCode());
        // One conditional variant for Coral plus the default; positionDefaultVariant "1" comes
        // after the one conditional variant.
        JSONObject personalization = new JSONObject().put("id", property("/tours", "jcr:uuid")).put("displayableName", "Tours")
                .put("isActive", true).put("displayStrategy", "matching-first").put("positionDefaultVariant", "1")
                .put("deletedVariants", "[]").put("variants", new JSONArray().put(variant("wem-personalization-variant-1", "Coral"))
                        .put(new JSONObject().put("isDefault", true).put("tab", "no-condition").put("filters", "[]")).toString());
        assertEquals(200, post("/cms/render/default/en/sites/jxexp/tours.createOrUpdatePersonalizationPage.do", new JSONObject()
                .put("personalization", personalization).put("publish", true).put("withWorkflow", false).toString(),
                "application/json").statusCode());
        // Waits up to 50 × 200 ms for the live page to link its variant tours/tours.
        for (int i = 0; i < 50 && !visit(CLIENT, "/tours.html").contains("/tours/tours.html"); i++) {
            Thread.sleep(200);
        }
        // The loop may end without the link, so its presence is asserted here.
        assertTrue(visit(CLIENT, "/tours.html").contains("/tours/tours.html"));

        // the removal republishes the live page: its variant is gone, its content kept
        assertEquals(200, post("/cms/render/default/en/sites/jxexp/tours.removeExperience.do", "", "text/plain").statusCode());
        // Visited right after the removal with no polling, so the change must already be live when
        // the action returns.
        String live = visit(CLIENT, "/tours.html");
        assertFalse(live.contains("/tours/tours.html"), live);
        assertTrue(live.contains("/tours/info.html"), live);
    }

    /**
     * Rewrites the shared test TEST with A as control, B, the given goal, maxHits and endsOn,
     * without publishing, then publishes only home/area. maxHits is sent as text, and a null
     * endsOn becomes the text "null" through String.valueOf.
     */
    private static void abTest(int allocationA, int allocationB, String goal, int maxHits, String endsOn) throws Exception {
        JSONArray variants = new JSONArray().put(new JSONObject().put("id", BANNER_A).put("isControlVariant", true)
                .put("allocation", allocationA)).put(new JSONObject().put("id", BANNER_B).put("isControlVariant", false)
                .put("allocation", allocationB));
        JSONObject optimization = new JSONObject().put("id", TEST).put("displayableName", "Banner").put("isActive", true)
                .put("isJavaScriptRendering", false).put("testEndStrategy", "winner").put("goalId", goal).put("maxHits", String.valueOf(maxHits))
                .put("deletedVariants", "[]").put("variants", variants.toString()).put("endsOn", String.valueOf(endsOn));
        assertEquals(200, post("/cms/render/default/en/sites/jxexp/home.updateOptimizationTest.do", new JSONObject()
                .put("type", "content").put("optimization", optimization).put("publish", false).put("withWorkflow", false)
                .toString(), "application/json").statusCode());
        // The update is sent with publish false, so this publish is what brings the new
        // allocations to live visits.
        assertEquals(200, post("/cms/render/default/en/sites/jxexp/home/area.publish.do", "", "text/plain").statusCode());
    }

    /** The banner a visitor of the area sees: exactly one, the other hidden. */
    private static String banner(HttpClient visitor) throws Exception {
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the markers
        // even at the end: "x<!--hidden variant-->" gives ["x", ""], one. With two banners exactly
        // one must be hidden.
        String area = visit(visitor, "/home/area.html");
        assertEquals(1, area.split("<!--hidden variant-->", -1).length - 1, area);
        return first("<h1>(banner[AB])</h1>", area);
    }

    @Test
    void anABTestSplitsVisitorsBetweenItsVariantsAndKeepsEachOnOne() throws Exception {
        // 50/50 split toward jxexp-goal, with maxHits 0 and no end date.
        abTest(50, 50, "jxexp-goal", 0, null);
        Set<String> seen = new HashSet<>();
        // Thirty cookieless visits, each a new visitor; with a 50/50 draw the chance of never
        // seeing one of the two banners is 2 × 0.5^30, about 1.9 in a billion.
        for (int i = 0; i < 30; i++) {
            seen.add(banner(CLIENT));
        }
        assertEquals(Set.of("bannerA", "bannerB"), seen);
        JSONObject editor = new JSONObject(post("/cms/render/default/en/sites/jxexp.initializeOptimizationTestEditor.do",
                new JSONObject().put("id", TEST).toString(), "application/json").body());
        // The editor's data must carry the allocation 50 that abTest just saved.
        assertTrue(editor.toString().contains("\"allocation\":50"), editor.toString());

        // This visitor keeps its cookies, so the later visits reach the server as the same
        // visitor, who must keep the banner drawn at first.
        HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String first = banner(visitor);
        for (int i = 0; i < 5; i++) {
            assertEquals(first, banner(visitor));
        }

        // a variant with no share of the traffic is never drawn
        abTest(0, 100, "jxexp-goal", 0, null);
        // With allocations 0 and 100, forty new visitors must all get banner B.
        for (int i = 0; i < 40; i++) {
            assertEquals("bannerB", banner(CLIENT));
        }
    }

    @Test
    void aPageTemplateTestRendersThePageWithTheDrawnTemplate() throws Exception {
        for (int i = 0; i < 5; i++) {
            // The setup's offerTest gives offer-a 0 and offer-b 100, so the live offers page must
            // render with offer-b on each of five visits.
            assertEquals("offer-b", first("<dt>pageTemplateName</dt><dd>([^<]*)</dd>", visit(CLIENT, "/offers.html")));
        }
    }

    /** A visit as the visitor's browser reports it: the test's event, and when the visitor converts, a page view. */
    private static void visitReported(String session, String goal, String variant, boolean converts) throws Exception {
        JSONObject site = new JSONObject().put("itemId", "jxexp").put("itemType", "site").put("scope", "jxexp");
        JSONArray events = new JSONArray().put(new JSONObject().put("eventType", "optimizationTestEvent").put("scope", "jxexp")
                .put("source", site).put("target", new JSONObject().put("itemId", TEST).put("itemType", "optimizationTest")
                        .put("scope", "jxexp").put("properties", new JSONObject().put("goalId", goal).put("variantId", variant))));
        if (converts) {
            events.put(new JSONObject().put("eventType", "view").put("scope", "jxexp").put("source", site).put("target",
                    new JSONObject().put("itemId", "jxexp-thanks").put("itemType", "page").put("scope", "jxexp").put("properties",
                            new JSONObject().put("pageInfo", new JSONObject().put("pageID", "jxexp-thanks").put("pagePath", "/thanks")
                                    .put("destinationURL", "http://127.0.0.1/thanks")))));
        }
        // context.json is called without credentials, as a visitor's browser calls it.
        String answer = CLIENT.send(HttpRequest.newBuilder(URI.create(System.getProperty("contextserver.url") + "/context.json"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(new JSONObject()
                        .put("sessionId", session).put("source", site).put("events", events).toString())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The server must process every event sent: 1 without a conversion, 2 with one.
        assertEquals(events.length(), new JSONObject(answer).getInt("processedEvents"), answer);
    }

    /** A goal of the context server: reached by a visitor who saw the test's variant and then viewed a page. */
    private static void goal(String goal) throws Exception {
        String karaf = "Basic " + Base64.getEncoder().encodeToString("karaf:karaf".getBytes(StandardCharsets.UTF_8));
        JSONObject start = new JSONObject().put("type", "eventTypeCondition").put("parameterValues", new JSONObject()
                .put("eventTypeId", "optimizationTestEvent"));
        JSONObject target = new JSONObject().put("type", "eventTypeCondition").put("parameterValues", new JSONObject()
                .put("eventTypeId", "view"));
        assertEquals(204, CLIENT.send(HttpRequest.newBuilder(URI.create(System.getProperty("contextserver.url") + "/cxs/goals"))
                .header("Authorization", karaf).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
                        .ofString(new JSONObject().put("metadata", new JSONObject().put("id", goal).put("name", goal)
                                .put("scope", "jxexp").put("enabled", true)).put("startEvent", start).put("targetEvent", target)
                                .toString())).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /**
     * Reads the test through the editor action and returns the isControlVariant flag of the
     * variant with that id, or false when no variant has it.
     */
    private static boolean isControl(String variant) throws Exception {
        JSONArray variants = new JSONObject(post("/cms/render/default/en/sites/jxexp.initializeOptimizationTestEditor.do",
                new JSONObject().put("id", TEST).toString(), "application/json").body()).getJSONObject("optimization")
                .getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            if (variants.getJSONObject(i).getString("id").equals(variant)) {
                return variants.getJSONObject(i).getBoolean("isControlVariant");
            }
        }
        return false;
    }

    @Test
    void onItsEndDateAnABTestTakesItsBestVariantAsControl() throws Exception {
        // A goal id made unique with nanoTime, so earlier runs' events do not count toward this
        // goal.
        String goal = "jxexpend" + System.nanoTime();
        goal(goal);
        Thread.sleep(3000); // the context server takes up the goal's rules
        // Only banner B's visitor converts, which makes B the better variant once the test ends.
        visitReported(goal + "-1", goal, BANNER_A, false);
        visitReported(goal + "-2", goal, BANNER_B, true);
        // Ends the test 4 seconds from now; Instant.toString gives ISO-8601 UTC text, and
        // truncating to milliseconds drops nanosecond digits.
        abTest(50, 50, goal, 0, java.time.Instant.now().plusSeconds(4).truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString());
        // Before the end date the configured control, A, is still the control.
        assertTrue(isControl(BANNER_A));
        // Polls up to 100 × 100 ms, about 10 seconds past the call, for B to be made control.
        for (int i = 0; i < 100 && !isControl(BANNER_B); i++) {
            Thread.sleep(100);
        }
        assertTrue(isControl(BANNER_B));
        assertFalse(isControl(BANNER_A));
    }

    @Test
    void theHitsOfAnABTestAreCountedAndAtItsMaximumTheBestVariantBecomesTheControl() throws Exception {
        // A unique goal id, as in the end-date test, so only this run's four visits count toward
        // it.
        String goal = "jxexpgoal" + System.nanoTime();
        goal(goal);
        // maxHits 4 matches the four visits reported below, so the fourth hit reaches the maximum.
        abTest(50, 50, goal, 4, null);
        Thread.sleep(3000); // the context server takes up the goal's rules
        // banner A converts one visitor of two, banner B both of its visitors
        visitReported(goal + "-1", goal, BANNER_A, true);
        visitReported(goal + "-2", goal, BANNER_A, false);
        visitReported(goal + "-3", goal, BANNER_B, true);
        visitReported(goal + "-4", goal, BANNER_B, true);

        // the job runs every minute
        JSONObject test = null;
        // Checks every second for up to 80 seconds, enough for one run of the job; test is null on
        // the first pass, and each pass sleeps before it reads.
        for (int i = 0; i < 80 && (test == null || test.getLong("hits") < 4); i++) {
            Thread.sleep(1000);
            test = new JSONObject(post("/cms/render/default/en/sites/jxexp.initializeOptimizationTestEditor.do",
                    new JSONObject().put("id", TEST).toString(), "application/json").body()).getJSONObject("optimization");
        }
        // If polling ran out, test holds the last reading and this assert shows it.
        assertEquals(4, test.getLong("hits"));
        JSONArray variants = test.getJSONArray("variants");
        for (int i = 0; i < variants.length(); i++) {
            // Each variant's flag must equal whether it is banner B: B is control and A is not,
            // since B converted 2 of 2 against A's 1 of 2.
            assertEquals(BANNER_B.equals(variants.getJSONObject(i).getString("id")), variants.getJSONObject(i)
                    .getBoolean("isControlVariant"), test.toString());
        }
    }
}
