package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.selveno.host.SelvenoHost;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.stubs.elasticsearch7.ElasticsearchProcess;

/**
 * The README's example site "travel" on the host, indexed from behind the licence check (BehindTheLicenceCheck), once
 * per test JVM, with the role that lets guests read the site. The news page is made a second after the others,
 * the draft page after the publication.
 */
final class IndexedSite {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static String base;
    static String auth;
    static int esPort;
    /** A time between the creation of the site's pages and that of its news page. */
    static Instant beforeNews;

    private IndexedSite() {
    }

    static synchronized void start() throws Exception {
        if (beforeNews != null) {
            return;
        }
        esPort = ElasticsearchProcess.start(new File("../stubs/elasticsearch7"), 9610, 9612);
        System.setProperty("augmentedsearch.port", String.valueOf(esPort));
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        BehindTheLicenceCheck.start();
        BehindTheLicenceCheck.system(session -> {
            if (!session.nodeExists("/roles/reader")) {
                (session.nodeExists("/roles") ? session.getNode("/roles") : session.getRootNode().addNode("roles"))
                        .addNode("reader", "jnt:role").setProperty("j:permissionNames", new String[] {"jcr:read_live"});
                session.save();
            }
            return null;
        });
        send("/cms/render/default/en/sites/systemsite.import.do", "text/xml", Files.readString(Path.of("example/categories.xml")));
        send("/cms/render/default/en/sites/systemsite.publish.do", "text/plain", "");
        send("/cms/render/default/en/sites.import.do", "text/xml", Files.readString(Path.of("example/travel.xml")));
        Thread.sleep(1100);
        beforeNews = Instant.now();
        Thread.sleep(1100);
        send("/cms/render/default/en/sites/travel/home.import.do", "text/xml", Files.readString(Path.of("example/news.xml")));
        send("/cms/render/default/en/sites/travel.publish.do", "text/plain", "");
        send("/cms/render/default/en/sites/travel/home.import.do", "text/xml", Files.readString(Path.of("example/draft.xml")));
        BehindTheLicenceCheck.addSite("travel");
        long requested = System.currentTimeMillis();
        BehindTheLicenceCheck.esService().reIndexUsingJob("travel", null, true);
        // the end of an indexation started by the job (adding the site's mixin may start one before), then the seven
        // pages below home in both workspaces and the draft in edit, with their content (added after the pages), and
        // the file in both workspaces with its text
        BehindTheLicenceCheck.waitUntil("the site's indexation", () -> BehindTheLicenceCheck.system(session -> {
            JCRNodeWrapper site = session.getNode("/sites/travel");
            return site.hasProperty("indexationStart") && site.hasProperty("indexationEnd")
                    && site.getProperty("indexationStart").getDate().getTimeInMillis() >= requested
                    && !site.getProperty("indexationEnd").getDate().before(site.getProperty("indexationStart").getDate());
        }));
        BehindTheLicenceCheck.waitUntil("the site's pages with their content, and its file", () -> count("en",
                "{\"nested\": {\"path\": \"jgql:nodes\", \"query\": {\"match_all\": {}}}}") == 15
                && count("file", "{\"exists\": {\"field\": \"jgql:file_content.en\"}}") == 2);
    }

    /** The number of the site's documents in the read index of a language or of files that match the query. */
    private static long count(String index, String query) throws Exception {
        HttpResponse<String> answer = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + esPort
                + "/selveno__" + index + "__read/_count")).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers
                .ofString("{\"query\": {\"bool\": {\"filter\": [{\"term\": {\"jgql:originSite\": \"travel\"}}, " + query + "]}}}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        return answer.statusCode() == 200 ? new JSONObject(answer.body()).getLong("count") : 0;
    }

    static HttpResponse<String> send(String path, String type, String body) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", auth).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    /** Fails unless the JSON array is the expected one, whatever the order of its objects' keys. */
    static void assertJson(String expected, JSONArray actual) {
        assertTrue(new JSONArray(expected).similar(actual), actual.toString());
    }

    /** The data of a GraphQL answer, as root or else as a guest; the first error message fails the test. */
    static JSONObject graphql(String query, boolean asRoot) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + "/modules/graphql"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("query", query).toString()));
        JSONObject answer = new JSONObject(CLIENT.send((asRoot ? request.header("Authorization", auth) : request).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(false, answer.has("errors"), answer.toString());
        return answer.getJSONObject("data");
    }
}
