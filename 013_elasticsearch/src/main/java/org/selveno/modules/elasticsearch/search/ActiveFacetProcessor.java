package org.selveno.modules.elasticsearch.search;

import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.selveno.modules.elasticsearch.search.facets.ActiveFacetHandler;
import org.selveno.services.search.SearchCriteria;

/**
 * Turns the values chosen in the facets of the search into restrictions: for each facet with active values, the
 * first active facet handler that takes it adds its clauses to the facet query or to the criteria.
 */
public class ActiveFacetProcessor {

    private List<ActiveFacetHandler> activeFacetHandlers;

    public void handleActiveFacets(SearchCriteria searchCriteria, BoolQueryBuilder mainFacetQuery) {
        for (SearchCriteria.BaseFacetDefinition definition : searchCriteria.getFacetDefinitions()) {
            Map<String, SearchCriteria.FacetValue> activeValues = searchCriteria.getActiveFacetValues().get(definition.getId());
            if (activeValues == null || activeValues.isEmpty()) {
                continue;
            }
            for (ActiveFacetHandler handler : activeFacetHandlers) {
                if (handler.handleActiveFacet(definition, activeValues, searchCriteria, mainFacetQuery)) {
                    break;
                }
            }
        }
    }

    public void setActiveFacetHandlers(List<ActiveFacetHandler> activeFacetHandlers) {
        this.activeFacetHandlers = activeFacetHandlers;
    }
}
