/*
 * Walks the subtree of the main resource depth-first, the node itself before its children. At each
 * node the builders are asked in list order for a facet definition. The first definition whose id
 * is not yet in the criteria is added, and the remaining builders are not asked for that node.
 * Repository failures are rethrown as unchecked exceptions.
 */
package org.selveno.modules.elasticsearch.search;

import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.search.facets.FacetDefinitionBuilder;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.search.SearchCriteria;

/**
 * Adds to the criteria the facets placed on the page being rendered: each node below its main resource that a
 * facet definition builder recognises gives one facet definition.
 */
public class FacetDefinitionProcessor {

    private List<FacetDefinitionBuilder> facetDefinitionBuilders;

    public void addFacetDefinitions(SearchCriteria searchCriteria, RenderContext renderContext) {
        try {
            // The walk starts at the node of the page's main resource.
            addFacetDefinitions(searchCriteria, renderContext.getMainResource().getNode());
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    private void addFacetDefinitions(SearchCriteria searchCriteria, JCRNodeWrapper node) throws RepositoryException {
        for (FacetDefinitionBuilder builder : facetDefinitionBuilders) {
            SearchCriteria.BaseFacetDefinition definition = builder.buildFacetDefinition(node);
            // A builder that returns null or an id already present does not end the loop; the next
            // builder is tried. A node therefore adds at most one definition.
            if (definition != null && searchCriteria.getFacetDefinitions().stream().noneMatch(d -> d.getId().equals(definition.getId()))) {
                searchCriteria.getFacetDefinitions().add(definition);
                break;
            }
        }
        // Children are visited after their parent, so facets higher in the page come earlier in
        // the criteria's list.
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            addFacetDefinitions(searchCriteria, (JCRNodeWrapper) children.nextNode());
        }
    }

    public void setFacetDefinitionBuilders(List<FacetDefinitionBuilder> facetDefinitionBuilders) {
        this.facetDefinitionBuilders = facetDefinitionBuilders;
    }
}
