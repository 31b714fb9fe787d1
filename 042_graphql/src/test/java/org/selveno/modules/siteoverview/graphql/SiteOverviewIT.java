/*
 * site() builds root credentials from the host's settings, posts the SITE XML to the import action
 * and requires a 200. node() sends a GraphQL query for one path with the given field text and
 * returns the nodeByPath object. Each test checks the fields against the tree that SITE imports.
 */
package org.selveno.modules.siteoverview.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.SelvenoHost;

/** The site overview fields, asked over GraphQL of the host on a site imported as a user would. */
class SiteOverviewIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The tree is site "so" with three pages. news holds a list with a main-resource item. about's
     * list holds only subpage sub, which holds the main resource. hidden has j:invalidLanguages
     * de, a non-inheriting ACL of three entries, en and fr translations, and a part with only en.
     * Among the roles, reader and owner are in live-role and editor in edit-role.
     */
    private static final String SITE = "<so xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0'"
            + " jcr:primaryType='jnt:virtualsite'>"
            + "<news jcr:primaryType='jnt:page'><list jcr:primaryType='nt:unstructured'>"
            + "<item jcr:primaryType='nt:unstructured' jcr:mixinTypes='jmix:mainResource'/></list></news>"
            + "<about jcr:primaryType='jnt:page'><list jcr:primaryType='nt:unstructured'>"
            + "<sub jcr:primaryType='jnt:page'><text jcr:primaryType='nt:unstructured' jcr:mixinTypes='jmix:mainResource'/>"
            + "</sub></list></about>"
            + "<hidden jcr:primaryType='jnt:page' j:invalidLanguages='de'>"
            + "<j:acl jcr:primaryType='jnt:acl' j:inherit='false'>"
            + "<ace1 jcr:primaryType='jnt:ace' j:roles='reader'/><ace2 jcr:primaryType='jnt:ace' j:roles='editor'/>"
            + "<ace3 jcr:primaryType='jnt:externalAce' j:roles='owner'/>"
            + "</j:acl>"
            + "<j:translation_en jcr:primaryType='nt:unstructured'/><j:translation_fr jcr:primaryType='nt:unstructured'/>"
            + "<part jcr:primaryType='nt:unstructured'><j:translation_en jcr:primaryType='nt:unstructured'/></part>"
            + "</hidden>"
            + "<roles jcr:primaryType='nt:unstructured'><reader jcr:primaryType='jnt:role' j:roleGroup='live-role'/>"
            + "<editor jcr:primaryType='jnt:role' j:roleGroup='edit-role'/><owner jcr:primaryType='jnt:role' j:roleGroup='live-role'/></roles>"
            + "</so>";
    /**
     * Set once in site() and read by node() in every test.
     */
    private static String base;
    private static String auth;

    @BeforeAll
    static void site() throws Exception {
        SelvenoHost host = SelvenoHost.shared();
        base = "http://127.0.0.1:" + host.getPort();
        auth = "Basic " + Base64.getEncoder().encodeToString(("root:" + host.getSetting("root.password"))
                .getBytes(StandardCharsets.UTF_8));
        // The import runs as root with the same credentials the queries use.
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/cms/render/default/en/sites.import.do"))
                .header("Authorization", auth).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(SITE)).build(), HttpResponse.BodyHandlers.ofString())
                .statusCode());
    }

    private static JSONObject node(String path, String fields) throws Exception {
        // The path goes in as a GraphQL variable, but the field text is spliced in raw, which lets
        // callers pass aliases and arguments.
        String query = "query($path: String!) { jcr { nodeByPath(path: $path) { " + fields + " } } }";
        String body = new JSONObject().put("query", query).put("variables", new JSONObject().put("path", path))
                .toString();
        String answer = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/modules/graphql"))
                .header("Authorization", auth).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // If the response has no data, getJSONObject throws JSONException and the test fails.
        return new JSONObject(answer).getJSONObject("data").getJSONObject("jcr").getJSONObject("nodeByPath");
    }

    @Test
    void hasRowsFollowsTheDisplayRule() throws Exception {
        // jnt:page is the only structure type in this field.
        String rows = "siteOverviewHasRows(structureTypes: [\"jnt:page\"])";
        // news expects rows because its list holds the main resource directly.
        assertEquals(true, node("/sites/so/news", rows).getBoolean("siteOverviewHasRows"));
        // about expects none, since its list holds only the subpage sub.
        assertEquals(false, node("/sites/so/about", rows).getBoolean("siteOverviewHasRows"));
        assertEquals(true, node("/sites/so", rows).getBoolean("siteOverviewHasRows"));
        // The main-resource item itself is expected to have no rows.
        assertEquals(false, node("/sites/so/news/list/item", rows).getBoolean("siteOverviewHasRows"));
    }

    @Test
    void visibilityConditionsCountSubNodesOnlyWhenAsked() throws Exception {
        // Aliases ask the same field twice in one query, without and with sub-nodes.
        String field = "own: siteOverviewHasVisibilityConditions(subNodes: false) "
                + "all: siteOverviewHasVisibilityConditions(subNodes: true)";
        JSONObject hidden = node("/sites/so/hidden", field);
        // hidden has j:invalidLanguages and its own ACL, so it is expected to have conditions of
        // its own.
        assertEquals(true, hidden.getBoolean("own"));
        JSONObject site = node("/sites/so", field);
        // The site node carries none itself but has hidden below it, so only "all" is true.
        assertEquals(false, site.getBoolean("own"));
        assertEquals(true, site.getBoolean("all"));
    }

    @Test
    void liveRolesKeepOnlyLiveRolesOfInternalAces() throws Exception {
        JSONObject roles = node("/sites/so/hidden", "siteOverviewLiveRoles(subNodes: false) { names inherited }")
                .getJSONObject("siteOverviewLiveRoles");
        // editor is dropped because its role group is edit-role, and owner is dropped because its
        // entry is a jnt:externalAce.
        assertEquals("[\"reader\"]", roles.getJSONArray("names").toString());
        // false matches j:inherit='false' on hidden's ACL.
        assertEquals(false, roles.getBoolean("inherited"));
    }

    @Test
    void missingTranslationsKeepTheAskedOrder() throws Exception {
        String field = "own: siteOverviewMissingTranslations(languages: [\"de\", \"fr\", \"en\"], subNodes: false) "
                + "all: siteOverviewMissingTranslations(languages: [\"fr\", \"de\", \"en\"], subNodes: true)";
        JSONObject hidden = node("/sites/so/hidden", field);
        // hidden has en and fr translations, so of de, fr and en only de is missing, in the asked
        // order.
        assertEquals("[\"de\"]", hidden.getJSONArray("own").toString());
        // With sub-nodes, part lacks fr (it has only en), so fr joins de, listed in the asked
        // order fr, de.
        assertEquals("[\"fr\",\"de\"]", hidden.getJSONArray("all").toString());
    }
}
