/*
 * Render filter that, in live mode only and for nodes of type jmix:forgeElement, stops rendering
 * any store element StoreVisibility reports as not visible to the caller; it is registered at
 * priority 20.
 */
package org.selveno.modules.forge.filters;

import javax.jcr.PathNotFoundException;

import org.selveno.modules.forge.visibility.StoreVisibility;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.render.filter.RenderFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component(service = RenderFilter.class)
public class PublishedModuleFilter extends AbstractFilter {

    @Activate
    public void activate() {
        setPriority(20);
        setApplyOnModes("live");
        setApplyOnNodeTypes("jmix:forgeElement");
    }

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        // Throwing PathNotFoundException reports a hidden element the same way as a path that does
        // not exist; visible nodes continue down the chain through super.prepare.
        if (!StoreVisibility.isVisibleToCaller(node)) {
            throw new PathNotFoundException("'" + node.getPath() + "' not found");
        }

        return super.prepare(renderContext, resource, chain);
    }

}
