package org.selveno.modules.jexperience.filters.ssr.extension;

import org.apache.unomi.api.ContextRequest;
import org.selveno.services.render.RenderContext;

/**
 * Listener called around requests sent to Unomi.
 */
public interface UnomiRequestListener {
    /**
     * Hook allowing to modify the ContextRequest before it is sent to Unomi.
     * @param contextRequest to be sent to unomi, can be modified
     * @param renderContext the current render context
     */
    void beforeUnomiRequest(ContextRequest contextRequest, RenderContext renderContext);
}
