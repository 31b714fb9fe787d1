/*
 * Turns the node paths queued on the indexer as added or updated into Elasticsearch write requests
 * and queues them on the indexer's bulk processor. Nodes from the default JCR provider are indexed
 * in the indexer's own workspace, once per site language or once for a file. When reference
 * following is enabled, the nodes that reference them are indexed too. Nodes from other providers
 * are reindexed in both default and live. getLanguages and addRequestsForFileOrLanguage are also
 * reused by ESIndexerExternalNode.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.InvalidItemStateException;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;

import org.elasticsearch.action.DocWriteRequest;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling node additions on {@link ESIndexer}.
 */
final class ESIndexerNodeAddedOrUpdatedHandler {

    private static Logger logger = LoggerFactory.getLogger(ESIndexerNodeAddedOrUpdatedHandler.class);

    private ESIndexerNodeAddedOrUpdatedHandler() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    static void handleNodeToAddOrReindex(ESIndexer esIndexer) throws RepositoryException, ESNotConfiguredException {
        Set<DocWriteRequest<?>> requests = new LinkedHashSet<>();
        Set<DocWriteRequest<?>> requestsAfterAdd = new LinkedHashSet<>();
        // The same system session serves every path in the batch and is refreshed at the end.
        JCRSessionWrapper systemSession = esIndexer.getSystemSession();

        for (String path : esIndexer.getNodePathsToAddOrReIndex()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Node with path: {} has been added or updated, adding indexation requests if needed", path);
            }

            try {
                JCRNodeWrapper node = systemSession.getNode(path);
                // Nodes from a non-default provider are indexed in both workspaces, not only the
                // indexer's own.
                if (!node.getProvider().isDefault()) {
                    addIndexRequestsForExternalNode(node, esIndexer, requests, requestsAfterAdd);
                } else {
                    addIndexRequests(node, esIndexer, requests, requestsAfterAdd);
                }
            } catch (RepositoryException e) {
                // A path that cannot be read is logged and skipped, and the rest of the batch goes
                // on.
                logger.warn("Cannot index node : {}, {}", path, e.getMessage());
            }
        }
        // now submit requests to indexer.
        for (DocWriteRequest<?> updateRequest : requests) {
            // All main requests are queued before any after-add request, in insertion order.
            esIndexer.getBulkProcessor().add(updateRequest);
        }
        for (DocWriteRequest<?> updateRequest : requestsAfterAdd) {
            esIndexer.getBulkProcessor().add(updateRequest);
        }
        // refresh(false) discards any pending changes in the shared system session after the
        // batch.
        systemSession.refresh(false);
    }

    private static void addIndexRequestsForExternalNode(JCRNodeWrapper node, ESIndexer esIndexer, Set<DocWriteRequest<?>> requests, Set<DocWriteRequest<?>> requestsAfterAdd) {
        List<String> workspaces = Arrays.asList("default", "live");
        ESService esService = esIndexer.getService();
        workspaces.forEach(workspace -> {
            try {
                // The node is looked up again by the same path in each workspace's system session.
                JCRNodeWrapper externalNode = esIndexer.getSystemSession(workspace, null).getNode(node.getPath());
                addRequestsForFileOrLanguage(externalNode, esService, workspace, requests, requestsAfterAdd, getLanguages(externalNode, workspace.equals("live")));
            } catch (RepositoryException | ESNotConfiguredException e) {
                logger.warn("Cannot index node : {}, {}", node.getPath(), e.getMessage());
            }
        });
    }

    /**
     * A file gets one request with a null language. Any other node gets one call per language, and
     * an empty language set produces no request.
     */
    static void addRequestsForFileOrLanguage(JCRNodeWrapper node, ESService esService, String workspace, Set<DocWriteRequest<?>> requests, Set<DocWriteRequest<?>> requestsAfterAdd, Set<String> languages) throws RepositoryException, ESNotConfiguredException {
        if (node.isFile()) {
            esService.addIndexRequests(node, null, workspace, requests, requestsAfterAdd);
        } else {
            for (String language : languages) {
                esService.addIndexRequests(node, language, workspace, requests, requestsAfterAdd);
            }
        }
    }

    static void addIndexRequests(JCRNodeWrapper node, ESIndexer esIndexer, Set<DocWriteRequest<?>> requests, Set<DocWriteRequest<?>> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        ESService esService = esIndexer.getService();
        addRequestsForFileOrLanguage(node, esService, esIndexer.getWorkspace(), requests, requestsAfterAdd, getLanguages(node, esIndexer.isLive()));
        // Referencing nodes are indexed per language in the indexer's workspace, without the file
        // check used for the node itself.
        if (esIndexer.isFollowReferences()) {
            // we must also add referencing nodes since they might be indexed as references
            Set<JCRNodeWrapper> referencingNodes = getReferencingNodes(node);
            for (JCRNodeWrapper referencingNode : referencingNodes) {
                for (String language : getLanguages(referencingNode, esIndexer.isLive())) {
                    esService.addIndexRequests(referencingNode, language, esIndexer.getWorkspace(), requests, requestsAfterAdd);
                }
            }
        }
    }

    /**
     * Gets the languages for the specified {@code node}.
     *
     * @param node   node.
     * @param isLive flag indicating if we're operating on the live workspace or not.
     * @return a set of language codes which the {@code node}'s JCR site supports.
     * @throws RepositoryException if there was an error when looking up the languages.
     */
    static Set<String> getLanguages(JCRNodeWrapper node, boolean isLive) throws RepositoryException {
        // The languages come from j:languages on the node's resolved site. In live,
        // j:inactiveLiveLanguages is subtracted; for example {en, fr, de} minus {de} gives {en,
        // fr}.
        JCRSiteNode site = node.getResolveSite();
        Set<String> languages = Utils.getPropertyValuesAsSet(site, "j:languages");
        if (isLive) {
            languages.removeAll(Utils.getPropertyValuesAsSet(site, "j:inactiveLiveLanguages"));
        }
        return languages;
    }

    /**
     * Collects the parent nodes of both strong and weak reference properties pointing at the node.
     * The HashSet removes nodes reached through both kinds.
     */
    private static Set<JCRNodeWrapper> getReferencingNodes(JCRNodeWrapper node) throws RepositoryException {
        Set<JCRNodeWrapper> referencingNodes = new HashSet<>();
        try {
            referencingNodes.addAll(getReferencingNodes(node.getReferences()));
            referencingNodes.addAll(getReferencingNodes(node.getWeakReferences()));
        } catch (InvalidItemStateException | UnsupportedRepositoryOperationException e) {
            logger.debug("Cannot get referencing nodes for : {}", node.getPath(), e);
        }

        return referencingNodes;
    }

    private static List<JCRNodeWrapper> getReferencingNodes(PropertyIterator refPropertyIterator) throws RepositoryException {
        try {
            List<JCRNodeWrapper> referencingNodes = new ArrayList<>();
            while (refPropertyIterator.hasNext()) {
                JCRPropertyWrapper propertyWrapper = (JCRPropertyWrapper) refPropertyIterator.next();
                addReference(referencingNodes, propertyWrapper);
            }
            return referencingNodes;
        } catch (RuntimeException e) {
            // A RuntimeException thrown while iterating is handed to
            // Utils.unwrapRepositoryException, which handles the exception raised inside the loop.
            return Utils.unwrapRepositoryException(e);
        }
    }

    private static void addReference(List<JCRNodeWrapper> referencingNodes, JCRPropertyWrapper propertyWrapper) {
        try {
            // The referencing node is the parent of the reference property. One whose parent
            // cannot be resolved is skipped with a warning instead of failing the whole list.
            referencingNodes.add(propertyWrapper.getParent());
        } catch (RepositoryException e) {
            logger.warn("Reference can no longer be resolved when indexing", e);
        }
    }
}
