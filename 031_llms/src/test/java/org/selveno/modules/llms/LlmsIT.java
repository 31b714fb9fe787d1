/*
 * Runs the module's GraphQL operations and served files over HTTP against the example site read
 * from example/site.xml, keyed acme, as root or as a guest. Setup imports and publishes the site
 * only when its live home answers 404, so later test classes in the same JVM reuse it. send posts
 * with credentials and fails on any status other than 200; get reads with or without credentials.
 * graphql returns the llms data object, or an object whose error field holds the first error
 * message. Tests share the site: the settings test restores what it changes, and the save tests
 * overwrite the stored files.
 */
package org.selveno.modules.llms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;

/** The jobs of the module, run on the host as a user runs them, on the README's example site. */
class LlmsIT {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The first %s is the site key and the second the full flag as a bare GraphQL boolean;
     * formatted("acme", false) ends in full: false.
     */
    static final String GENERATE = "generate(siteKey: \"%s\", language: \"en\", baseUrl: \"https://acme.example\", full: %s)";
    static String base;
    static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        importSite("acme", Files.readString(Path.of("example/site.xml")));
    }

    /** Imports and publishes a site, once per test JVM. */
    static void importSite(String key, String xml) throws Exception {
        // Unauthenticated live render: a 404 means the site has not been imported yet.
        if (get("/cms/render/live/en/sites/" + key + ".html", false).statusCode() == 404) {
            // Publishing is needed for the live URLs and guest renders the tests read.
            send("/cms/render/default/en/sites.import.do", "text/xml", xml);
            send("/cms/render/default/en/sites/" + key + ".publish.do", "text/plain", "");
        }
    }

    static HttpResponse<String> send(String path, String type, String body) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", auth).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    /**
     * Extra headers come as name, value pairs; HttpRequest.Builder.headers rejects an empty array,
     * hence the length check.
     */
    static HttpResponse<String> get(String path, boolean signedIn, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send((signedIn ? request.header("Authorization", auth) : request).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The llms part of a GraphQL answer, or the first error message as "error". */
    static JSONObject graphql(String query) throws Exception {
        // Wraps the query as {"query": …}; send asserts 200, so GraphQL errors must arrive in a
        // 200 answer to be read here.
        JSONObject answer = new JSONObject(send("/modules/graphql", "application/json",
                new JSONObject().put("query", query).toString()).body());
        // An errors field takes precedence over data, even if data is also present.
        return answer.has("errors") ? new JSONObject().put("error",
                answer.getJSONArray("errors").getJSONObject(0).getString("message"))
                : answer.getJSONObject("data").getJSONObject("llms");
    }

    /**
     * keys and values are GraphQL list literals inserted as they are, e.g. ["includedNodeTypes"].
     */
    static JSONArray saveSettings(String site, String keys, String values) throws Exception {
        return graphql("mutation { llms { saveSettings(siteKey: \"" + site + "\", keys: " + keys + ", values: "
                + values + ") { key value error detail } } }").getJSONArray("saveSettings");
    }

    /** Sets one setting of a site, then waits until the site's configuration is in force. */
    static void setting(String site, String key, String value) throws Exception {
        // The save answer is not checked; the loop below detects whether the value took effect.
        saveSettings(site, "[\"" + key + "\"]", "[\"" + value + "\"]");
        // Up to 50 reads 100 ms apart, about 5 s, looking for the key with exactly the new value.
        for (int i = 0; i < 50; i++) {
            JSONArray settings = graphql("{ llms { settings(siteKey: \"" + site + "\") { key value } } }")
                    .getJSONArray("settings");
            for (int j = 0; j < settings.length(); j++) {
                if (settings.getJSONObject(j).getString("key").equals(key)
                        && settings.getJSONObject(j).getString("value").equals(value)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail(key + " was not set to " + value);
    }

    @Test
    void generateListsThePublishedPages() throws Exception {
        JSONObject generation = graphql("{ llms { " + GENERATE.formatted("acme", false) + " { content pages } } }")
                .getJSONObject("generate");
        String content = generation.getString("content");
        // The index starts with the site title, a quoted tagline and the Home section; each entry
        // is a link to the live page under baseUrl followed by its description.
        assertTrue(content.startsWith("# ACME\n\n> Tools for roadrunner hunters\n\n## Home\n\n"), content);
        assertTrue(content.contains("- [About us](https://acme.example/cms/render/live/en/sites/acme/home/about.html):"
                + " Who we are and where we ship\n"), content);
        // The example site has four published pages listed.
        assertEquals(4, generation.getInt("pages"));
    }

    @Test
    void generateFullRendersEachPageAsTheGuest() throws Exception {
        JSONObject generation = graphql("{ llms { " + GENERATE.formatted("acme", true)
                + " { content pages failedPages cutBy } } }").getJSONObject("generate");
        String content = generation.getString("content");
        // In full mode each page follows a --- separator with its title and source URL, then its
        // body as a guest sees it.
        assertTrue(content.contains("\n---\n\n# About us\n\nSource: https://acme.example/cms/render/live/en/sites/acme/"
                + "home/about.html\n\n"), content);
        assertTrue(content.contains("Rockets, magnets and giant rubber bands"), content);
        assertEquals(0, generation.getJSONArray("failedPages").length());
        // A cutBy that is absent or null means the output was not truncated.
        assertFalse(generation.has("cutBy") && !generation.isNull("cutBy"));
    }

    @Test
    void savedSettingsChangeWhatTheSiteLists() throws Exception {
        // Lists only nodes with the given mixin; the finally block restores "" so other tests see
        // the full listing again.
        setting("acme", "includedNodeTypes", "jmix:llmsListed");
        try {
            String content = graphql("{ llms { " + GENERATE.formatted("acme", false) + " { content } } }")
                    .getJSONObject("generate").getString("content");
            assertTrue(content.contains("- [Products]"), content);
            assertFalse(content.contains("- [Drafts]"), content);
        } finally {
            setting("acme", "includedNodeTypes", "");
        }
    }

    @Test
    void saveStoresPublishesAndServesTheFiles() throws Exception {
        // The doubled backslashes become \n escapes inside the GraphQL string, so the stored files
        // end with newlines.
        assertTrue(graphql("mutation { llms { save(siteKey: \"acme\", llms: \"# ACME\\n\\n- [Home](/home)\\n\","
                + " llmsFull: \"# ACME in full\\n\", baseUrl: \"https://acme.example\") } }").getBoolean("save"));
        JSONObject status = graphql("{ llms { status(siteKey: \"acme\") { llms { served current } } } }")
                .getJSONObject("status").getJSONObject("llms");
        assertTrue(status.getBoolean("served") && status.getBoolean("current"));

        // The same file is served by the module path with a site parameter and by
        // /sites/acme/llms.txt; the ETag from one makes the other answer 304.
        HttpResponse<String> llms = get("/modules/llms?site=acme", false);
        assertEquals("# ACME\n\n- [Home](/home)\n", llms.body());
        assertEquals("# ACME in full\n", get("/sites/acme/llms-full.txt", false).body());
        String etag = llms.headers().firstValue("ETag").orElseThrow();
        assertEquals(304, get("/sites/acme/llms.txt", false, "If-None-Match", etag).statusCode());
        assertEquals(404, get("/modules/llms?site=nosuchsite", false).statusCode());
    }

    @Test
    void sectionFileIsSavedServedAndListed() throws Exception {
        // A section file is saved at a page path inside the site.
        assertTrue(graphql("mutation { llms { save(siteKey: \"acme\", path: \"/sites/acme/home/products\","
                + " llms: \"# Products\\n\") } }").getBoolean("save"));
        assertEquals("# Products\n", get("/sites/acme/home/products/llms.txt", false).body());
        assertTrue(graphql("{ llms { sections(siteKey: \"acme\") { path hasFiles } } }").getJSONArray("sections")
                .toString().contains("{\"path\":\"/sites/acme/home/products\",\"hasFiles\":true}"));
        // generate appends an llms.txt section linking each section file, described with its
        // page's description.
        assertTrue(graphql("{ llms { " + GENERATE.formatted("acme", false) + " { content } } }")
                .getJSONObject("generate").getString("content").endsWith("\n## llms.txt\n\n"
                        + "- [Products](https://acme.example/sites/acme/home/products/llms.txt): Rockets, magnets and giant rubber bands\n"));
        // A path outside the site is refused with an error message.
        assertEquals("Unknown section", graphql("mutation { llms { save(siteKey: \"acme\", path: \"/sites/other/x\","
                + " llms: \"x\") } }").getString("error"));
    }

    @Test
    void pageIsServedAsMarkdownWithItsFrontMatter() throws Exception {
        // A guest gets the page as markdown by replacing .html with .md.
        HttpResponse<String> page = get("/sites/acme/home/about.md", false);
        assertEquals(200, page.statusCode());
        assertEquals("text/markdown;charset=UTF-8", page.headers().firstValue("Content-Type").orElseThrow());
        // The front matter url uses the host address the request went to, not a configured
        // baseUrl.
        assertTrue(page.body().startsWith("---\ntitle: \"about\"\nurl: \"" + base + "/sites/acme/home/about.html\"\n"
                + "description: \"Who we are and where we ship\"\n---\n\n# about\n"), page.body());
        assertEquals(200, get("/cms/render/live/en/sites/acme/home/about.html.md", false).statusCode());
        // The md view itself answers the module's renders only.
        assertEquals(404, get("/cms/render/default/en/sites/acme/home/about.md", true).statusCode());
    }

    @Test
    void livePagesCarryTheDiscoveryLinks() throws Exception {
        // Saves an llms.txt first so the site has a file for the describedby link to point to; the
        // answer is not checked.
        graphql("mutation { llms { save(siteKey: \"acme\", llms: \"# ACME\\n\") } }");
        String live = get("/cms/render/live/en/sites/acme/home/about.html", false).body();
        assertTrue(live.contains("<head><link rel=\"alternate\" type=\"text/markdown\""
                + " href=\"/sites/acme/home/about.html.md\"/><link rel=\"describedby\" href=\"/sites/acme/llms.txt\"/>"),
                live);
        // The edit-mode render of the same page carries no markdown link.
        assertFalse(get("/cms/render/default/en/sites/acme/home/about.html", true).body().contains("text/markdown"));
    }

    @Test
    void startedGenerationReportsItsProgressUntilDone() throws Exception {
        // startGeneration returns an id that the progress query takes.
        String id = graphql("mutation { llms { startGeneration(siteKey: \"acme\", language: \"en\","
                + " baseUrl: \"https://acme.example\") } }").getString("startGeneration");
        String poll = "{ llms { generationProgress(siteKey: \"acme\", id: \"" + id + "\") { total done finished error"
                + " pages { state } generation { pages } } } }";
        JSONObject progress = graphql(poll).getJSONObject("generationProgress");
        // Up to 100 polls 100 ms apart, about 10 s, until finished is true.
        for (int i = 0; i < 100 && !progress.getBoolean("finished"); i++) {
            Thread.sleep(100);
            progress = graphql(poll).getJSONObject("generationProgress");
        }
        assertTrue(progress.getBoolean("finished"), progress.toString());
        // Total, done and the result's page count all match the four pages generate lists.
        assertEquals(4, progress.getInt("total"));
        assertEquals(4, progress.getInt("done"));
        assertEquals(4, progress.getJSONObject("generation").getInt("pages"));
        assertEquals("Unknown generation", graphql("{ llms { generationProgress(siteKey: \"acme\", id: \"x\")"
                + " { done } } }").getString("error"));
    }

    @Test
    void refusesGuestsAndWhatTheSiteDoesNotOffer() throws Exception {
        // Sent without credentials, so it cannot go through graphql(); only the body is checked,
        // not the status.
        HttpResponse<String> guest = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/modules/graphql"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(new JSONObject()
                        .put("query", "{ llms { rules(siteKey: \"acme\") { maxPages } } }").toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        assertTrue(guest.body().contains("Permission denied"), guest.body());
        // A language the site does not have is refused.
        assertEquals("Unknown language for this site", graphql("{ llms { generate(siteKey: \"acme\", language: \"de\","
                + " baseUrl: \"https://acme.example\", full: false) { pages } } }").getString("error"));
        // A baseUrl with a path after the host is refused.
        assertEquals("The public URL must be a scheme, a host and an optional port", graphql("{ llms { generate("
                + "siteKey: \"acme\", language: \"en\", baseUrl: \"https://acme.example/x\", full: false) { pages } } }")
                .getString("error"));
        // A site key containing ../ is refused as permission denied.
        assertEquals("Permission denied", graphql("{ llms { status(siteKey: \"../acme\") { llms { served } } } }")
                .getString("error"));
    }
}
