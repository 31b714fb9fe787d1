/*
 * Stand-in of the platform: runs the matching filters around the plain renderer. When a filter's prepare answers,
 * the filters after it and the renderer are skipped, and the execute steps of that filter and those before it run
 * on its answer, innermost first. Then, whatever happened, each filter that was prepared finalizes.
 */
package org.selveno.services.render.filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;

public class RenderChain {

    /** What renders the resource when no filter answers first. */
    public interface Renderer {
        String render(RenderContext renderContext, Resource resource) throws Exception;
    }

    private final List<RenderFilter> filters;
    private final Renderer renderer;

    public RenderChain(List<? extends RenderFilter> filters, Renderer renderer) {
        this.filters = new ArrayList<>(filters);
        this.filters.sort(Comparator.comparingDouble(RenderFilter::getPriority));
        this.renderer = renderer;
    }

    public String doFilter(RenderContext renderContext, Resource resource) throws Exception {
        List<RenderFilter> prepared = new ArrayList<>();
        String out = null;
        try {
            for (RenderFilter filter : filters) {
                if (filter.areConditionsMatched(renderContext, resource)) {
                    prepared.add(filter);
                    out = filter.prepare(renderContext, resource, this);
                    if (out != null) {
                        break;
                    }
                }
            }
            if (out == null) {
                out = renderer.render(renderContext, resource);
            }
            for (int i = prepared.size() - 1; i >= 0; i--) {
                out = prepared.get(i).execute(out, renderContext, resource, this);
            }
            return out;
        } finally {
            for (RenderFilter filter : prepared) {
                filter.finalize(renderContext, resource, this);
            }
        }
    }
}
