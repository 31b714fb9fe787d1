/*
 * Backs the settings form flow: it stores the submitted settings through ESService and reports the
 * outcome as flow messages. save only stores the settings. reindex also stores them and, if
 * storing did not already trigger a reindex, runs one. When a reindex result exists, its two
 * values become the arguments of the es.reindexed message.
 */
package org.selveno.modules.elasticsearch.flow;

import java.io.Serializable;

import javax.jcr.RepositoryException;

import org.selveno.modules.elasticsearch.ESService;
import org.selveno.modules.elasticsearch.ESSettings;
import org.selveno.modules.elasticsearch.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;

/**
 * Helper class handling the Elastic Search settings.
 */
public class ESSettingsHandler implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ESSettingsHandler.class);

    private static final long serialVersionUID = -3942560697351777037L;

    /**
     * Because the field is transient it is not serialized with the handler, and it must be
     * injected again after deserialization.
     */
    @Autowired
    transient ESService esService;

    public void setElasticSearchService(ESService elasticSearchService) {
        this.esService = elasticSearchService;
    }

    public void save(ESSettings settings, MessageContext context) {
        saveAndReIndex(settings, context, false);
    }

    private void saveAndReIndex(ESSettings settings, MessageContext context, boolean forceReIndex) {
        try {
            // A null result means storing did not reindex, while a non-null result is reported
            // below. The saved message is added before any forced reindex, so if the reindex fails
            // the user sees both the saved message and the error message.
            Pair<Integer, Long> result = esService.store(settings);
            context.addMessage(new MessageBuilder().info().code("es.changeSaved").build());
            if (forceReIndex && result == null) {
                result = esService.reIndex();
            }
            if (result != null) {
                context.addMessage(new MessageBuilder().info().code("es.reindexed").
                        args(result.first(), result.second()).build());
            }
        } catch (RepositoryException e) {
            logger.error("Error when trying to reindex all the contents", e);
            context.addMessage(new MessageBuilder().error().code("es.reindexed.error").build());
        }
    }

    public void reindex(ESSettings settings, MessageContext context) {
        saveAndReIndex(settings, context, true);
    }
}
