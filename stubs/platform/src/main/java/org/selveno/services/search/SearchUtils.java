/* Stand-in of the platform: the answer of the search of a request (kept in its attribute searchResponse). */
package org.selveno.services.search;

import org.selveno.services.render.RenderContext;

public final class SearchUtils {

    public static final String ATTRIBUTE = "searchResponse";

    private SearchUtils() {
    }

    /** The values of the facet in the request's search answer, or null. */
    public static SearchResponse.FacetedResult getFacetedResult(String facetId, RenderContext context) {
        SearchResponse response = (SearchResponse) context.getRequest().getAttribute(ATTRIBUTE);
        if (response == null || response.getFacetedResults() == null) {
            return null;
        }
        return response.getFacetedResults().stream().filter(result -> result.getId().equals(facetId)).findFirst().orElse(null);
    }
}
