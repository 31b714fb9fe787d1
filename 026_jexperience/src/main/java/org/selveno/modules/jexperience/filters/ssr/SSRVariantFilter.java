/*
 * Renders a variant node only when the service does not mark it hidden; the filter applies in live
 * and preview modes to wemmix:editItem nodes other than the main resource.
 */
package org.selveno.modules.jexperience.filters.ssr;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

public class SSRVariantFilter extends AbstractFilter {
    private SSRService ssrService;

    public SSRVariantFilter() {
        setApplyOnModes("live,preview");
        setApplyOnNodeTypes("wemmix:editItem");
        setSkipOnMainResource(true);
        setPriority(18f);
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        // A hidden variant yields a fixed HTML comment instead of going through super.prepare.
        return ssrService.shouldHideVariant(resource.getNode().getIdentifier()) ? "<!--hidden variant-->" : super.prepare(renderContext, resource, chain);
    }

    public void setSsrService(SSRService ssrService) {
        this.ssrService = ssrService;
    }
}
