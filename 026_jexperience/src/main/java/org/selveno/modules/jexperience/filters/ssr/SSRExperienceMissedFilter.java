/*
 * Hands the service any node that wasExperienceMissed reports, along with the main resource path
 * and the request. It uses the same mode, main-resource and configuration restrictions as the
 * decorator filter, with its own priority value of 16.6.
 */
package org.selveno.modules.jexperience.filters.ssr;

import javax.jcr.RepositoryException;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that handles experiences whose variants have not been rendered.
 */
public class SSRExperienceMissedFilter extends AbstractFilter {

    private static final Logger logger = LoggerFactory.getLogger(SSRExperienceMissedFilter.class);

    private SSRService ssrService;

    public SSRExperienceMissedFilter() {
        setApplyOnModes("live,preview");
        setSkipOnMainResource(true);
        setApplyOnConfigurations("module,wrappedcontent");
        setPriority(16.6f);
        addCondition((renderContext, resource) -> {
            try {
                return ssrService.wasExperienceMissed(resource.getNode());
            } catch (RepositoryException e) {
                logger.error(e.getMessage(), e);
                // On a repository error the node counts as not missed, and processMissedExperience
                // is not called for it.
                return false;
            }
        });
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // The main resource path identifies the page being rendered, not the experience node
        // itself.
        ssrService.processMissedExperience(resource.getNode(), renderContext.getMainResource().getNodePath(), renderContext.getRequest());
        return super.prepare(renderContext, resource, chain);
    }

    public void setSsrService(SSRService ssrService) {
        this.ssrService = ssrService;
    }
}
