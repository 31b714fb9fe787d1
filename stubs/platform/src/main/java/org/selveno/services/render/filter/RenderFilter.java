/* Stand-in of the platform: a render filter (an AbstractFilter); as an OSGi service it joins the render chain. */
package org.selveno.services.render.filter;

import javax.jcr.RepositoryException;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;

public interface RenderFilter {

    float getPriority();

    boolean areConditionsMatched(RenderContext renderContext, Resource resource) throws RepositoryException;

    String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception;

    String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain)
            throws Exception;

    /** Runs once the render of the resource is over, for each filter that prepared it. */
    default void finalize(RenderContext renderContext, Resource resource, RenderChain chain) {
    }
}
