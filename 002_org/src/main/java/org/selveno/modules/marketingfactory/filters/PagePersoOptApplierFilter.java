/*
 * When the request carries a page variant identifier that names a node of type wemnt:pageVariant,
 * resolves the template named by that node's j:templateName for its parent node, stores it in the
 * request, and appends a template entry for the variant at the tail of the resolved chain before
 * the default preparation runs.
 */
package org.selveno.modules.marketingfactory.filters;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.Template;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

/**
 * Applies the template of the selected page variant to the rendering of the page.
 */
public class PagePersoOptApplierFilter extends AbstractFilter {

    @Override
    public String prepare(final RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Without this attribute the filter only performs the default preparation.
        final String pageVariantId = (String) renderContext.getRequest().getAttribute("pageVariantId");
        if (pageVariantId != null) {
            // Read template from variant
            JCRNodeWrapper selectedNode = resource.getNode().getSession().getNodeByIdentifier(pageVariantId);
            // Nodes of any other type are ignored, leaving the request untouched.
            if (selectedNode.isNodeType("wemnt:pageVariant")) {
                Template template = service.resolveTemplate(new Resource(selectedNode.getParent(), "html", selectedNode.getPropertyAsString("j:templateName"), resource.getContextConfiguration()),
                        renderContext);
                // Both attributes are set before the chain is extended; because the same object is
                // stored, the appended entry is visible through the cached template.
                renderContext.getRequest().setAttribute("templateSet", Boolean.TRUE);
                renderContext.getRequest().setAttribute("cachedTemplate", template);
                // Walk to the last link so the variant entry goes after every template already
                // chained.
                while (template.next != null) {
                    template = template.next;
                }
                template.next = new Template(null, selectedNode.getIdentifier(), null, selectedNode.getName());
            }
        }

        return super.prepare(renderContext, resource, chain);
    }
}
