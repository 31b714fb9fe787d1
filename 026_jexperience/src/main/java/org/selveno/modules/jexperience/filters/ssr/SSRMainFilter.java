/*
 * Wraps the rendering of a whole html page in the service's lifecycle calls: initSSRRendering in
 * prepare, postProcessSSRRendering in execute and finalizeSSRRendering in finalize. It applies
 * only to the main resource in live or preview mode, on page configuration, html templates and
 * sites with the jexperience template set. It also runs only when isRequestAdmissibleForSSR
 * accepts the request.
 */
package org.selveno.modules.jexperience.filters.ssr;

import javax.jcr.RepositoryException;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRMainFilter extends AbstractFilter {
    public static final Logger logger = LoggerFactory.getLogger(SSRMainFilter.class);

    private SSRService ssrService;

    public SSRMainFilter() {
        setApplyOnMainResource(true);
        setApplyOnModes("live,preview");
        setApplyOnConfigurations("page");
        setApplyOnSiteTemplateSets("jexperience");
        setApplyOnTemplateTypes("html");
        setPriority(15.5f);
        addCondition((renderContext, resource) -> {
            try {
                return ssrService.isRequestAdmissibleForSSR(renderContext, resource);
            } catch (RepositoryException e) {
                logger.error(e.getMessage(), e);
                // A repository error during the check is logged and makes the condition false, so
                // none of the three lifecycle calls is made.
                return false;
            }
        });
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        ssrService.initSSRRendering(resource.getNode(), renderContext.getSite().getSiteKey(), renderContext.getRequest(),
                renderContext.isLiveMode());
        // Returns null rather than delegating to super.prepare; no output is produced at this
        // stage.
        return null;
    }

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        ssrService.postProcessSSRRendering(renderContext);
        // The page output is returned exactly as it came in.
        return previousOut;
    }

    public void finalize(RenderContext renderContext, Resource resource, RenderChain chain) {
        ssrService.finalizeSSRRendering();
    }

    public void setSsrService(SSRService ssrService) {
        this.ssrService = ssrService;
    }
}
