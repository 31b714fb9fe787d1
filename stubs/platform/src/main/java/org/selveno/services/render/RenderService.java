/* Stand-in of the platform: renders a resource (such as a view of another node) through the render chain. */
package org.selveno.services.render;

import java.util.List;

import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;

public class RenderService {

    private static final RenderService INSTANCE = new RenderService();

    private List<AbstractFilter> filters = List.of();
    private RenderChain.Renderer renderer = (renderContext, resource) -> "";

    public static RenderService getInstance() {
        return INSTANCE;
    }

    /** Set by the host: its filters and its plain renderer. */
    public void setChain(List<AbstractFilter> filters, RenderChain.Renderer renderer) {
        this.filters = filters;
        this.renderer = renderer;
    }

    public String render(Resource resource, RenderContext renderContext) throws Exception {
        return new RenderChain(filters, renderer).doFilter(renderContext, resource);
    }
}
