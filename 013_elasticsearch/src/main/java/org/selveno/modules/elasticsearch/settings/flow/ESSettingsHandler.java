/*
 * Backs the settings flow. init fills the service's current settings with the available connector
 * ids and the pending indexation count, and flags a missing or unknown connector. save and reindex
 * check the chosen id, store it, and schedule a reindex job when the id changed or a reindex was
 * requested. Results go back to the user as message codes in the MessageContext.
 */
package org.selveno.modules.elasticsearch.settings.flow;

import java.io.Serializable;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.settings.ESSettings;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;

/**
 * Flow handler for the ElasticSearch configuration.
 * 
 */
public class ESSettingsHandler implements Serializable {

    private static final long serialVersionUID = -3942560697351777037L;

    private static final Logger logger = LoggerFactory.getLogger(ESSettingsHandler.class);

    /**
     * Transient, so the services are not part of the serialized handler state.
     */
    @Autowired
    transient ESService esService;

    @Autowired
    transient ESSettingsService settingsService;

    public void save(ESSettings settings, MessageContext context) {
        saveAndReIndex(settings, context, false);
    }

    public ESSettings init(final MessageContext context) {
        final ESSettings settings = settingsService.getSettings();
        // Copied into a new set and written into the object that getSettings returns, so the flow
        // edits the service's current settings.
        settings.setAvailableESConnectorKeys(new HashSet<String>(settingsService.getAvailableConnectorsNames()));
        settings.setPendingIndexationOperations(esService.getPendingIndexationOperations());
        // A stored id that no connector offers gives an error, but the settings are still
        // returned.
        if (StringUtils.isNotEmpty(settings.getEsConnectionId()) && !settings.getAvailableESConnectorKeys().contains(settings.getEsConnectionId())) {
            context.addMessage(new MessageBuilder().error().code("es.connectorNotFound").arg(settings.getEsConnectionId()).build());
        }
        if (settings.getAvailableESConnectorKeys().isEmpty()) {
            context.addMessage(new MessageBuilder().error().code("es.noConnectorAvailable").build());
        }
        return settings;
    }

    private void saveAndReIndex(final ESSettings settings, MessageContext context, boolean forceReIndex) {
        if (!isValid(settings)) {
            context.addMessage(new MessageBuilder().error().code("ESSettings.esConnectorID").build());
        } else
            try {
                boolean didWeHaveChanges = settingsService.store(settings);

                // Added before the reindex step, so a failure there shows both this message and
                // the error.
                context.addMessage(new MessageBuilder().info().code("es.changeSaved").build());

                // Example: an existing id changed, so store returns true and a job is queued; with
                // an unchanged id, only reindex queues one.
                if (didWeHaveChanges || forceReIndex) {
                    esService.reIndexUsingJob();
                    context.addMessage(new MessageBuilder().info().code("es.reindex.scheduled").build());
                }

            } catch (Exception e) {
                logger.error("Error when trying to reindex all the contents", e);
                context.addMessage(new MessageBuilder().error().code("es.reindexed.error").build());
            }
    }

    private boolean isValid(final ESSettings settings) {
        // A null or unknown id fails, since the connector names never include null.
        return settingsService.getAvailableConnectorsNames().contains(settings.getEsConnectionId());
    }

    public void reindex(final ESSettings settings, MessageContext context) {
        saveAndReIndex(settings, context, true);
    }
}
