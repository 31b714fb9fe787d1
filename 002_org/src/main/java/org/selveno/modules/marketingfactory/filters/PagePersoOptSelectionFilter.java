/*
 * Chooses which page variant a page renders with, and adds editing or preview widgets to the
 * rendered page. prepare stores a variant node identifier in the request attribute "pageVariantId"
 * and then replaces the resource's template with that variant's j:templateName. A non-blank
 * wemActiveVariant parameter naming a child node takes priority; otherwise, in live mode only,
 * WemFunctions resolves personalization or an optimization test. execute reads the same attribute,
 * so prepare must run first for the request. In framed edit or contribution renders it inserts a
 * "toolbar" include, and in preview of a personalized page it inserts a "personaFilters" include,
 * each right after the opening body tag.
 */
package org.selveno.modules.marketingfactory.filters;

import java.util.List;

import javax.jcr.PathNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter which set the correct template to display if the page is a personalized a/b test page.
 */
public class PagePersoOptSelectionFilter extends AbstractFilter {

    private static Logger logger = LoggerFactory.getLogger(PagePersoOptSelectionFilter.class);

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // A present but blank parameter counts as absent, so the request falls through to the
        // live-mode resolution (and only in live mode).
        if (renderContext.getRequest().getParameterMap().containsKey("wemActiveVariant") && StringUtils.isNotBlank(renderContext.getRequest().getParameter("wemActiveVariant"))) {
            String activeVariant = renderContext.getRequest().getParameter("wemActiveVariant");
            JCRNodeWrapper node = resource.getNode();
            try {
                // The parameter is resolved as a path relative to the page node, so "v1" selects
                // the direct child v1; an unknown path throws PathNotFoundException and leaves the
                // attribute unset.
                JCRNodeWrapper activeVariantNode = node.getNode(activeVariant);
                // Only children of type wemnt:pageVariant are accepted; any other child node
                // leaves the attribute unset.
                if (activeVariantNode != null && activeVariantNode.isNodeType("wemnt:pageVariant")) {
                    renderContext.getRequest().setAttribute("pageVariantId", activeVariantNode.getIdentifier());
                }
            } catch (PathNotFoundException e) {
            }
        } else if (renderContext.isLiveMode()) {
            String result = null;
            // The site key comes from the main resource of the request, not from the resource
            // being filtered.
            String siteKey = renderContext.getMainResource().getNode().getResolveSite().getSiteKey();
            if (resource.getNode().isNodeType("wemmix:personalizedPage")) {
                result = WemFunctions.getWemPersonalizedContent(renderContext.getRequest(), siteKey, resource.getNode(), null);
            } else if (resource.getNode().isNodeType("wemmix:optimizationTestPage")) {
                result = WemFunctions.getWemOptimisationTest(renderContext.getRequest(), siteKey, resource.getNode(), null);
                if (result != null) {
                    // The optimization result is looked up in the current session and replaced by
                    // that node's identifier.
                    result = WemUtils.findNodeByIdentifier(result, resource.getNode().getSession()).getIdentifier();
                }
            }
            // This runs even when result is null, and in the servlet API a null value removes any
            // earlier attribute.
            renderContext.getRequest().setAttribute("pageVariantId", result);
        }

        String pageVariantId = (String) renderContext.getRequest().getAttribute("pageVariantId");
        if (pageVariantId != null) {
            // The lookup sees whatever either branch stored, or a value set earlier in the same
            // request when neither branch ran.
            JCRNodeWrapper selectedNode = resource.getNode().getSession().getNodeByIdentifier(pageVariantId);
            // Only wemnt:pageVariant nodes change the template; any other node type keeps the
            // page's own template.
            if (selectedNode.isNodeType("wemnt:pageVariant")) {
                resource.setTemplate(selectedNode.getPropertyAsString("j:templateName"));
            }
        }

        return super.prepare(renderContext, resource, chain);
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        StringBuilder out = new StringBuilder(previousOut);

        JCRNodeWrapper node = resource.getNode();

        // The toolbar is added only in contribution or edit mode, for full-frame (servlet path
        // ending in "frame") non-ajax renders, and not for wem-edit-engine templates.
        if ((renderContext.isContributionMode() || renderContext.isEditMode()) &&
                !renderContext.isAjaxRequest() && renderContext.getServletPath().endsWith("frame") &&
                !resource.getTemplate().startsWith("wem-edit-engine")) {

            Resource toolbarResource = new Resource(node, "html", "toolbar", Resource.CONFIGURATION_INCLUDE);
            String pageVariantId = (String) renderContext.getRequest().getAttribute("pageVariantId");
            if (pageVariantId != null) {
                // The toolbar view receives the selected variant node, or the page itself when no
                // variant was chosen.
                renderContext.getRequest().setAttribute("currentVariant", node.getSession().getNodeByIdentifier(pageVariantId));
            } else {
                renderContext.getRequest().setAttribute("currentVariant", node);
            }
            String toolbarBegin = service.render(toolbarResource, renderContext);
            // The include goes just after the '>' that closes the first "<body" tag: in
            // "<html><body class='x'>" the "<body" starts at 6, its '>' is at 21, so insertion
            // happens at 22.
            out.insert(out.indexOf(">", out.indexOf("<body")) + 1, toolbarBegin);
        }
        if (renderContext.isPreviewMode() && resource.getNode().isNodeType("wemmix:personalizedPage")) {
            Resource personaFiltersResource = new Resource(node, "html", "personaFilters", Resource.CONFIGURATION_INCLUDE);

            List<JCRNodeWrapper> variants = JCRContentUtils.getChildrenOfType(node, "wemnt:pageVariant");
            // The page itself goes first at index 0, followed by its variant children in child
            // order.
            variants.add(0, node);

            renderContext.getRequest().setAttribute("pageVariants", variants);
            String toolbarBegin = service.render(personaFiltersResource, renderContext);
            out.insert(out.indexOf(">", out.indexOf("<body")) + 1, toolbarBegin);
        }

        return out.toString();
    }
}
