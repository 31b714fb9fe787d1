/*
 * Requests reindexing of a single node in the live workspace when a cache flush is reported with
 * reason visibilityChange, but only after setReady(true) has been called.
 */
package org.selveno.modules.elasticsearch.indexer.listener;

import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.services.content.rules.FlushCacheOnNodeBackgroundAction;
import org.springframework.context.ApplicationListener;

public class VisibilityListener implements ApplicationListener<FlushCacheOnNodeBackgroundAction.CacheFlushedEvent> {

    private boolean ready = false;
    /**
     * Must be set through setService before any event arrives while ready is true.
     */
    private ESService service;

    public VisibilityListener() {
    }

    public void setService(ESService service) {
        this.service = service;
    }

    @Override
    public void onApplicationEvent(FlushCacheOnNodeBackgroundAction.CacheFlushedEvent event) {
        // Other flush reasons, and any flush that arrives before ready is set, are ignored.
        if ("visibilityChange".equals((event.getReason())) && ready) {
            ESIndexOperations esIndexOperations = new ESIndexOperations("live");
            esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_INDEX, event.getPath()));
            service.produceAsynchronIndexation(esIndexOperations);
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
