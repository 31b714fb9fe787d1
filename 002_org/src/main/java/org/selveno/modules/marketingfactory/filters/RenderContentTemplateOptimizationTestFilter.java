/*
 * Swaps the main resource's template when the site defines a content template optimization test
 * for it. WemFunctions resolves the template name, and in preview mode only a
 * wemContentTemplateName parameter overrides it. A non-blank name becomes the template and is also
 * exposed as request attribute contentTemplateName.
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
 * Render filter that is responsible for adapting the content template name if the <wemmix:contentTemplateOptimizationTest> mixin is defined
 * in order that the a/b test can be applied.
 */
public class RenderContentTemplateOptimizationTestFilter extends AbstractFilter {
    public static final Logger logger = LoggerFactory.getLogger(RenderContentTemplateOptimizationTestFilter.class);

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        JCRSiteNode site = renderContext.getSite();
        Resource mainResource = renderContext.getMainResource();
        // A null result means no test applies, and the filter only delegates to the parent.
        JCRNodeWrapper configNode = WemUtils.getContentTemplateOptimizationTestNode(site, mainResource);

        if (configNode != null) {
            HttpServletRequest httpServletRequest = renderContext.getRequest();

            String contentTemplateName = WemFunctions.getWemContentTemplateOptimizationTest(renderContext.getRequest(), site.getSiteKey(), configNode, mainResource.getNode(), null);
            // The override applies even when the parameter is blank, and a blank value then leaves
            // the template unchanged.
            if (httpServletRequest.getParameterMap().containsKey("wemContentTemplateName") && renderContext.isPreviewMode()) {
                contentTemplateName = httpServletRequest.getParameter("wemContentTemplateName");
            }

            if (StringUtils.isNotBlank(contentTemplateName)) {
                // This changes the main resource, not the resource passed to this filter.
                mainResource.setTemplate(contentTemplateName);
                httpServletRequest.setAttribute("contentTemplateName", contentTemplateName);
            }
        }
        return super.prepare(renderContext, resource, chain);
    }
}
