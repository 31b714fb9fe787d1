package org.selveno.modules.elasticsearch.search.facets;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.search.SearchCriteria;

/**
 * Interface to implement to completely override facet definition with conditions specific to the current page
 * or any other information (even request information) ...
 */
public interface FacetDefinitionBuilder {

    /**
     * Build the facet definition.
     * @param context : the context, will always be not null
     * @return the facet definition for this facet handler, null to not request that facet
     */
    SearchCriteria.BaseFacetDefinition buildFacetDefinition(JCRNodeWrapper context);
}
