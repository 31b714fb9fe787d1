/* Stand-in of the platform: the answer of a search provider: one page of hits and the facets of the search. */
package org.selveno.services.search;

import java.util.Collection;
import java.util.List;

public class SearchResponse {

    private final List<Hit<?>> results;
    private long offset;
    private long limit;
    private int approxCount;
    private boolean hasMore;
    private Collection<FacetedResult> facetedResults;

    public SearchResponse(List<Hit<?>> results) {
        this.results = results;
    }

    public List<Hit<?>> getResults() {
        return results;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getLimit() {
        return limit;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public int getApproxCount() {
        return approxCount;
    }

    public void setApproxCount(int approxCount) {
        this.approxCount = approxCount;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public Collection<FacetedResult> getFacetedResults() {
        return facetedResults;
    }

    public void setFacetedResults(Collection<FacetedResult> facetedResults) {
        this.facetedResults = facetedResults;
    }

    /** The values of one facet of the search. */
    public static class FacetedResult {
        private final String id;
        private final List<Facet> facets;

        public FacetedResult(String id, List<Facet> facets) {
            this.id = id;
            this.facets = facets;
        }

        public String getId() {
            return id;
        }

        public List<Facet> getFacets() {
            return facets;
        }

        public boolean isResultEmpty() {
            return facets == null || facets.isEmpty();
        }
    }

    /** One value of a facet with the number of results that have it. */
    public static class Facet {
        private final Object value;
        private final String valueAsString;
        private final long count;

        public Facet(Object value, String valueAsString, long count) {
            this.value = value;
            this.valueAsString = valueAsString;
            this.count = count;
        }

        public Object getValue() {
            return value;
        }

        public String getValueAsString() {
            return valueAsString;
        }

        public long getCount() {
            return count;
        }

        public boolean isValueEmpty() {
            return valueAsString == null || valueAsString.isEmpty();
        }
    }
}
