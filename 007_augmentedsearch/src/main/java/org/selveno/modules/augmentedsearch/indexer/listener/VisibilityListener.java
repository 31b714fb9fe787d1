/*
 * Queues reindexing of the live workspace when a node's visibility changes. On activation, it
 * registers a listener with Spring's applicationEventMulticaster bean; that listener reacts only
 * to CacheFlushedEvent with reason visibilityChange, and only once ready is true. Each such event
 * submits a single NODE_INDEX operation for the event's path through ESService. The service and
 * the ready flag are set from outside through the setters, and deactivate unregisters the same
 * listener instance.
 */
package org.selveno.modules.augmentedsearch.indexer.listener;

import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.rules.FlushCacheOnNodeBackgroundAction;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;

@Component(service = VisibilityListener.class)
public class VisibilityListener {

    private static final Logger logger = LoggerFactory.getLogger(VisibilityListener.class);

    /**
     * Until setReady(true) is called, matching events are silently ignored.
     */
    private boolean ready = false;
    private ESService service;
    private ApplicationListener listener;

    @Activate
    public void activate() {
        final ApplicationEventMulticaster applicationEventMulticaster = (ApplicationEventMulticaster) SpringContextSingleton.getInstance().getContext().getBean("applicationEventMulticaster");
        if (applicationEventMulticaster != null) {
            listener = new ApplicationListener() {
                @Override
                public void onApplicationEvent(final ApplicationEvent applicationEvent) {

                    // The ready check comes last, so the type and reason are tested first; all
                    // three must hold.
                    if (applicationEvent instanceof FlushCacheOnNodeBackgroundAction.CacheFlushedEvent && "visibilityChange".equals(((FlushCacheOnNodeBackgroundAction.CacheFlushedEvent) applicationEvent).getReason()) && ready) {

                        logger.info("Starting to index visibility changes");

                        final ESIndexOperations esIndexOperations = new ESIndexOperations("live");
                        esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_INDEX, ((FlushCacheOnNodeBackgroundAction.CacheFlushedEvent) applicationEvent).getPath()));
                        try {
                            service.produceAsynchronousOperations(esIndexOperations);
                        } catch (ESNotConfiguredException | ESNotConnectedException e) {
                            // Configuration and connection errors are rethrown unchecked because
                            // onApplicationEvent cannot throw checked exceptions.
                            throw new SelvenoRuntimeException(e);
                        }
                    }
                }
            };
            applicationEventMulticaster.addApplicationListener(listener);
        }
    }

    @Deactivate
    public void deactivate() {
        ApplicationEventMulticaster applicationEventMulticaster = (ApplicationEventMulticaster) SpringContextSingleton.getInstance().getContext().getBean("applicationEventMulticaster");
        if (applicationEventMulticaster != null) {
            // Removes the instance stored in activate; if activate registered nothing, listener is
            // still null here.
            applicationEventMulticaster.removeApplicationListener(listener);
        }
    }

    public void setService(ESService service) {
        this.service = service;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
