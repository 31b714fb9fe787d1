/*
 * Before an experience node renders, replaces it with the node that the service's
 * decorateExperience returns. The filter runs only in live and preview modes, never on the main
 * resource, only for module and wrappedcontent configurations, and only when
 * shouldDecorateExperience accepts the node's identifier.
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
 * Filter that replaces the experience node of the resource by its decorated node.
 */
public class SSRExperienceDecoratorFilter extends AbstractFilter {

    private static final Logger logger = LoggerFactory.getLogger(SSRExperienceDecoratorFilter.class);

    private SSRService ssrService;

    public SSRExperienceDecoratorFilter() {
        setApplyOnModes("live,preview");
        setSkipOnMainResource(true);
        setApplyOnConfigurations("module,wrappedcontent");
        setPriority(16.7f);
        addCondition((renderContext, resource) -> {
            try {
                return ssrService.shouldDecorateExperience(resource.getNode().getIdentifier());
            } catch (RepositoryException e) {
                logger.error(e.getMessage(), e);
                // A repository error while reading the identifier is logged and makes the
                // condition false, so the node renders undecorated.
                return false;
            }
        });
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // The node is replaced before super.prepare is called, so the rest of the chain works on
        // the decorated node.
        resource.setNode(ssrService.decorateExperience(resource.getNode()));
        return super.prepare(renderContext, resource, chain);
    }

    public void setSsrService(SSRService ssrService) {
        this.ssrService = ssrService;
    }
}
