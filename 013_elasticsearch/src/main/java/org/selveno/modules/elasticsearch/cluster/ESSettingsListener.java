/*
 * Watches the Elasticsearch settings node for property additions, removals and changes, and tells
 * the Elasticsearch service to reload its settings by publishing a Spring application event. Only
 * changes that isExternal reports as external are forwarded; other changes are ignored here.
 * Spring supplies the publisher through ApplicationEventPublisherAware, and it must be set before
 * the first event arrives.
 */
package org.selveno.modules.elasticsearch.cluster;

import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.selveno.modules.elasticsearch.ESService;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Listener checking for modifications to the settings in Selveno.
 */
public class ESSettingsListener extends DefaultEventListener implements ExternalEventListener, ApplicationEventPublisherAware {

    private static final Logger logger = LoggerFactory.getLogger(ESSettingsListener.class);

    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public int getEventTypes() {
        return Event.PROPERTY_ADDED | Event.PROPERTY_REMOVED | Event.PROPERTY_CHANGED;
    }

    @Override
    public String[] getNodeTypes() {
        return new String[]{"jnt:elasticSearchSettings"};
    }

    @Override
    public String getPath() {
        return "/settings/elasticsearch-settings";
    }

    @Override
    public void onEvent(EventIterator events) {
        // One external event in the batch is enough: the scan stops there and a single
        // notification covers the whole batch.
        boolean external = false;
        while (events.hasNext()) {
            if (isExternal(events.nextEvent())) {
                external = true;
                break;
            }
        }

        if (!external) {
            return;
        }

        logger.debug("Event received about changes in elasticsearch settings. Notifying elasticsearch service...");
        applicationEventPublisher.publishEvent(new ESService.ESSettingsChangedEvent(this));
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}
