package org.selveno.modules.augmentedsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.selveno.modules.augmentedsearch.IndexedSite.assertJson;
import static org.selveno.modules.augmentedsearch.IndexedSite.graphql;
import static org.selveno.modules.augmentedsearch.SearchIT.paths;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScore;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConfig;

/** The rules the search rests on: ACL, workspace, filters, disjunctive facets, paging, boosts, function scores, facet ranges. */
class SearchRulesIT {

    static final String SITE = "siteKeys: [\"travel\"], language: \"en\"";
    static final String MOUNTAIN = "filters: {custom: {term: [{operation: OR, terms: [{field: \"jgql:tags\", value: \"mountain\"}]}]}}";

    @BeforeAll
    static void site() throws Exception {
        IndexedSite.start();
    }

    static JSONObject results(String arguments, String resultsArguments, boolean asRoot) throws Exception {
        return graphql("{ search(q: \"hiking\", " + SITE + arguments + ") { results" + resultsArguments
                + " { totalHits hasMore hits { path } } } }", asRoot).getJSONObject("search").getJSONObject("results");
    }

    @Test
    void aGuestDoesNotFindAPageHeMayNotRead() throws Exception {
        Set<String> forGuest = paths(results("", "", false).getJSONArray("hits"));
        assertEquals(5, forGuest.size(), forGuest.toString());
        assertFalse(forGuest.contains("/sites/travel/home/members"));
        assertTrue(paths(results("", "", true).getJSONArray("hits")).contains("/sites/travel/home/members"));
    }

    @Test
    void theWorkspaceDecidesWhichContentIsFound() throws Exception {
        assertFalse(paths(results("", "", true).getJSONArray("hits")).contains("/sites/travel/home/draft"));
        assertTrue(paths(results(", workspace: EDIT", "", true).getJSONArray("hits")).contains("/sites/travel/home/draft"));
    }

    @Test
    void filtersNarrowTheHits() throws Exception {
        assertEquals(Set.of("/sites/travel/home/alps", "/sites/travel/home/dolomites", "/sites/travel/home/pyrenees"),
                paths(results(", " + MOUNTAIN, "", true).getJSONArray("hits")));
        assertEquals(Set.of("/sites/travel/home/news"), paths(results(", filters: {created: {after: \""
                + IndexedSite.beforeNews + "\"}}", "", true).getJSONArray("hits")));
    }

    @Test
    void aDisjunctiveFacetIgnoresTheFilterOnItsOwnField() throws Exception {
        String facet = "{ search(q: \"hiking\", " + SITE + ", " + MOUNTAIN + ") { termFacet(field: \"jgql:tags\", disjunctive: %s)"
                + " { data { value count } } } }";
        assertJson("[{\"count\":3,\"value\":\"mountain\"}]", graphql(String.format(facet, false), true)
                .getJSONObject("search").getJSONObject("termFacet").getJSONArray("data"));
        assertJson("[{\"count\":3,\"value\":\"mountain\"},{\"count\":1,\"value\":\"sea\"}]", graphql(String.format(facet, true), true)
                .getJSONObject("search").getJSONObject("termFacet").getJSONArray("data"));
    }

    @Test
    void pagesFollowTheSortAndSayWhetherMoreFollow() throws Exception {
        String sort = "(page: %d, size: 2, sortBy: [{field: \"j:nodePath\", dir: ASC}])";
        JSONObject second = results("", String.format(sort, 1), true);
        assertEquals(6, second.getInt("totalHits"));
        assertEquals(List.of("/sites/travel/home/dolomites", "/sites/travel/home/members"), second.getJSONArray("hits")
                .toList().stream().map(hit -> ((java.util.Map<?, ?>) hit).get("path")).toList());
        assertTrue(second.getBoolean("hasMore"));
        JSONObject last = results("", String.format(sort, 2), true);
        assertEquals(2, last.getJSONArray("hits").length());
        assertFalse(last.getBoolean("hasMore"));
    }

    @Test
    void boostsChangeTheOrder() throws Exception {
        String search = "{ search(q: \"spain\", " + SITE + ", boosts: {%s: 10}) { results { hits { path } } } }";
        assertEquals("/sites/travel/home/coast", graphql(String.format(search, "main"), true).getJSONObject("search")
                .getJSONObject("results").getJSONArray("hits").getJSONObject(0).getString("path"));
        assertEquals("/sites/travel/home/pyrenees", graphql(String.format(search, "content"), true).getJSONObject("search")
                .getJSONObject("results").getJSONArray("hits").getJSONObject(0).getString("path"));
    }

    @Test
    void aFunctionScoreWeighsTheHitsItSelects() throws Exception {
        // as uploadFunction stores one past its licence check, once validated
        FunctionScoreConfig.addFunctionScore(new FunctionScore("newsFirst", "news first",
                "{\"functions\": [{\"filter\": {\"term\": {\"jgql:systemName\": \"news\"}}, \"weight\": 1000}], \"boost_mode\": \"multiply\"}"));
        String search = "{ search(q: \"hiking\", " + SITE + ", functionScoreId: \"%s\") { results { hits { path score } } } }";
        JSONObject weighed = graphql(String.format(search, "newsFirst"), true).getJSONObject("search").getJSONObject("results")
                .getJSONArray("hits").getJSONObject(0);
        assertEquals("/sites/travel/home/news", weighed.getString("path"));
        double plain = graphql(String.format(search, "none"), true).getJSONObject("search").getJSONObject("results")
                .getJSONArray("hits").toList().stream().map(hit -> new JSONObject((java.util.Map<?, ?>) hit))
                .filter(hit -> hit.getString("path").equals("/sites/travel/home/news")).findFirst().orElseThrow().getDouble("score");
        assertEquals(1000 * plain, weighed.getDouble("score"), plain);
    }

    @Test
    void aNumberRangeFacetOfTheDeprecatedSearchAnswersTheRangeAsked() throws Exception {
        JSONArray data = graphql("{ jcr { searches(siteKey: \"travel\", language: \"en\", workspace: LIVE) { search(q: \"hiking\","
                + " facets: {numberRange: [{field: \"jcr:created\", ranges: [{name: \"all\", gte: 0, lte: 9000000000000}, {name: \"early\", lte: 9000000000000}]}]}) {"
                + " facets { data { ... on NumberRangeValue { count range { gte lte } } } } } } } }", true).getJSONObject("jcr")
                .getJSONObject("searches").getJSONObject("search").getJSONArray("facets").getJSONObject(0).getJSONArray("data");
        JSONObject facet = data.getJSONObject(1);
        assertEquals(6, facet.getInt("count"));
        assertEquals(0, facet.getJSONObject("range").getDouble("gte"));
        assertEquals(9e12, facet.getJSONObject("range").getDouble("lte"));
        // an open side is no bound
        assertTrue(data.getJSONObject(0).getJSONObject("range").isNull("gte"));
    }
}
