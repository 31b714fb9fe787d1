/*
 * Collects pending index changes for one JCR workspace: paths to remove, add or reindex, and move,
 * paths whose ACLs changed, roles, categories and external nodes. queueRequests then passes this
 * indexer to handler classes in a fixed order and finishes with a delete-by-query for removed main
 * resources. init must run before use, because it sets the workspace and root user and builds the
 * BulkProcessor whose listener captures them. Site reindexing runs one JCR-SQL2 descendant query
 * per indexed node type and scrolls the results through QueueNodes, which can queue requests node
 * by node. The bulk listener logs failures and records them in JCR. It can also reschedule tree
 * indexing for documents that failed with a parent error, and a static per-path counter caps how
 * often that happens.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.indexer.error.extractor.ESExtractor;
import org.selveno.modules.augmentedsearch.indexer.error.extractor.ErrorExtractor;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.query.ScrollableQuery;
import org.selveno.services.query.ScrollableQueryCallback;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Registry of operations that will be prepared for later execution using a Bulk Client. */
public class ESIndexer {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexer.class);

    public static final String PATH_DELIMITER = "/";
    /**
     * Seconds that destroyBulkProcessor waits in awaitClose for in-flight bulks.
     */
    public static final int AWAIT_TIMEOUT = 5;

    /**
     * Megabytes of queued request data that trigger a bulk flush.
     */
    public static final int BULK_BYTE_SIZE = 2;

    /**
     * Initial delay in seconds of the exponential backoff used for rejected bulks, which
     * NUMBER_OF_RETRIES caps at five retries.
     */
    public static final int BACKOFF_TIME = 2;
    public static final int NUMBER_OF_RETRIES = 5;

    /**
     * Set only by init, and captured by the bulk listener when the processor is built.
     */
    private String workspace;
    private boolean followReferences;
    private boolean isLive;
    /**
     * Null until init or getBulkProcessor builds it, and set back to null by destroyBulkProcessor.
     */
    private BulkProcessor bulkProcessor;

    @Override
    public String toString() {
        // Used by the debug log in queueRequests; path collections are joined with ';', and
        // external operations are only counted.
        return new ToStringBuilder(this)
                .append("aclNodePathsToReIndex", String.join(";", aclNodePathsToReIndex))
                .append("externalNodesToIndex", externalNodesToIndex.size())
                .append("followReferences", followReferences)
                .append("nodePathsToAddOrReIndex", String.join(";", nodePathsToAddOrReIndex))
                .append("nodePathsToMove", String.join(";", nodePathsToMove.keySet()))
                .append("nodePathsToRemove", String.join(";", nodePathsToRemove))
                .append("workspace", workspace)
                .toString();
    }

    /**
     * Holds role names, not paths; Utils.getRoleNameFromPath converts each role path on insert.
     */
    private final Set<String> rolesToProcess = new HashSet<>();

    private final Set<String> rolesToRemove = new HashSet<>();

    /**
     * Holds raw node paths of changed categories.
     */
    private final Set<String> categoriesToProcess = new HashSet<>();

    /**
     * A sorted set is used so ancestors sort before their descendants, which makes the prefix
     * lookups in addNodeToDelete possible.
     */
    private final TreeSet<String> nodePathsToRemove = new TreeSet<>();

    /**
     * Keeps insertion order; addNodeToDelete prunes any entry that is also queued for removal.
     */
    private final Set<String> nodePathsToAddOrReIndex = new LinkedHashSet<>();

    private final Set<ESIndexOperations.ESIndexOperationExternal> externalNodesToIndex = new LinkedHashSet<>();

    /**
     * Maps a source path to its target path; a second move of the same source overwrites the
     * earlier target.
     */
    private final Map<String, String> nodePathsToMove = new LinkedHashMap<>();

    /**
     * Holds content node paths, never the ACL or ACE node paths themselves.
     */
    private final Set<String> aclNodePathsToReIndex = new LinkedHashSet<>();

    /**
     * Static, so every indexer instance and every bulk listener thread shares it. It counts
     * parent-error reschedules per node path and is emptied only by clearNodeToReindex.
     */
    private static final Map<String,AtomicInteger> nodeToReindex = new ConcurrentHashMap<>();

    private ESService service;

    private ESClientService esClientService;

    private ESSettingsService esSettingsService;

    private ESConfig esConfig;

    /**
     * Looked up in init; every system session here and in the listener is opened as this user.
     */
    private SelvenoUser rootUser;


    /**
     * Stores collaborators only; workspace, root user and bulk processor stay unset until init.
     */
    public ESIndexer(ESService service,
                     ESClientService esClientService,
                     ESSettingsService esSettingsService,
                     ESConfig esConfig) {
        this.service = service;
        this.esClientService = esClientService;
        this.esSettingsService = esSettingsService;
        this.esConfig = esConfig;
    }

    public void init(String workspace, boolean followReferences) throws RepositoryException {
        this.workspace = workspace;
        this.followReferences = followReferences;
        // Only the exact workspace name "live" counts as live.
        isLive = StringUtils.equals(workspace, "live");
        this.rootUser = SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser();
        prepareBulkProcessor();
    }

    /**
     * The field is nulled in finally, so it is cleared even if awaitClose is interrupted or times
     * out, and a later getBulkProcessor call builds a fresh processor.
     */
    public void destroyBulkProcessor() throws InterruptedException {
        if (bulkProcessor != null) {
            try {
                bulkProcessor.awaitClose(AWAIT_TIMEOUT, TimeUnit.SECONDS);
            } finally {
                bulkProcessor = null;
            }
        }
    }

    /**
     * Flushes when the configured batch-size action count is reached, when 2 MB is queued, or
     * every 300 ms. With zero concurrent requests the flush runs synchronously in the calling
     * thread, so only one bulk is in flight at a time.
     */
    private void prepareBulkProcessor() {
        ESIndexer esIndexer = this;
        bulkProcessor = esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<BulkProcessor>() {
            @Override
            protected BulkProcessor doInES(RestHighLevelClient client) throws ESNotConfiguredException {
                return BulkProcessor.builder(
                                (request, bulkListener) ->
                                        client.bulkAsync(request, RequestOptions.DEFAULT, bulkListener),
                                new LoggingListener(ESIndexer.this.service, ESIndexer.this.rootUser, ESIndexer.this.workspace, ESIndexer.this.esConfig),
                                "augmented-search-bulk-processor")
                        .setBulkActions(ESIndexer.this.esConfig.getBulkOperationsBatchSize())
                        .setBulkSize(new ByteSizeValue(BULK_BYTE_SIZE, ByteSizeUnit.MB))
                        .setConcurrentRequests(0)
                        .setBackoffPolicy(BackoffPolicy.exponentialBackoff(TimeValue.timeValueSeconds(BACKOFF_TIME), NUMBER_OF_RETRIES))
                        .setFlushInterval(new TimeValue(300))
                        .build();
            }
        });
    }

    /**
     * Returns before any index check when nothing is pending, so an empty indexer makes no
     * Elasticsearch calls.
     */
    public void queueRequests() throws RepositoryException, ESNotConfiguredException {

        if (isEmpty()) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Queuing requests: {}", this);
        }

        // Indices are checked first so the write-index list read next reflects the current state.
        service.checkForIndices();
        String[] indices = service.getWriteIndices().toArray(new String[0]);

        // May return null when no main resource needs removal; the request is built now but only
        // executed after all other handlers have run.
        DeleteByQueryRequest deleteByQueryRequest = ESIndexerNodeRemovedHandler.handleMainResourceToRemove(this, indices);

        // Each handler receives this indexer and reads the pending collections through its
        // package-level accessors; the order of these calls is the order in which the change kinds
        // are handled.
        ESIndexerNodeMovedHandler.handlePathMove(this);

        ESIndexerNodeRemovedHandler.handleSubNodesToRemove(this, indices);

        ESIndexerCategoryChangedHandler.handleCategoryChanges(this);

        ESIndexerACLOrRoleChangedHandler.handleRoleChanges(this);

        ESIndexerNodeAddedOrUpdatedHandler.handleNodeToAddOrReindex(this);

        ESIndexerExternalNode.handleNodeToAddOrReindex(this);

        ESIndexerACLOrRoleChangedHandler.handleAclChanges(this);

        // remove MAIN AND SUBNODES LAST
        if (deleteByQueryRequest != null) {
            esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Object>() {
                @Override
                protected Object doInES(RestHighLevelClient client) {
                    try {
                        // Runs synchronously. Per-item failures and IOExceptions are only logged,
                        // so queueRequests still returns normally when deletion fails.
                        BulkByScrollResponse response = client.deleteByQuery(deleteByQueryRequest, RequestOptions.DEFAULT);
                        for (BulkItemResponse.Failure failure : response.getBulkFailures()) {
                            logger.error("Failed to delete node: {}", failure.getMessage(), failure.getCause());
                        }
                    } catch (IOException ex) {
                        logger.error("Failed to execute delete by query rest on nodes due to {}: ", ex.getMessage(), ex);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Checks all eight pending collections; the static reindex counters are not part of it.
     */
    public boolean isEmpty() {
        boolean nodePathsEmpty = nodePathsToRemove.isEmpty() && nodePathsToAddOrReIndex.isEmpty() && nodePathsToMove.isEmpty();
        boolean permissionsEmpty = aclNodePathsToReIndex.isEmpty() && rolesToProcess.isEmpty() && rolesToRemove.isEmpty();
        return nodePathsEmpty && permissionsEmpty && externalNodesToIndex.isEmpty() && categoriesToProcess.isEmpty();
    }

    /**
     * Returns a read-only view backed by the live set, so it reflects later additions and
     * removals.
     */
    public Collection<String> getNodePathsToRemove() {
        return Collections.unmodifiableSortedSet(nodePathsToRemove);
    }

    /**
     * Keeps the removal set minimal, so no path is stored when an ancestor is already stored. For
     * example, with {"/a/b/c", "/a/bx"}, adding "/a/b" scans the tail from "/a/b/". "/a/b/c"
     * matches and is dropped, "/a/bx" does not match and ends the scan, and the result is {"/a/b",
     * "/a/bx"}.
     */
    public void addNodeToDelete(String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }

        // Removing something under an ACL means the owning node's permissions changed, so
        // "/p/j:acl/x" schedules "/p" for ACL reindexing instead of deleting it.
        if (path.contains("/j:acl/")) {
            aclNodePathsToReIndex.add(StringUtils.substringBefore(path, "/j:acl/"));
            return;
        }

        // Removing a visibility condition changes the owning node, so that node is reindexed
        // rather than deleted.
        if (path.contains("/j:conditionalVisibility/")) {
            nodePathsToAddOrReIndex.add(StringUtils.substringBefore(path, "/j:conditionalVisibility/"));
            return;
        }

        Set<String> toRemove = new HashSet<>(nodePathsToRemove.size());
        String pathWithDelimiter = path + PATH_DELIMITER;
        // '/' sorts before letters and digits, so every descendant of path lies in this tail, in
        // one contiguous run at its start.
        SortedSet<String> greaterPaths = nodePathsToRemove.tailSet(pathWithDelimiter);
        if (!greaterPaths.isEmpty()) {
            for (String greaterPath : greaterPaths) {
                if (!greaterPath.startsWith(pathWithDelimiter)) {
                    break;
                }
                toRemove.add(greaterPath);
            }
            // clear greater paths
            nodePathsToRemove.removeAll(toRemove);
            // add the path
            nodePathsToRemove.add(path);
        } else {
            // Reached only when nothing sorts at or after path + "/". For example, with {"/a"},
            // adding "/a/c" finds lower "/a", and because "/a/c" starts with "/a/" it is not
            // added.
            String lower = nodePathsToRemove.lower(path);
            if (lower == null || !path.startsWith(lower + PATH_DELIMITER)) {
                nodePathsToRemove.add(path);
            }
        }
        // remove the whole subtree should ensure no subtree paths will be eligible for add or re-index
        nodePathsToAddOrReIndex.removeAll(nodePathsToRemove);
    }

    /**
     * Stores only the role name derived from the path, so two paths with the same role name
     * collapse into one entry.
     */
    public void addRoleToRemove(String rolePath) {
        rolesToRemove.add(Utils.getRoleNameFromPath(rolePath));
    }

    public void addRoleToProcess(String rolePath) {
        rolesToProcess.add(Utils.getRoleNameFromPath(rolePath));
    }

    public void addCategoryToProcess(String nodePath) {
        categoriesToProcess.add(nodePath);
    }

    boolean containsNodePathToAddOrReIndex(String path) {
        return nodePathsToAddOrReIndex.contains(path);
    }

    /**
     * Unconditional variant; its subtree is never rescanned.
     */
    public void addNodePathToIndex(String path) throws ESNotConfiguredException {
        addConditionalNodePathToIndex(path, false);
    }

    /**
     * Conditional variant; subtrees of main resource nodes are rescanned.
     */
    public void addConditionalNodePathToIndex(String path) throws ESNotConfiguredException {
        addConditionalNodePathToIndex(path, true);
    }

    /**
     * A blank path is ignored. Nodes that must not be indexed are routed to removal. ACL and ACE
     * nodes mark their content node for ACL reindexing. Any other node adds every path that
     * service.getNodePathsToIndex returns for its content node. Repository errors, such as a path
     * that no longer exists, are logged only at debug level and swallowed.
     */
    private void addConditionalNodePathToIndex(String path, boolean isConditional) throws ESNotConfiguredException {
        if (StringUtils.isEmpty(path)) {
            return;
        }

        try {
            JCRSessionWrapper systemSession = getSystemSession();
            JCRNodeWrapper node = systemSession.getNode(path);
            JCRNodeWrapper contentNode = getContentNode(node);
            // Checked against the content node, so a translation or ACL child follows its owning
            // node's skip rule.
            if (service.skipIndexationForNode(contentNode, null)) {
                addNodeToDelete(path);
                skipIndexationHasChangedCheckSubtree(isConditional, contentNode);
                return;
            }
            if (node.isNodeType("jnt:acl") || node.isNodeType("jnt:ace")) {
                aclNodePathsToReIndex.add(contentNode.getPath());
            } else if (!nodePathsToRemove.contains(path)) {
                nodePathsToAddOrReIndex.addAll(service.getNodePathsToIndex(contentNode));
                skipIndexationHasChangedCheckSubtree(isConditional, contentNode);
            }

            // Discards the session's transient state; it is skipped on the early return and on
            // exceptions.
            systemSession.refresh(false);
        } catch (RepositoryException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }

    }

    /**
     * Applies only to conditional calls on nodes of an indexed main resource type. Their
     * descendants of both type sets are requeried with queueing on, so each matching descendant
     * triggers its own queueRequests call.
     */
    private void skipIndexationHasChangedCheckSubtree(boolean isConditional, JCRNodeWrapper contentNode) throws ESNotConfiguredException, RepositoryException {
        if (isConditional && service.getIndexedMainResourceNodeTypes()
                .stream()
                .anyMatch(type -> {
                    try {
                        return contentNode.isNodeType(type);
                    } catch (RepositoryException e) {
                        logger.error(e.getMessage(), e);
                        return false;
                    }
                })) {
            //contentNode has changed, check subtrees
            indexSubNodes(contentNode, service.getIndexedMainResourceNodeTypes(), true);
            indexSubNodes(contentNode, service.getIndexedSubNodeTypes(), true);
        }
    }

    /**
     * Behaves exactly like addExternalNodeToIndex.
     */
    public void addConditionalExternalNodeToIndex(ESIndexOperations.ESIndexOperationExternal esIndexOperationExternal) throws ESNotConfiguredException {
        addExternalNodeToIndex(esIndexOperationExternal);
    }

    public void addExternalNodeToIndex(ESIndexOperations.ESIndexOperationExternal esIndexOperationExternal) throws ESNotConfiguredException {
        externalNodesToIndex.add(esIndexOperationExternal);
    }

    public void addNodePathToMove(String source, String target) {
        nodePathsToMove.put(source, target);
    }

    /**
     * Resolves a node to the content node its index entry belongs to. Translation, ACL and
     * visibility nodes map to their parent, while ACE and condition nodes recurse through their
     * parent. For example, "/p/j:acl/ace" goes to "/p/j:acl" and then to "/p".
     */
    private JCRNodeWrapper getContentNode(JCRNodeWrapper nodeWrapper) throws RepositoryException {
        if (nodeWrapper.isNodeType("jnt:translation") ||
                nodeWrapper.isNodeType("jnt:acl") ||
                nodeWrapper.isNodeType("jnt:conditionalVisibility")) {
            return nodeWrapper.getParent();
        } else if (nodeWrapper.isNodeType("jnt:ace") ||
                nodeWrapper.isNodeType("jnt:condition")) {
            return getContentNode(nodeWrapper.getParent());
        } else if (nodeWrapper.isNodeType("jnt:ace")) {
            return getContentNode(nodeWrapper.getParent());
        }
        return nodeWrapper;
    }

    /**
     * Only JCRSiteNode instances under "/sites/" are indexed; other paths are ignored silently.
     * Any missing path throws a RepositoryException.
     */
    public void addSiteToIndex(String path) throws RepositoryException, ESNotConfiguredException {
        if (StringUtils.isEmpty(path)) {
            return;
        }

        JCRNodeWrapper node = getSystemSession().getNode(path);
        if (node instanceof JCRSiteNode) {
            JCRSiteNode siteNode = (JCRSiteNode) node;

            if (siteNode.getPath().startsWith("/sites/")) {
                logger.info("Indexing site {}...", siteNode.getPath());

                // Resets the shared parent-error counters for all paths, so nodes that hit the
                // reschedule cap become eligible again.
                clearNodeToReindex();
                logger.info("We cleared all blocked nodes from before reindexation.");

                addNodesToIndex(siteNode, true);

                logger.info("Finished indexing site {}", siteNode.getPath());
            }
        }
    }

    /**
     * Main resource types are scanned before subnode types; with queueNodes set, requests go out
     * while the scan runs instead of accumulating.
     */
    public void addNodesToIndex(JCRNodeWrapper node, boolean queueNodes) throws RepositoryException, ESNotConfiguredException {
        indexSubNodes(node, service.getIndexedMainResourceNodeTypes(), queueNodes);
        indexSubNodes(node, service.getIndexedSubNodeTypes(), queueNodes);
    }

    /**
     * Runs one descendant query per node type and pages it by the configured batch size. For
     * example, root "/sites/o'k" yields the literal '/sites/o''k'.
     */
    private void indexSubNodes(JCRNodeWrapper rootNode, Set<String> nodeTypes, boolean queueNodes) throws RepositoryException, ESNotConfiguredException {
        for (String indexedNodeType : nodeTypes) {
            JCRSessionWrapper systemSession = getSystemSession();
            QueryManager manager = systemSession.getWorkspace().getQueryManager();
            // single quotes in the path are doubled to keep the string literal intact
            String statement = "select * from [" + indexedNodeType + "] as sel where isdescendantnode(sel,['" + rootNode.getPath().replace("'", "''") + "'])";
            Query query = manager.createQuery(statement, Query.JCR_SQL2);
            // The same batch size sets both the scroll page size and how often QueueNodes
            // refreshes its session.
            int step = esConfig.getBulkOperationsBatchSize();
            ScrollableQuery scrollableQuery = new ScrollableQuery(step, query);
            scrollableQuery.execute(new QueueNodes(rootNode, queueNodes));
            systemSession.refresh(false);
            // A fresh system session is obtained at the top of the next iteration, after all
            // sessions of the template's factory are closed here.
            JCRTemplate.getInstance().getSessionFactory().closeAllSessions();
        }
    }

    /**
     * Read-only live views are returned so handlers can read but not alter the pending sets.
     */
    public Set<String> getNodePathsToAddOrReIndex() {
        return Collections.unmodifiableSet(nodePathsToAddOrReIndex);
    }

    /**
     * Returns the map itself, so callers can change the pending moves.
     */
    public Map<String, String> getNodePathsToMove() {
        return nodePathsToMove;
    }

    public Set<String> getAclNodePathsToReIndex() {
        return Collections.unmodifiableSet(aclNodePathsToReIndex);
    }

    public Set<String> getRolesToProcess() {
        return Collections.unmodifiableSet(rolesToProcess);
    }

    public Set<String> getRolesToRemove() {
        return Collections.unmodifiableSet(rolesToRemove);
    }

    public Set<String> getCategoriesToProcess() {
        return Collections.unmodifiableSet(categoriesToProcess);
    }

    public Set<ESIndexOperations.ESIndexOperationExternal> getExternalNodesToIndex() {
        return Collections.unmodifiableSet(externalNodesToIndex);
    }

    /**
     * Walks the ancestors by cutting at the last '/'. "/a/b/c" checks "/a/b/c", then "/a/b", then
     * "/a", and stops once the last '/' is at index 0.
     */
    public boolean isMarkedForRemoval(String path) {
        if (nodePathsToRemove.contains(path)) {
            return true;
        } else {
            // let's check whether there is a path in the removal set, that is actually an ancestor of that path
            String possibleToRemoveAncestorPath = path;
            int index;
            while ((index = possibleToRemoveAncestorPath.lastIndexOf(PATH_DELIMITER)) > 0) {
                possibleToRemoveAncestorPath = possibleToRemoveAncestorPath.substring(0, index);
                if (nodePathsToRemove.contains(possibleToRemoveAncestorPath)) {
                    return true;
                }
            }
            return false;
        }
    }

    public void setService(ESService service) {
        this.service = service;
    }

    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    /**
     * Package-level accessors below give the handler classes access to this indexer's state.
     */
    ESClientService getEsClientService() {
        return esClientService;
    }

    /**
     * Rebuilds lazily, so handlers still get a processor after destroyBulkProcessor.
     */
    BulkProcessor getBulkProcessor() {
        if (bulkProcessor == null) {
            prepareBulkProcessor();
        }

        return bulkProcessor;
    }

    ESSettingsService getEsSettingsService() {
        return esSettingsService;
    }

    ESService getService() {
        return service;
    }

    String getWorkspace() {
        return workspace;
    }

    public boolean isFollowReferences() {
        return followReferences;
    }

    /**
     * Opens the session as the root user in this indexer's workspace with no locale.
     */
    public JCRSessionWrapper getSystemSession() throws RepositoryException {
        return service.getSystemSession(rootUser, workspace, null);
    }

    public JCRSessionWrapper getSystemSession(String workspace, Locale locale) throws RepositoryException {
        return service.getSystemSession(rootUser, workspace, locale);
    }

    public boolean isLive() {
        return isLive;
    }

    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    public ESConfig getEsConfig() {
        return esConfig;
    }

    /**
     * Scroll callback that collects each scrolled node eligible for indexing into
     * nodePathsToAddOrReIndex.
     */
    private class QueueNodes extends ScrollableQueryCallback<Void> {

        private boolean shouldQueue;
        private JCRNodeWrapper indexedNode;
        /**
         * Counts nodes across every scroll() call on this instance, which is created once per
         * query.
         */
        private int nodeCounter;


        public QueueNodes(JCRNodeWrapper indexedNode, boolean shouldQueue) {
            this.shouldQueue = shouldQueue;
            this.indexedNode = indexedNode;
            this.nodeCounter = 0;
        }

        @Override
        public boolean scroll() throws RepositoryException {

            NodeIterator nodeIterator = this.stepResult.getNodes();
            while (nodeIterator.hasNext()) {
                JCRNodeWrapper node = (JCRNodeWrapper) nodeIterator.nextNode();
                nodeCounter++;
                try {
                    if (logger.isDebugEnabled())
                        logger.debug("Checking if path {} should be indexed", node.getPath());
                    // Nodes that the service says to skip are not added, but queueRequests still
                    // runs for them when queueing is on.
                    if (!service.skipIndexationForNode(node, null)) {
                        logger.debug("Adding path {} to be indexed", node.getPath());
                        nodePathsToAddOrReIndex.add(node.getPath());
                    }
                    if (this.shouldQueue) {
                        queueRequests();
                        // Clearing keeps the next node's queueRequests call from sending this path
                        // again.
                        nodePathsToAddOrReIndex.clear();
                    }
                } catch (ESNotConfiguredException e) {
                    // scroll() may only throw RepositoryException, so the configuration error is
                    // wrapped in a runtime exception, which ends the whole scan.
                    throw new SelvenoRuntimeException("Error while reindexing content in " + indexedNode.getPath(), e);
                }
                try {
                    // With a batch size of 100, the session is refreshed after nodes 100, 200 and
                    // so on, and after the last node of each page.
                    if (nodeCounter % esConfig.getBulkOperationsBatchSize() == 0 || !nodeIterator.hasNext()) {
                        logger.info("Refreshing session internal cache.");
                        node.getSession().refresh(false);
                    }
                } catch (ESNotConfiguredException e) {
                    throw new SelvenoRuntimeException("Error while reindexing content in " + indexedNode.getPath(), e);
                }
            }
            return true;
        }

        @Override
        protected Void getResult() {
            return null;
        }
    }

    /**
     * Static, so it holds no reference to the indexer; everything it uses comes in through the
     * constructor.
     */
    private static class LoggingListener implements BulkProcessor.Listener {


        private ESService service;
        private SelvenoUser rootUser;
        private String workspace;
        private final ESConfig esConfig;

        private static final Logger loggerLoggingListener = LoggerFactory.getLogger(LoggingListener.class);

        public LoggingListener(ESService service, SelvenoUser rootUser, String workspace, ESConfig esConfig) {
            this.service = service;
            this.rootUser = rootUser;
            this.workspace = workspace;
            this.esConfig = esConfig;
        }

        @Override
        public void beforeBulk(long executionId, BulkRequest bulkRequest) {
            loggerLoggingListener.info("Sending bulk of {} requests [executionId: {}]", bulkRequest.numberOfActions(), executionId);
            if (loggerLoggingListener.isDebugEnabled()) {
                // Per-request detail is formatted only when debug logging is on.
                bulkRequest.requests().forEach(r -> loggerLoggingListener.debug(String.format("Submitting request: index [%s] type [%s] id [%s]", r.index(), r.opType(), r.id())));
            }
        }

        @Override
        public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
            loggerLoggingListener.info("Bulk processor handled {} requests [executionId: {}]", bulkRequest.numberOfActions(), executionId);
            if (bulkResponse.hasFailures()) {
                if (loggerLoggingListener.isErrorEnabled()) {
                    // Failures carrying the internal parent marker are left out here and handled
                    // by the reindex branch below. JCR recording also runs only when error logging
                    // is enabled.
                    List<String> errors = buildFailureMessage(bulkResponse);
                    loggerLoggingListener.error("Bulk processor had failures during indexation: {} requests failed. Enable warn level on {} to see individual failures.", errors.size(), loggerLoggingListener.getName());
                    if (loggerLoggingListener.isWarnEnabled()) {
                        errors.forEach(loggerLoggingListener::warn);
                    }
                    recordErrorsInJCR(bulkRequest, bulkResponse);
                }
                // For each failed item with the parent marker, the text before the first '_' of
                // the document id is used as a node UUID; for example, "abc_en" gives "abc". Each
                // path is scheduled at most once per response.
                if (esConfig.isReindexParentIfMissing()) {
                    ESIndexOperations esIndexOperations = new ESIndexOperations(workspace);
                    Set<String> alreadySeenPath = new HashSet<>();
                    bulkResponse.iterator().forEachRemaining(bulkItemResponse -> {
                        if (bulkItemResponse.isFailed() && isASInternalError(bulkItemResponse)) {
                            String[] document = bulkItemResponse.getId().split("_");
                            try {
                                String nodePath = service.getSystemSession(rootUser, workspace, null).getNodeByUUID(document[0]).getPath();
                                if (!alreadySeenPath.contains(nodePath)) {
                                    // The first failure stores a count of 1. Later ones increment
                                    // it, and the path is still scheduled until the count exceeds
                                    // 10, so a path is scheduled at most ten times between clears.
                                    if(nodeToReindex.containsKey(nodePath) && nodeToReindex.get(nodePath).incrementAndGet() > 10) {
                                        loggerLoggingListener.error("Node {} was already scheduled for indexation, skipping it to avoid loop, please reindex the full site",nodePath);
                                    } else {
                                        esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.TREE_INDEX, nodePath));
                                        alreadySeenPath.add(nodePath);
                                        if (!nodeToReindex.containsKey(nodePath)) {
                                            nodeToReindex.put(nodePath, new AtomicInteger(1));
                                        }
                                    }
                                }
                            } catch (RepositoryException e) {
                                // Thrown inside forEachRemaining, which stops handling the
                                // remaining items of this response.
                                throw new SelvenoRuntimeException(e);
                            }
                        }
                    });
                    // Queued operations are handed off asynchronously rather than being added to
                    // this bulk processor.
                    if (!esIndexOperations.getOperations().isEmpty()) {
                        loggerLoggingListener.warn("Triggering indexing operation(s) of {} missing documents", esIndexOperations.getOperations().size());
                        try {
                            service.produceAsynchronousOperations(esIndexOperations);
                        } catch (ESNotConfiguredException | ESNotConnectedException e) {
                            throw new SelvenoRuntimeException(e);
                        }
                    }
                }
            }
        }

        @Override
        public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
            if (throwable != null) {
                loggerLoggingListener.error("Error while executing bulk request: {} [executionId: {}]", throwable.getMessage(), executionId, throwable);
                // Only the first request of the failed bulk is recorded, together with the
                // exception message.
                service.recordErrorInJCR(Collections.singletonList(new ESExtractor(bulkRequest.requests().get(0).toString(), throwable.getMessage())));
            }
        }

        /**
         * The bracketed request number is the item's position in the response array.
         */
        public List<String> buildFailureMessage(BulkResponse bulkResponse) {
            BulkItemResponse[] responses = bulkResponse.getItems();
            List<String> errors = new ArrayList<>();
            for (int i = 0; i < responses.length; i++) {
                StringBuilder b = new StringBuilder();
                BulkItemResponse response = responses[i];
                if (response.isFailed() && !isASInternalError(response)) {
                    b.append("request number [");
                    b.append(i);
                    b.append("]: index [");
                    b.append(response.getIndex());
                    b.append("], type [");
                    b.append(response.getOpType());
                    b.append("], id [");
                    b.append(response.getId());
                    b.append("], message [");
                    b.append(response.getFailureMessage());
                    b.append("]");
                    errors.add(b.toString());
                }
            }
            return errors;
        }

        public void recordErrorsInJCR(BulkRequest bulkRequest, BulkResponse bulkResponse) {
            BulkItemResponse[] responses = bulkResponse.getItems();
            List<ErrorExtractor> extractors = new ArrayList<>();
            StringBuilder b = new StringBuilder(2048);
            // Each failed item is paired with the first request that has the same id. The builder
            // is reset for each match, and all extractors are written to JCR in a single call.
            for (BulkItemResponse bir : responses) {
                if (bir.isFailed() && !isASInternalError(bir)) {
                    for (DocWriteRequest<?> req : bulkRequest.requests()) {
                        if (req.id().equals(bir.getId())) {
                            b.setLength(0);
                            b.append("index [");
                            b.append(bir.getIndex());
                            b.append("], type [");
                            b.append(bir.getOpType());
                            b.append("], id [");
                            b.append(bir.getId());
                            b.append("], message [");
                            b.append(bir.getFailureMessage());
                            b.append("]");
                            b.append(", request [").append(req.toString()).append("]");
                            extractors.add(new ESExtractor(req.toString(), b.toString()));
                            break;
                        }
                    }
                }
            }
            service.recordErrorInJCR(extractors);
        }

        /**
         * Identifies the parent error by a "_doc" failure type, ignoring case, and by the marker
         * text in the root cause message. It casts the cause to ElasticsearchException to reach
         * that root cause.
         */
        private boolean isASInternalError(BulkItemResponse bulkItemResponse) {
            return bulkItemResponse.isFailed()
                    && bulkItemResponse.getFailure().getType().equalsIgnoreCase("_doc")
                    && ((ElasticsearchException) bulkItemResponse.getFailure().getCause()).getRootCause().getMessage().contains("_as_invalid_parent_doc");
        }
    }


    /**
     * Static, so it resets the counters shared by all indexers and listeners.
     */
    public static void clearNodeToReindex() {
        nodeToReindex.clear();
    }
}
