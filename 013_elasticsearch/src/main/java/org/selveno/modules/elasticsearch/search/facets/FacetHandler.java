package org.selveno.modules.elasticsearch.search.facets;

import java.util.List;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.services.search.SearchCriteria;

/**
 * Handles the manipulation of facets action and retrieve.
 */
public interface FacetHandler {

    /**
     * Add the new facet to the search request.
     * The facet definition given could have initial data from the given context in order to add specific
     * restrictions for that particular facet.
     * @param source : the source of the search being created
     * @param facetDefinition : the facet definition built for this search but not built into an facet in this source
     * @param context : the context for this facet handler (it will always be retrieved from the appropriate location)
     * @return the request object that will be used by {@link #extractFromResponse(SearchResponse, Object)} to extract the facet from
     * the result, null if nothing was given
     */
    Object addToRequest(SearchSourceBuilder source, SearchCriteria.BaseFacetDefinition facetDefinition, QueryBuilder context);

    /**
     * Extract the facet build with {@link #addToRequest(SearchSourceBuilder, SearchCriteria.BaseFacetDefinition, QueryBuilder)}.
     * @param result : the result set where to get the facet
     * @param request : the object built for handling this facet created from {@link #addToRequest(SearchSourceBuilder,
     * SearchCriteria.BaseFacetDefinition, QueryBuilder)} (basically it could be
     * the object returned but not necessarily as a chance of passing different value in special cases)
     * @return the facet built
     */
    List<org.selveno.services.search.SearchResponse.Facet> extractFromResponse(SearchResponse result, Object request);
}
