package org.selveno.modules.llms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;

/** The jobs of the module, run on the host as a user runs them, on the README's example site. */
class LlmsIT {

    static final HttpClient CLIENT = HttpClient.newHttpClient();
    static String base;
    static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        if (get("/cms/render/live/en/sites/acme.html", false).statusCode() == 404) {
            send("/cms/render/default/en/sites.import.do", "text/xml", Files.readString(Path.of("example/site.xml")));
            send("/cms/render/default/en/sites/acme.publish.do", "text/plain", "");
        }
    }

    static HttpResponse<String> send(String path, String type, String body) throws Exception {
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", auth).header("Content-Type", type)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    static HttpResponse<String> get(String path, boolean signedIn) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        return CLIENT.send((signedIn ? request.header("Authorization", auth) : request).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** The data of a GraphQL answer, or its first error message as "error". */
    static JSONObject graphql(String query) throws Exception {
        JSONObject answer = new JSONObject(send("/modules/graphql", "application/json",
                new JSONObject().put("query", query).toString()).body());
        return answer.has("errors") ? new JSONObject().put("error",
                answer.getJSONArray("errors").getJSONObject(0).getString("message")) : answer.getJSONObject("data");
    }

    @Test
    void generateListsThePublishedPages() throws Exception {
        String content = graphql("{ llms { generate(siteKey: \"acme\", language: \"en\", baseUrl: \"https://acme.example\","
                + " full: false) { content pages } } }").getJSONObject("llms").getJSONObject("generate")
                .getString("content");
        assertTrue(content.startsWith("# ACME\n\n> Tools for roadrunner hunters\n\n## Home\n\n"), content);
        assertTrue(content.contains("- [About us](https://acme.example/cms/render/live/en/sites/acme/home/about.html):"
                + " Who we are and where we ship\n"), content);
        assertTrue(content.contains("- [Products](https://acme.example/cms/render/live/en/sites/acme/home/products.html)"),
                content);
    }
}
