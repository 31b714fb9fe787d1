/*
 * Wraps one Elasticsearch search response and exposes it as the GraphQL searchResultsV2 object.
 * The public constructor takes the main query response plus the requested limit and offset from a
 * GqlSearchResponse. Every getter then reads from that stored response on each call, and nothing
 * is cached. The nested empty variant uses the private no-argument constructor, which leaves all
 * three fields null, and it overrides every GraphQL getter so none of them touches the missing
 * response.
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

@GraphQLName("searchResultsV2")
@GraphQLDescription("Object with search results")
public class GqlSearchResultsV2 {
    public static final int INITIAL_CAPACITY = 200;

    private SearchResponse searchResponse;
    private Integer limit;
    private Integer offset;

    private GqlSearchResultsV2() {
    }

    public GqlSearchResultsV2(GqlSearchResponse searchResponse) {
        this.searchResponse = searchResponse.getMainQueryResponse();
        this.limit = searchResponse.getLimit();
        this.offset = searchResponse.getOffset();
    }

    @GraphQLField
    @GraphQLName("hits")
    @GraphQLDescription("Array of hits based on the search query")
    public List<GqlSearchHitV2> getHits() {
        // The list is presized to INITIAL_CAPACITY but still grows past 200 if the response holds
        // more hits.
        List<GqlSearchHitV2> searchHits = new ArrayList<>(INITIAL_CAPACITY);

        SearchHits hits = searchResponse.getHits();
        // Builds a new GqlSearchHitV2 for each hit on every call, in the order the response yields
        // them.
        for (SearchHit hit : hits) {
            searchHits.add(new GqlSearchHitV2(hit));
        }
        return searchHits;
    }

    @GraphQLField
    @GraphQLName("hitsOnPage")
    @GraphQLDescription("Number of hits on page")
    public long getHitsOnPage() {
        // Counts only the hits returned on this page, unlike getTotalHits, which counts all
        // matches.
        return searchResponse.getHits().getHits().length;
    }

    @GraphQLField
    @GraphQLName("totalHits")
    @GraphQLDescription("Total number of hits")
    public long getTotalHits() {
        return searchResponse.getHits().getTotalHits().value;
    }

    @GraphQLField
    @GraphQLName("hasMore")
    @GraphQLDescription("This flag indicates that more data is available by using different filters")
    public boolean getHasMore() {
        // Example: limit 10 and offset 20 with 35 total gives 30 < 35, so true; with 30 total it
        // is false.
        return limit + offset < getTotalHits();
    }

    @GraphQLField
    @GraphQLName("took")
    @GraphQLDescription("Time taken by query")
    public String getTook() {
        return this.searchResponse.getTook().toString();
    }

    public static class EmptyGqlSearchResults extends GqlSearchResultsV2 {

        public EmptyGqlSearchResults() {
            super();
        }

        @Override
        public List<GqlSearchHitV2> getHits() {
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
            return "0 milliseconds";
        }
    }
}
