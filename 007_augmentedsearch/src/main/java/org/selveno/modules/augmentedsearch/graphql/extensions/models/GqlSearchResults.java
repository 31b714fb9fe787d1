/*
 * Presents one page of Elasticsearch search results as a GraphQL type, joining the main query
 * response with the facets, limit and offset carried by a GqlSearchResponse. Each call to getHits
 * wraps the page's hits anew, handing each the site, workspace, language and user session. The
 * nested EmptyGqlSearchResults overrides all six GraphQL getters with zero or empty values, since
 * the private no-argument constructor it uses leaves every field null.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;

/**
 * Class that represents search result objects in GraphQL schema
 */
@GraphQLName("searchResults")
@GraphQLDescription("Object with search results")
public class GqlSearchResults {

    /**
     * Only the main query response is kept; facets arrive already built in the GqlSearchResponse.
     */
    private SearchResponse searchResponse;
    private List<GqlSearchFacet> facets;
    private Integer limit;
    private Integer offset;
    private JCRSiteNode siteNode;
    private NodeQueryExtensions.Workspace workspace;
    private String language;
    private JCRSessionWrapper currentUserSession;

    /**
     * Leaves every field null; only the nested empty subclass uses it, and its overrides never
     * read the fields.
     */
    private GqlSearchResults() {
    }

    public GqlSearchResults(GqlSearchResponse searchResponse, JCRSiteNode siteNode, NodeQueryExtensions.Workspace workspace, String language, JCRSessionWrapper currentUserSession) {
        this.searchResponse = searchResponse.getMainQueryResponse();
        this.facets = searchResponse.getFacets();
        this.limit = searchResponse.getLimit();
        this.offset = searchResponse.getOffset();
        this.siteNode = siteNode;
        this.workspace = workspace;
        this.language = language;
        this.currentUserSession = currentUserSession;
    }

    @GraphQLField
    @GraphQLName("hits")
    @GraphQLDescription("Array of hits based on the search query")
    public List<GqlSearchHit> getHits() {
        // The initial capacity comes from GqlSearchResultsV2; the list grows beyond it when the
        // page holds more hits.
        List<GqlSearchHit> searchHits = new ArrayList<>(GqlSearchResultsV2.INITIAL_CAPACITY);
        SearchHits hits = searchResponse.getHits();
        // New wrappers are created on every call, one per hit on the returned page.
        for (SearchHit hit : hits) {
            searchHits.add(new GqlSearchHit(hit, siteNode, workspace, language, currentUserSession));
        }
        return searchHits;
    }

    @GraphQLField
    @GraphQLName("facets")
    @GraphQLDescription("Array of facets to narrow down the search")
    public List<GqlSearchFacet> getFacets() {
        return facets;
    }

    @GraphQLField
    @GraphQLName("hitsOnPage")
    @GraphQLDescription("Number of hits on page")
    public long getHitsOnPage() {
        // Counts only the hits returned on this page, unlike totalHits, which counts all matches.
        return searchResponse.getHits().getHits().length;
    }

    @GraphQLField
    @GraphQLName("totalHits")
    @GraphQLDescription("Total number of hits")
    public long getTotalHits() {
        // Reads the count from TotalHits and ignores its relation, which tells whether the count
        // is exact or a lower bound.
        return searchResponse.getHits().getTotalHits().value;
    }

    @GraphQLField
    @GraphQLName("hasMore")
    @GraphQLDescription("This flag indicates that more data is available by using different filters")
    public boolean getHasMore() {
        // With limit 10 and offset 20, a total of 35 gives 30 < 35, so true; a total of 30 gives
        // false.
        return limit + offset < getTotalHits();
    }

    @GraphQLField
    @GraphQLName("took")
    @GraphQLDescription("Time taken by query")
    public String getTook() {
        return searchResponse.getTook().toString();
    }

    public static class EmptyGqlSearchResults extends GqlSearchResults {

        public EmptyGqlSearchResults() {
            super();
        }

        @Override
        public List<GqlSearchHit> getHits() {
            return Collections.emptyList();
        }

        @Override
        public long getHitsOnPage() {
            return 0L;
        }

        @Override
        public long getTotalHits() {
            return 0L;
        }

        @Override
        public boolean getHasMore() {
            return false;
        }

        @Override
        public String getTook() {
            // Fixed text stands in for a timing because no query ran.
            return "0 milliseconds";
        }

        @Override
        public List<GqlSearchFacet> getFacets() {
            return Collections.emptyList();
        }
    }
}
