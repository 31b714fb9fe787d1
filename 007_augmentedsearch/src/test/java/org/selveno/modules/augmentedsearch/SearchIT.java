package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.IndexedSite.assertJson;
import static org.selveno.modules.augmentedsearch.IndexedSite.graphql;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchHitV2;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResultsV2;
import org.selveno.modules.augmentedsearch.service.AugmentedSearchService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/** The search jobs, on the example site indexed from behind the licence check. */
class SearchIT {

    static final String SEARCH = "search(q: \"hiking\", siteKeys: [\"travel\"], language: \"en\")";

    @BeforeAll
    static void site() throws Exception {
        IndexedSite.start();
    }

    static Set<String> paths(JSONArray hits) {
        Set<String> paths = new TreeSet<>();
        hits.forEach(hit -> paths.add(((JSONObject) hit).getString("path")));
        return paths;
    }

    @Test
    void searchFindsThePagesOfAWordWithHighlights() throws Exception {
        JSONObject results = graphql("{ " + SEARCH + " { results { totalHits hits { path nodeType excerpt tags link"
                + " title: property(name: \"jgql:title\") } } } }", true).getJSONObject("search").getJSONObject("results");
        assertEquals(6, results.getInt("totalHits"));
        JSONObject alps = results.getJSONArray("hits").toList().stream().map(hit -> new JSONObject((java.util.Map<?, ?>) hit))
                .filter(hit -> hit.getString("path").endsWith("/alps")).findFirst().orElseThrow();
        assertEquals("jnt:page", alps.getString("nodeType"));
        assertTrue(alps.getString("excerpt").contains("<em>Hiking</em> from hut to hut"), alps.toString());
        assertEquals("[\"mountain\"]", alps.getJSONArray("tags").toString());
        assertEquals("/cms/render/live/en/sites/travel/home/alps.html", alps.getString("link"));
        assertEquals("The Alps", alps.getString("title"));
    }

    @Test
    void searchInFilesFindsAFileByItsText() throws Exception {
        JSONObject results = graphql("{ search(q: \"glaciers\", siteKeys: [\"travel\"], language: \"en\", searchIn: [FILES]) {"
                + " results { totalHits hits { path nodeType excerpt link } } } }", true).getJSONObject("search").getJSONObject("results");
        assertEquals(1, results.getInt("totalHits"));
        JSONObject guide = results.getJSONArray("hits").getJSONObject(0);
        assertEquals("jnt:file", guide.getString("nodeType"));
        assertEquals("A guide to the Alps: maps, huts and <em>glaciers</em>.", guide.getString("excerpt"));
        assertEquals("/files/live/sites/travel/files/guide.txt", guide.getString("link"));
    }

    @Test
    void termFacetCountsTheTags() throws Exception {
        JSONArray data = graphql("{ " + SEARCH + " { termFacet(field: \"jgql:tags\") { data { value count } } } }", true)
                .getJSONObject("search").getJSONObject("termFacet").getJSONArray("data");
        assertJson("[{\"count\":3,\"value\":\"mountain\"},{\"count\":1,\"value\":\"sea\"}]", data);
    }

    @Test
    void rangeFacetSplitsTheCreationDates() throws Exception {
        JSONArray data = graphql("{ " + SEARCH + " { rangeFacet(field: \"jcr:created\", ranges: [{name: \"older\", to: \""
                + IndexedSite.beforeNews + "\"}, {name: \"newer\", from: \"" + IndexedSite.beforeNews + "\"}]) { data { name count } } } }",
                true).getJSONObject("search").getJSONObject("rangeFacet").getJSONArray("data");
        assertJson("[{\"name\":\"older\",\"count\":5},{\"name\":\"newer\",\"count\":1}]", data);
    }

    @Test
    void numberRangeGivesTheLowestAndHighestValue() throws Exception {
        JSONObject range = graphql("{ " + SEARCH + " { numberRange(field: \"jcr:created\") { min max } } }", true)
                .getJSONObject("search").getJSONObject("numberRange");
        assertTrue(range.getDouble("min") < IndexedSite.beforeNews.toEpochMilli(), range.toString());
        assertTrue(range.getDouble("max") > IndexedSite.beforeNews.toEpochMilli(), range.toString());
    }

    @Test
    void treeFacetCountsTheCategoriesBelowARoot() throws Exception {
        String tree = "{ " + SEARCH + " { treeFacet(field: \"jgql:categorized_path\", rootPath: \"%s\") { data { value key rootPath count hasChildren } } } }";
        assertJson("[{\"hasChildren\":true,\"rootPath\":\"/outdoor\",\"count\":3,\"value\":\"Outdoor\",\"key\":\"outdoor\"}]",
                graphql(String.format(tree, "/"), true).getJSONObject("search").getJSONObject("treeFacet").getJSONArray("data"));
        assertJson("[{\"hasChildren\":false,\"rootPath\":\"/outdoor/hiking\",\"count\":2,\"value\":\"Hiking\",\"key\":\"hiking\"},"
                + "{\"hasChildren\":false,\"rootPath\":\"/outdoor/climbing\",\"count\":1,\"value\":\"Climbing\",\"key\":\"climbing\"}]",
                graphql(String.format(tree, "/outdoor"), true).getJSONObject("search").getJSONObject("treeFacet").getJSONArray("data"));
    }

    @Test
    void deprecatedSearchAnswersTheSameHitsWithTheirNodesAndFacets() throws Exception {
        JSONArray v2 = graphql("{ " + SEARCH + " { results { hits { path } } } }", true).getJSONObject("search")
                .getJSONObject("results").getJSONArray("hits");
        JSONObject v1 = graphql("{ jcr { searches(siteKey: \"travel\", language: \"en\", workspace: LIVE) { search(q: \"hiking\","
                + " facets: {term: [{field: \"jgql:tags\", minDocCount: 1}]}) { hits { path node { path } } facets { field data { ... on TermValue"
                + " { value count } } } } } } }", true).getJSONObject("jcr").getJSONObject("searches").getJSONObject("search");
        assertEquals(paths(v2), paths(v1.getJSONArray("hits")));
        JSONObject hit = v1.getJSONArray("hits").getJSONObject(0);
        assertEquals(hit.getString("path"), hit.getJSONObject("node").getString("path"));
        assertJson("[{\"field\":\"jgql:tags\",\"data\":[{\"count\":3,\"value\":\"mountain\"},{\"count\":1,\"value\":\"sea\"}]}]",
                v1.getJSONArray("facets"));
    }

    @Test
    void javaApiSearchesAsTheSessionUser() throws Exception {
        AugmentedSearchService service = BundleUtils.getOsgiService(AugmentedSearchService.class, null);
        JCRSessionWrapper session = JCRSessionFactory.getInstance().login(SelvenoUserManagerService.getInstance()
                .lookupUser("guest").getSelvenoUser(), "live", Locale.ENGLISH);
        GqlSearchResultsV2 results = service.search("glaciers", AugmentedSearchService.SearchIn.CONTENT, 10, 0, null, null, null,
                "travel", "en", "live", session, null, java.util.List.of("jgql:title"));
        assertEquals(1, results.getTotalHits());
        GqlSearchHitV2 hit = results.getHits().get(0);
        assertEquals("/sites/travel/home/alps", hit.getPath());
        assertEquals("The Alps", hit.getPropertyValue("jgql:title"));
    }

    @Test
    void nodeConvertsToItsIndexDocument() throws Exception {
        AugmentedSearchService service = BundleUtils.getOsgiService(AugmentedSearchService.class, null);
        JSONObject json = new JSONObject(service.convertToJSONForIndexation(JCRSessionFactory.getInstance()
                .getCurrentSystemSession("live", Locale.ENGLISH, null).getNode("/sites/travel/home/coast")));
        assertEquals("/sites/travel/home/coast", json.getString("jgql:nodePath"));
        assertEquals("live", json.getString("jgql:workspace"));
        assertEquals("[\"sea\"]", json.getJSONArray("jgql:tags").toString());
    }
}
