/*
 * Gathers a search's results for the GraphQL layer: the Elasticsearch response of the main query,
 * the facet list and the requested page bounds, all set one by one after construction.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.search.SearchResponse;

/**
 * What a search brings back: the main query's response (null when none ran), the facets, and the page asked for.
 */
public class GqlSearchResponse {
    private SearchResponse mainQueryResponse;
    private List<GqlSearchFacet> facets = new ArrayList<>();
    /**
     * Null until the setters are called; the setters take int, so once set they are never null
     * again.
     */
    private Integer limit;
    private Integer offset;

    public GqlSearchResponse() {
    }

    public SearchResponse getMainQueryResponse() {
        return mainQueryResponse;
    }

    public void setMainQueryResponse(SearchResponse mainQueryResponse) {
        this.mainQueryResponse = mainQueryResponse;
    }

    public List<GqlSearchFacet> getFacets() {
        return facets;
    }

    public void setFacets(List<GqlSearchFacet> facets) {
        // A null list becomes an empty one, so getFacets never returns null.
        this.facets = facets == null ? new ArrayList<>() : facets;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
