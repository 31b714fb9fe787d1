/* Stand-in of the platform: a filter that puts a node's output inside its wrapper view. */
package org.selveno.services.render.filter;

import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;

public class WrapperFilter extends AbstractFilter {

    private String wrapper = "wrapper";

    public void setWrapper(String wrapper) {
        this.wrapper = wrapper;
    }

    /** The output inside an element that names the wrapper view and the wrapped node. */
    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain)
            throws Exception {
        return "<div class=\"" + wrapper + "\" data-path=\"" + resource.getNode().getPath() + "\">" + previousOut + "</div>";
    }
}
