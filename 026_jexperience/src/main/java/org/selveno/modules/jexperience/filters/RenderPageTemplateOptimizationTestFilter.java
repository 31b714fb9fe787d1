/*
 * Render filter that runs before rendering and looks up a page-template optimization test for the
 * main resource. When one exists, it switches the main resource to the template chosen for this
 * request and exposes that name as the pageTemplateName request attribute. In preview mode, a
 * request parameter can override the chosen template.
 */
package org.selveno.modules.jexperience.filters;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.tag.WemFunctions;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderPageTemplateOptimizationTestFilter extends AbstractFilter {
    public static final Logger logger = LoggerFactory.getLogger(RenderPageTemplateOptimizationTestFilter.class);

    @Override
    public String prepare(RenderContext renderContext,
                          Resource resource, RenderChain chain) throws Exception {
        JCRSiteNode site = renderContext.getSite();
        Resource mainResource = renderContext.getMainResource();
        // A null result means no test applies, and the main resource keeps its template.
        JCRNodeWrapper configNode = WemUtils.getPageTemplateOptimizationTestNode(site, mainResource);
        if (configNode != null) {
            HttpServletRequest httpServletRequest = renderContext.getRequest();
            String pageTemplateName = WemFunctions.getWemPageTemplateOptimizationTest(renderContext.getRequest(), site.getSiteKey(), configNode, mainResource.getNode(),
                    null);
            // In preview mode, a wemPageTemplateName parameter replaces the computed choice even
            // when it is empty; an empty value then fails the blank check and leaves the template
            // unchanged.
            if (httpServletRequest.getParameterMap().containsKey("wemPageTemplateName")
                    && renderContext.isPreviewMode()) {
                pageTemplateName = httpServletRequest.getParameter("wemPageTemplateName");
            }
            // A null or blank name changes nothing and sets no attribute.
            if (StringUtils.isNotBlank(pageTemplateName)) {
                mainResource.setTemplate(pageTemplateName);
                httpServletRequest.setAttribute("pageTemplateName", pageTemplateName);
            }
        }

        // The default prepare is reached whether or not a test applied.
        return super.prepare(renderContext, resource, chain);
    }

}
