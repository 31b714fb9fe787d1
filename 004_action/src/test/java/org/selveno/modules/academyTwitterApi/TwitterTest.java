/*
 * Starts one TwitterServer for the whole class and points the module's REST base URL at it. It
 * also imports the sites into the shared host before any test runs. Most tests post form
 * parameters to the manageTwitterAccount action of a site's home page and read the JSON reply. The
 * last test calls TwitterUtil directly under a root session.
 */
package org.selveno.modules.academyTwitterApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;
import org.selveno.modules.academyTwitterApi.action.TwitterUtil;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.stubs.twitter.TwitterServer;

import twitter4j.Status;

/** The tweets action and the page bean on the host, against the Twitter stand-in. */
class TwitterTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static TwitterServer twitter;
    private static String base;
    private static String auth;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port, read back with getPort. It answers from
        // tweets.json, read from the classpath as UTF-8.
        twitter = TwitterServer.start(0, new JSONObject(new String(TwitterServer.class
                .getResourceAsStream("/tweets.json").readAllBytes(), StandardCharsets.UTF_8)));
        // TwitterConfiguration reads this system property each time it builds a configuration, and
        // the property wins over twitter.properties, so every client built afterwards calls the
        // local server.
        System.setProperty("twitter.restBaseURL", "http://127.0.0.1:" + twitter.getPort() + "/1.1/");
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort() + "/cms/render/default/en/sites/";
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        String sites = Files.readString(Path.of("example/site.xml"))
                + "<nokeys xmlns:jcr='http://www.jcp.org/jcr/1.0' jcr:primaryType='jnt:virtualsite'>"
                + "<twitterSettings jcr:primaryType='nt:unstructured' consumerKey='other'/><home jcr:primaryType='jnt:page'/>"
                + "</nokeys>";
        // The lookahead splits the text just before "<nokeys" without consuming it. This gives two
        // XML documents, the example sites and nokeys, and each is imported with its own request.
        for (String site : sites.split("(?=<nokeys)")) {
            assertEquals(200, send("", "import", site, "text/xml").statusCode());
        }
    }

    @AfterAll
    static void stop() {
        twitter.stop();
    }

    /**
     * The base ends in "sites/", so the trailing slash is dropped before the path is added. An
     * empty path with "import" posts to ".../sites.import.do", while "/academy/home" with
     * "manageTwitterAccount" posts to ".../sites/academy/home.manageTwitterAccount.do".
     */
    private static HttpResponse<String> send(String path, String action, String body, String type) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base.substring(0, base.length() - 1) + path + "."
                + action + ".do")).header("Authorization", auth).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> manage(String site, String parameters) throws Exception {
        return send("/" + site + "/home", "manageTwitterAccount", parameters, "application/x-www-form-urlencoded");
    }

    /**
     * toList turns each tweet into a Map, and its "id" is read as a Number and widened to long,
     * keeping the reply's order.
     */
    private static List<Long> ids(JSONArray tweets) {
        return tweets.toList().stream().map(tweet -> ((Number) ((java.util.Map<?, ?>) tweet).get("id")).longValue())
                .collect(Collectors.toList());
    }

    @Test
    void searchAnswersTheTweetsThatCarryTheHashtag() throws Exception {
        // Connects academy first, so the search below runs with an authenticated client.
        manage("academy", "action=connectorConnection");
        HttpResponse<String> response = manage("academy", "action=searchConnection&hashtag="
                + URLEncoder.encode("#OpenDay", StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(response.body());
        assertEquals("success", answer.getString("result"));
        JSONArray tweets = answer.getJSONArray("twitts");
        assertEquals(List.of(5004L, 5002L), ids(tweets));
        assertEquals("campusnews", tweets.getJSONObject(1).getJSONObject("user").getString("screen_name"));

        // An empty hashtag and a missing hashtag both still answer a twitts array, with no
        // entries.
        assertEquals(0, new JSONObject(manage("academy", "action=searchConnection&hashtag=").body())
                .getJSONArray("twitts").length());
        assertEquals(0, new JSONObject(manage("academy", "action=searchConnection").body())
                .getJSONArray("twitts").length());
    }

    @Test
    void timelineAndConnectionFollowTheSiteAccount() throws Exception {
        assertTrue(new JSONObject(manage("academy", "action=connectorConnection").body()).getBoolean("authenticated"));
        assertEquals(List.of(5004L, 5001L), ids(new JSONObject(manage("academy", "action=timelineConnection").body())
                .getJSONArray("twitts")));

        // another site's timeline is read with that site's settings, not the client built for academy
        assertEquals(0, new JSONObject(manage("nokeys", "action=timelineConnection").body()).getJSONArray("twitts")
                .length());
        // nokeys has only a consumerKey in its settings, so connecting fails. Its timeline stays
        // empty before and after that attempt.
        assertFalse(new JSONObject(manage("nokeys", "action=connectorConnection").body()).getBoolean("authenticated"));
        assertEquals(0, new JSONObject(manage("nokeys", "action=timelineConnection").body()).getJSONArray("twitts")
                .length());
        // Reconnects academy after nokeys was used.
        manage("academy", "action=connectorConnection");
    }

    @Test
    void requestsWithoutActionOrSettingsAreRefused() throws Exception {
        // A request with no action parameter is refused with 400.
        assertEquals(400, manage("academy", "hashtag=x").statusCode());
        assertEquals(200, send("", "import", "<bare xmlns:jcr='http://www.jcp.org/jcr/1.0' "
                + "jcr:primaryType='jnt:virtualsite'><home jcr:primaryType='jnt:page'/></bare>", "text/xml").statusCode());
        // bare has no twitterSettings node, so the action answers 404.
        assertEquals(404, manage("bare", "action=searchConnection&hashtag=x").statusCode());
        // An unknown action gives 200-style handling with an empty body rather than an error
        // status.
        assertEquals("", manage("academy", "action=unknown").body());
    }

    @Test
    void pageBeanListsTheFacultyHashtagTweets() throws Exception {
        JCRSessionFactory factory = JCRSessionFactory.getInstance();
        factory.setCurrentUser(new SelvenoUser("root"));
        try {
            // The events page sits under science, and TwitterUtil takes its hashtag from the page
            // and site set in the render context.
            JCRNodeWrapper events = factory.getCurrentUserSession().getNode("/sites/academy/home/science/events");
            RenderContext renderContext = new RenderContext(null, null, factory.getCurrentUser());
            renderContext.setSite(events.getResolveSite());
            renderContext.setMainResource(new Resource(events, "html", "default", "page"));
            TwitterUtil bean = new TwitterUtil();
            bean.setRenderContext(renderContext);
            assertEquals(List.of(5004L, 5002L), bean.getTwittsByTag().stream().map(Status::getId)
                    .collect(Collectors.toList()));
            assertEquals("#OpenDay", bean.getHashtag());
            assertEquals(List.of(5004L, 5001L), bean.getPerfilTwitts().stream().map(Status::getId)
                    .collect(Collectors.toList()));
            assertTrue(bean.isAuthenticated());
        } finally {
            // Closing the sessions in finally keeps root's sessions from outliving the test, even
            // when an assertion fails.
            factory.closeAllSessions();
        }
    }
}
