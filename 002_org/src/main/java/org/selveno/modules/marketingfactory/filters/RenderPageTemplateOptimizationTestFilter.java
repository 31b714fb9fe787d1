/*
 * Swaps the main resource's template when the site defines a page template optimization test for
 * it. WemFunctions resolves the template name, and in preview mode only a wemPageTemplateName
 * parameter overrides it. A non-blank name becomes the template and is also exposed as request
 * attribute pageTemplateName.
 */
package org.selveno.modules.marketingfactory.filters;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render filter that is responsible for adapting the page template name if the <wemmix:pageTemplateOptimizationTest> mixin is defined
 * in order that the a/b test can be applied.
 */
public class RenderPageTemplateOptimizationTestFilter extends AbstractFilter {
    public static final Logger logger = LoggerFactory.getLogger(RenderPageTemplateOptimizationTestFilter.class);

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        JCRSiteNode site = renderContext.getSite();
        Resource mainResource = renderContext.getMainResource();
        // A null result means no test applies, and the filter only delegates to the parent.
        JCRNodeWrapper configNode = WemUtils.getPageTemplateOptimizationTestNode(site, mainResource);

        if (configNode != null) {
            HttpServletRequest httpServletRequest = renderContext.getRequest();

            String pageTemplateName = WemFunctions.getWemPageTemplateOptimizationTest(renderContext.getRequest(), site.getSiteKey(), configNode, mainResource.getNode(), null);
            // The override applies even when the parameter is blank, and a blank value then leaves
            // the template unchanged.
            if (httpServletRequest.getParameterMap().containsKey("wemPageTemplateName") && renderContext.isPreviewMode()) {
                pageTemplateName = httpServletRequest.getParameter("wemPageTemplateName");
            }

            if (StringUtils.isNotBlank(pageTemplateName)) {
                // This changes the main resource, not the resource passed to this filter.
                mainResource.setTemplate(pageTemplateName);
                httpServletRequest.setAttribute("pageTemplateName", pageTemplateName);
            }
        }
        return super.prepare(renderContext, resource, chain);
    }
}
