/*
 * Chooses which page variant a page is rendered with, and adds edit and preview markup to the
 * result. prepare takes a variant identifier from one source, in a fixed order: a content editor
 * preview node, then the wemActiveVariant parameter, then live-mode experience resolution. It
 * stores that identifier in the pageVariantId request attribute and switches the resource template
 * to the variant's j:templateName. execute later reads the same request attributes to fill the
 * toolbar and to decide on the skip-zoom marker, so prepare must run first for the same request.
 */
package org.selveno.modules.jexperience.filters;

import javax.jcr.PathNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagePersoOptSelectionFilter extends AbstractFilter {

    private static Logger logger = LoggerFactory.getLogger(PagePersoOptSelectionFilter.class);

    private static final String SKIP_CONTENT_EDITOR_ZOOM = "SKIP_CONTENT_EDITOR_ZOOM";

    private static final String SKIP_CONTENT_EDITOR_ZOOM_VALUE = "ce_preview_skip_zoom";

    private ExperienceService experienceService;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // Holds a node identifier; when present it takes precedence over both the wemActiveVariant
        // parameter and experience resolution.
        String cePreview = (String) renderContext.getRequest().getAttribute("ce_preview");
        if (cePreview != null) {
            // we are opening a preview from the content editor
            JCRNodeWrapper previewedVariant = resource.getNode().getSession().getNodeByIdentifier(cePreview);
            if (previewedVariant.isNodeType("wemnt:pageVariant")) {
                // the previewed node is the variant itself, so the content editor preview zoom has to be skipped;
                // this is passed on through a request attribute
                renderContext.getRequest().setAttribute("pageVariantId", previewedVariant.getIdentifier());
                renderContext.getRequest().setAttribute(SKIP_CONTENT_EDITOR_ZOOM, true);
            } else {
                // A node inside a variant selects its closest wemnt:pageVariant ancestor; with no
                // such ancestor no variant id is set and the zoom is not skipped.
                JCRNodeWrapper parentVariantPage = JCRContentUtils.getParentOfType(previewedVariant, "wemnt:pageVariant");
                if (parentVariantPage != null) {
                    renderContext.getRequest().setAttribute("pageVariantId", parentVariantPage.getIdentifier());
                }
            }
        } else if (renderContext.getRequest().getParameterMap().containsKey("wemActiveVariant") && StringUtils.isNotBlank(renderContext.getRequest().getParameter("wemActiveVariant"))) {
            String activeVariant = renderContext.getRequest().getParameter("wemActiveVariant");
            JCRNodeWrapper node = resource.getNode();
            try {
                // The value is a path relative to the page node, so only variants below this page
                // can be picked; an unknown path throws PathNotFoundException, caught below.
                JCRNodeWrapper activeVariantNode = node.getNode(activeVariant);
                if (activeVariantNode != null && activeVariantNode.isNodeType("wemnt:pageVariant")) {
                    renderContext.getRequest().setAttribute("pageVariantId", activeVariantNode.getIdentifier());
                }
            } catch (PathNotFoundException e) {
                // the requested variant does not exist under this page, keep the default rendering
            }
        } else if (renderContext.isLiveMode()) {
            // The site key is taken from the main resource's site rather than from this resource's
            // node.
            String siteKey = renderContext.getMainResource().getNode().getResolveSite().getSiteKey();
            Experience experience = experienceService.getExperience(resource.getNode());
            if (experience != null) {
                // Resolution must run before getResolvedVariant is read; when the node has no
                // experience, no variant id is set.
                experienceService.resolveExperiences(renderContext.getRequest(), siteKey, experience);

                renderContext.getRequest().setAttribute("pageVariantId", experience.getResolvedVariant());
            }
        }

        String pageVariantId = (String) renderContext.getRequest().getAttribute("pageVariantId");
        if (pageVariantId != null) {
            JCRNodeWrapper selectedNode = resource.getNode().getSession().getNodeByIdentifier(pageVariantId);
            // Only a wemnt:pageVariant node changes the template; any other node type leaves the
            // resource's template as it was.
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
        // The toolbar is added only for non-Ajax edit or contribution requests on a frame servlet
        // path, and not for templates whose name starts with wem-edit-engine.
        if ((renderContext.isContributionMode() || renderContext.isEditMode()) && !renderContext.isAjaxRequest() &&
                renderContext.getServletPath().endsWith("frame") && !resource.getTemplate().startsWith("wem-edit-engine")) {
            Resource toolbarResource = new Resource(node, "html", "toolbar", Resource.CONFIGURATION_INCLUDE);
            String pageVariantId = (String) renderContext.getRequest().getAttribute("pageVariantId");
            if (pageVariantId != null) {
                // The toolbar rendering gets the variant node chosen in prepare, or the page node
                // itself when no variant was chosen.
                renderContext.getRequest().setAttribute("currentVariant", node.getSession().getNodeByIdentifier(pageVariantId));
            } else {
                renderContext.getRequest().setAttribute("currentVariant", node);
            }
            String toolbarBegin = service.render(toolbarResource, renderContext);

            // For <body class='x'>, indexOf("<body") finds the tag start, and the next '>' plus
            // one is the first position inside the body.
            out.insert(out.indexOf(">", out.indexOf("<body")) + 1, toolbarBegin);
        }

        if (renderContext.isPreviewMode()) {
            if (resource.getNode().isNodeType("wemmix:personalizedPage")) {
                Resource personaFiltersResource = new Resource(node, "html", "personaFilters", Resource.CONFIGURATION_INCLUDE);
                String toolbarBegin = service.render(personaFiltersResource, renderContext);
                
                // Same insertion point as the toolbar, so each later insertion lands before the
                // earlier ones.
                out.insert(out.indexOf(">", out.indexOf("<body")) + 1, toolbarBegin);
            }

            // if the page was opened from the content editor, add a marker comment
            // so that the client side code skips zooming of the panel
            if (renderContext.getRequest().getAttribute(SKIP_CONTENT_EDITOR_ZOOM) != null) {
                // Inserted last, this marker ends up first inside the body, ahead of the persona
                // filters markup.
                out.insert(out.indexOf(">", out.indexOf("<body")) + 1, "<!-- ce_preview_skip_zoom -->");
            }
        }
        return out.toString();
    }

    public void setExperienceService(ExperienceService experienceService) {
        this.experienceService = experienceService;
    }
}
