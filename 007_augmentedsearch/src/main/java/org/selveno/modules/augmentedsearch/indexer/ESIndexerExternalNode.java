/*
 * Indexes external nodes whose data arrives in an event payload. For each queued operation served
 * by an external content provider, the payload is registered in that provider's session in both
 * the default and live workspaces. The node is then loaded by path and passed to
 * ESIndexerNodeAddedOrUpdatedHandler to build per-language or file index requests. Only after
 * every operation has been handled are the collected requests queued on the indexer's bulk
 * processor, main requests first and then the after-add ones.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.elasticsearch.action.DocWriteRequest;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.external.ExternalContentStoreProvider;
import org.selveno.modules.external.ExternalSessionImpl;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRStoreProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling external node additions to the repository.
 *
 * @see ESIndexer
 * @see ESIndexOperations
 */
final class ESIndexerExternalNode {
    private static Logger logger = LoggerFactory.getLogger(ESIndexerExternalNode.class);

    private ESIndexerExternalNode() {
    }

    static void handleNodeToAddOrReindex(ESIndexer esIndexer) {
        Set<DocWriteRequest<?>> requests = new LinkedHashSet<>();
        Set<DocWriteRequest<?>> requestsAfterAdd = new LinkedHashSet<>();
        // Both workspaces are always processed, whatever workspace the indexer itself is bound to.
        List<String> workspaces = Arrays.asList("default", "live");

        for (ESIndexOperations.ESIndexOperationExternal esIndexOperationExternal : esIndexer.getExternalNodesToIndex()) {
            final JCRStoreProvider storeProvider = JCRSessionFactory.getInstance().getProvider(esIndexOperationExternal.getNodePath(), false);
            // Operations whose path is served by any other provider are skipped without a log
            // entry.
            if (storeProvider instanceof ExternalContentStoreProvider) {
                ExternalContentStoreProvider externalContentStoreProvider = (ExternalContentStoreProvider) storeProvider;
                workspaces.forEach(workspace -> {
                    try {
                        JCRSessionWrapper session = esIndexer.getSystemSession(workspace, null);
                        // Register the info from the event payload to the session to be able to retrieve the node
                        ExternalSessionImpl providerSession = (ExternalSessionImpl) session.getProviderSession(externalContentStoreProvider);
                        // Registration has to come before getNode, because the external session
                        // resolves the path from the registered data.
                        providerSession.registerNode(esIndexOperationExternal.getExternalData());
                        // Get the node and populate the requests
                        JCRNodeWrapper externalNode = session.getNode(esIndexOperationExternal.getNodePath());
                        // In live, languages listed as inactive for live on the site are left out.
                        Set<String> languages = ESIndexerNodeAddedOrUpdatedHandler.getLanguages(externalNode, workspace.equals("live"));
                        ESIndexerNodeAddedOrUpdatedHandler.addRequestsForFileOrLanguage(externalNode, esIndexer.getService(), workspace, requests, requestsAfterAdd, languages);
                    } catch (RepositoryException | ESNotConfiguredException e) {
                        // A failure in one workspace is logged, and the other workspace is still
                        // processed.
                        logger.error("Could not access external node {} in workspace {}", esIndexOperationExternal.getNodePath(), workspace, e);
                    }
                });
            }
        }

        // now submit requests to indexer.
        for (DocWriteRequest<?> updateRequest : requests) {
            // LinkedHashSet keeps insertion order and drops requests that are equal by equals. All
            // requests are queued before any after-add request.
            esIndexer.getBulkProcessor().add(updateRequest);
        }
        for (DocWriteRequest<?> updateRequest : requestsAfterAdd) {
            esIndexer.getBulkProcessor().add(updateRequest);
        }
    }

}
