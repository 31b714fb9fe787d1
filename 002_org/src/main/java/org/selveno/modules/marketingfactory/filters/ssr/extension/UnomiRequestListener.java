package org.selveno.modules.marketingfactory.filters.ssr.extension;

import org.apache.unomi.api.ContextRequest;
import org.selveno.services.render.RenderContext;

/**
 * Called before the server-side experience resolution sends its context request to Apache Unomi.
 */
public interface UnomiRequestListener {
    /**
     * @param contextRequest the request about to be sent, which the listener may change
     * @param renderContext  the current render context
     */
    void beforeUnomiRequest(ContextRequest contextRequest, RenderContext renderContext);
}
