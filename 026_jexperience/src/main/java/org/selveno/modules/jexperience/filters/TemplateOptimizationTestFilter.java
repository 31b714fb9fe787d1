/*
 * Switches the main resource's template to the variant chosen by a template optimization test
 * before rendering goes on. The test config is looked up for the site and resource by the
 * configured node type. When one exists, its experience is resolved for the current request and
 * the resolved variant becomes the template name. In preview mode a request parameter can override
 * that name. A non-blank name is set on the main resource and stored as a request attribute, and
 * the chain always continues.
 */
package org.selveno.modules.jexperience.filters;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateOptimizationTestFilter extends AbstractFilter {

    public static final Logger logger = LoggerFactory.getLogger(TemplateOptimizationTestFilter.class);
    /**
     * Node type passed to WemUtils to pick which kind of test config applies to this filter.
     */
    private String templateOptimizationTestNodeType;
    private ExperienceService experienceService;
    /**
     * One name serves as both the preview override parameter and the request attribute holding the
     * chosen template.
     */
    private String requestAttribute;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        final JCRSiteNode site = renderContext.getSite();
        final Resource mainResource = renderContext.getMainResource();

        // A null result means no test applies, and the filter leaves the render untouched.
        JCRNodeWrapper configNode = WemUtils.getOptimizationTestNode(site, resource, templateOptimizationTestNodeType);

        if (configNode != null) {
            HttpServletRequest httpServletRequest = renderContext.getRequest();
            Experience experience = experienceService.getExperience(configNode);
            String pageTemplateName = null;
            // Without an experience, only the preview parameter can supply a template name.
            if (experience != null) {
                experienceService.resolveExperiences(httpServletRequest, site.getSiteKey(), experience);
                pageTemplateName = experience.getResolvedVariant();
            }

            // In preview mode, a template forced through the request parameter takes precedence
            if (httpServletRequest.getParameterMap().containsKey(requestAttribute) && renderContext.isPreviewMode()) {
                pageTemplateName = httpServletRequest.getParameter(requestAttribute);
            }

            // A blank name, such as an empty parameter value, keeps the template already set on
            // the main resource.
            if (StringUtils.isNotBlank(pageTemplateName)) {
                // The template is set on the main resource, not on the resource being filtered,
                // which can differ.
                mainResource.setTemplate(pageTemplateName);
                httpServletRequest.setAttribute(requestAttribute, pageTemplateName);
            }
        }

        return super.prepare(renderContext, resource, chain);
    }

    public void setTemplateOptimizationTestNodeType(String templateOptimizationTestNodeType) {
        this.templateOptimizationTestNodeType = templateOptimizationTestNodeType;
    }

    public void setRequestAttribute(String requestAttribute) {
        this.requestAttribute = requestAttribute;
    }

    public void setExperienceService(ExperienceService experienceService) {
        this.experienceService = experienceService;
    }
}
