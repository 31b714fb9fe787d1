/*
 * Backs a settings form for choosing a search connector. init loads the stored settings together
 * with the available connectors and the pending operations. save and reindex both go through
 * saveAndReIndex, which validates, stores and may schedule a reindex job. Problems are reported as
 * messages on the MessageContext rather than thrown.
 */
package org.selveno.modules.augmentedsearch.settings.flow;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESSettings;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;

public class ESSettingsHandler implements Serializable {

    private static final long serialVersionUID = -3942560697351777037L;

    private static final Logger logger = LoggerFactory.getLogger(ESSettingsHandler.class);

    /**
     * Both services are transient, so they are null after the handler is deserialized unless they
     * are injected again.
     */
    @Autowired
    transient ESService esService;

    @Autowired
    transient ESSettingsService settingsService;

    public void save(ESSettings settings, MessageContext context) {
        saveAndReIndex(settings, context, false);
    }

    public ESSettings init(MessageContext context) {
        ESSettings settings = settingsService.getSettings();
        settings.setAvailableESConnector(settingsService.getAvailableConnectorsNames());
        settings.setPendingIndexationOperations(esService.getPendingIndexationOperations());

        // A stored connection id that is no longer among the available connectors adds an error,
        // but the settings are still returned. An empty id skips this check.
        if (StringUtils.isNotEmpty(settings.getEsConnectionId())
                && !settings.getAvailableESConnector().containsKey(settings.getEsConnectionId())) {
            context.addMessage(new MessageBuilder().error().code("es.connectorNotFound").arg(settings.getEsConnectionId()).build());
        }

        // Reported on its own, independently of the check above, so both errors can appear
        // together.
        if (settings.getAvailableESConnector().isEmpty()) {
            context.addMessage(new MessageBuilder().error().code("es.noConnectorAvailable").build());
        }

        return settings;
    }

    private void saveAndReIndex(ESSettings settings, MessageContext context, boolean forceReIndex) {
        // An unknown connector stops the save. Nothing is stored and no reindex is scheduled.
        if (!isValid(settings)) {
            context.addMessage(new MessageBuilder().error().code("ESSettings.esConnectorID").build());
            return;
        }

        try {
            // store reports whether anything changed. Saving unchanged settings still reports them
            // as saved but schedules no job unless the reindex is forced.
            boolean didWeHaveChanges = settingsService.store(settings);
            context.addMessage(new MessageBuilder().info().code("es.changeSaved").build());

            if (didWeHaveChanges || forceReIndex) {
                esService.reIndexUsingJob();
                context.addMessage(new MessageBuilder().info().code("es.reindex.scheduled").build());
            }
        } catch (Exception e) {
            logger.error("Error when trying to reindex all the contents", e);
            context.addMessage(new MessageBuilder().error().code("es.reindexed.error").build());
        }
    }

    private boolean isValid(ESSettings settings) {
        return settingsService.getAvailableConnectorsNames().containsKey(settings.getEsConnectionId());
    }

    public void reindex(ESSettings settings, MessageContext context) {
        // Forces the job even when the stored settings did not change.
        saveAndReIndex(settings, context, true);
    }

}
