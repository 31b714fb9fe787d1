/*
 * Clears the document selection kept in the HTTP session once the page's main node differs from
 * the node stored as the selection's parent. When no parent is stored, the selection is kept, and
 * returning null lets rendering continue normally.
 */
package org.selveno.modules.docspace.filters;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

public class LibrarySelectionFilter extends AbstractFilter {
    private final String SELECTIONS = "selectedDocs";
    private final String SELECTION_PARENT = "currentParent";
    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        String mainResourceId = renderContext.getMainResource().getNode().getIdentifier();
        String currentParent = (String) renderContext.getRequest().getSession().getAttribute(SELECTION_PARENT);
        if (currentParent != null && !mainResourceId.equals(currentParent)) {
            // Setting the attribute to null drops the selection rather than storing an empty list.
            renderContext.getRequest().getSession().setAttribute(SELECTIONS, null);
        }
        return null;
    }
}
