package org.selveno.modules.elasticsearch.search.facets;

import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.selveno.services.search.SearchCriteria;

/**
 * Allow to handle some special process to build the request when that facet is currently active.
 */
public interface ActiveFacetHandler {

    /**
     * Call before the request is build for each active facet.
     * This method is called after other calls to the value to set the filter with the filter handlers applied.
     *
     * @param definition : the currently handled facet definition
     * @param activeValues : active values for the facet
     * @param criteria : the criteria of the search
     * @param boolQueryBuilder : the request query under construction which will be added to the global query after
     * @return true to indicate the build process for this facet is done,
     * false to indicate the build process for this facet must become like any others (no more call to this handler for
     * this facet, built by the default facet handler)
     */
    boolean handleActiveFacet(SearchCriteria.BaseFacetDefinition definition, Map<String, SearchCriteria.FacetValue> activeValues, SearchCriteria criteria,
            BoolQueryBuilder boolQueryBuilder);
}
