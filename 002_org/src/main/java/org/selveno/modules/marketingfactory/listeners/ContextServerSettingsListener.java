/*
 * Listens for JCR changes on context server settings nodes and republishes each batch as a Spring
 * ContextServerSettingsChangedEvent.
 */
package org.selveno.modules.marketingfactory.listeners;

import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class ContextServerSettingsListener extends DefaultEventListener implements ExternalEventListener, ApplicationEventPublisherAware{
    private static final Logger logger = LoggerFactory.getLogger(ContextServerSettingsListener.class);
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public int getEventTypes() {
        // Node additions and removals, and any property addition, change or removal, all count as
        // a settings change.
        return Event.NODE_ADDED | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED | Event.NODE_REMOVED;
    }

    @Override
    public String[] getNodeTypes() {
        // Restricts the listener to nodes of type wemnt:contextServerSettings.
        return new String[]{"wemnt:contextServerSettings"};
    }

    @Override
    public void onEvent(final EventIterator events) {
        // The iterator is handed over unread inside the event, one Spring event per JCR batch. The
        // publisher must already have been set through setApplicationEventPublisher.
        applicationEventPublisher.publishEvent(new ContextServerSettingsService.ContextServerSettingsChangedEvent(events));
    }

    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
