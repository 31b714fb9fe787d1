/*
 * Coordinates Elasticsearch indexing for the JCR content repository, acting as the consumer of a
 * Camel SEDA queue of indexing batches. JCR listeners for the default and live workspaces are
 * registered with this service; batches sent through produceAsynchronIndexation travel through the
 * queue and come back into process(), which runs performIndexation to fill one ESIndexer and
 * perform it. A full re-index builds new indices, moves the write alias, re-indexes every site of
 * both workspaces, moves the read alias and deletes the old indices. Startup either runs init
 * directly or waits for OSGi configuration or client events, and stop undoes init. A
 * workspace-to-reader-roles map is shared across threads and always locked on itself; most query
 * methods only delegate to IndexService.
 */
package org.selveno.modules.elasticsearch.service;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.seda.SedaConsumer;
import org.apache.camel.component.seda.SedaEndpoint;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequestBuilder;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.metadata.AliasOrIndex;
import org.selveno.bin.filters.jcr.JcrSessionFilter;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.indexer.ESIndexer;
import org.selveno.modules.elasticsearch.indexer.ReindexJob;
import org.selveno.modules.elasticsearch.indexer.generator.ACLProcessor;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexerJCRListener;
import org.selveno.modules.elasticsearch.indexer.listener.VisibilityListener;
import org.selveno.modules.elasticsearch.service.client.ESClientService;
import org.selveno.modules.elasticsearch.settings.ESConfig;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.events.JournalEventReader;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.DateUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Plays four roles: it reads the Spring context to fetch indexer beans, uses the bundle context to
 * register its event handler, is the Camel Processor at the end of the indexing route, and is the
 * OSGi EventHandler that triggers a delayed init.
 */
public class ESService implements ApplicationContextAware, BundleContextAware, Processor, EventHandler {

    /**
     * Base SEDA endpoint URI; setIndexOperationsQueueMaxSize may append a size parameter to it
     * when building indexOperationsEndpoint.
     */
    private final static String CAMEL_ES_INDEXATION_OPERATIONS_ENDPOINT = "seda:performESIndexOperations";
    /**
     * Header that carries the ESIndexOperations batch; the message body itself is always an empty
     * string.
     */
    private final static String CAMEL_ES_INDEXATION_OPERATIONS_HEADER = "operations";
    /**
     * Route id used to find, stop and remove the route and to read the size of its pending queue.
     */
    private final static String CAMEL_ES_INDEXATION_ROUTE = "elasticSearchIndexationRoute";

    private static final Logger logger = LoggerFactory.getLogger(ESService.class);

    private SelvenoSitesService selvenoSitesService;

    private SelvenoTemplateManagerService selvenoTemplateManagerService;

    private ESClientService esClientService;

    private ESSettingsService esSettingsService;

    private SchedulerService schedulerService;

    private BundleContext bundleContext;

    private ApplicationContext context;

    private CamelContext camelContext;
    private ProducerTemplate camelProducerTemplate;

    private ESIndexerJCRListener jcrListenerDefault;
    private ESIndexerJCRListener jcrListenerLive;

    private VisibilityListener visibilityListener;

    private IndexService indexService;

    /**
     * Maps a workspace name to the role names that may read it. It is filled from the /roles nodes
     * at init, changed through setReaderRole and removeReaderRole, and cleared at stop; every
     * access synchronizes on the map itself.
     */
    private final Map<String, Set<String>> readerRolesPerWorkspaces = new HashMap<String, Set<String>>();

    /**
     * Full endpoint URI that the route consumes from and the producer sends to; only
     * setIndexOperationsQueueMaxSize assigns it.
     */
    private String indexOperationsEndpoint;
    /**
     * Seconds to wait when stopping the route; zero or less makes stopCamelRoute use Camel's stop
     * without a timeout.
     */
    private long routeShutdownTimeoutSeconds;
    /**
     * Value handed out by getRetryOnConflict; this class does not read it itself.
     */
    private int retryOnConflict;

    private String journalEventReaderKey;
    private boolean journalEventReaderEnabled;
    private JournalEventReader journalEventReader;

    /**
     * Makes init run its steps only once until stop resets it, so repeated availability events do
     * not start the route or listeners twice.
     */
    private boolean initialized;

    private SettingsBean settingsBean;
    private ServiceRegistration<EventHandler> eventHandlerServiceRegistration;

    private ESConfig esConfig;

    /**
     * Size of the batch that process() is currently running, or 0 between batches;
     * getPendingIndexationOperations adds it to the queued exchange count.
     */
    private AtomicInteger indexingOperationCount = new AtomicInteger();

    /**
     * Alias of index.
     * 2 aliases for 1 active index.
     */
    private enum Alias {
        /**
         * Selects which alias of an IndexInfo switchAlias moves: the write alias first, then the
         * read alias.
         */
        READ, WRITE
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Fetches the "esIndexer" bean on each call and initializes it for one workspace;
     * performIndexation asks for one only through initIndexer, at most once per batch.
     */
    private ESIndexer createIndexer(String workspace, boolean followReferences) throws RepositoryException {
        ESIndexer esIndexer = (ESIndexer) context.getBean("esIndexer");
        esIndexer.init(workspace, followReferences);
        return esIndexer;
    }

    /**
     * Returns the list of node paths that should be indexed when trying to index a given node.
     * Typically, it could be the node itself, its parent node or other (versions, previews...)
     *
     * @param node The node to be indexed
     * @return The list of node paths to be indexed for the given node
     */
    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        return indexService.getNodePathsToIndex(node);
    }

    /**
     * Checks if the indices exist for all enabled workspaces, languages and providers, and will create them if they are not
     */
    public void checkForIndices() {
        indexService.checkForIndices(false);
    }

    /**
     * Add the index requests for a given node
     *
     * @param node The node to be indexed
     * @param language The language
     * @param workspace The workspace name
     * @param requests Existing requests
     * @param requestsAfterAdd Existing requests after add
     */
    public void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<UpdateRequest> requests, Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        indexService.addIndexRequests(node, language, workspace, requests, requestsAfterAdd);
    }

    /**
     * If the displayable node is nested in parent nodes that are "nestable as root", find the parent node that will have to be re-indexed as part of the root
     *
     * @param nestedNode The node to check
     * @param index The name of the index
     * @return Node that is nestable as root to be re-indexed if the given node has been modified
     *
     * @throws org.selveno.modules.elasticsearch.settings.ESNotConfiguredException
     */
    public JCRNodeWrapper getParentDisplayableNode(JCRNodeWrapper nestedNode, String index) throws ESNotConfiguredException {
        return indexService.getParentDisplayableNode(nestedNode, index);
    }

    /**
     * Get the full list of write indices
     *
     * @return The list of all required write indices
     */
    public Collection<String> getWriteIndices() {
        return indexService.getWriteIndices();
    }

    /**
     * Get the list of read indices for given node type keys and languages
     *
     * @param typeKeys The node type keys
     * @param workspace The name of the workspace
     * @param languages The list of languages
     * @return The list of read indices for given parameters
     */
    public Collection<String> getReadIndices(String[] typeKeys, String workspace, String... languages) {
        return indexService.getReadIndices(typeKeys, workspace, languages);
    }

    /**
     * Get the list of write indices for given node type keys and languages
     *
     * @param typeKeys The node type keys
     * @param workspace The name of the workspace
     * @param languages The list of languages
     * @return The list of write indices for given parameters
     */
    public Collection<String> getWriteIndices(String[] typeKeys, String workspace, String... languages) {
        return indexService.getWriteIndices(typeKeys, workspace, languages);
    }

    /**
     * Called when the modules deployed in a site changes
     */
    public void siteModulesChanged() {
        indexService.siteModulesChanged();
    }

    /**
     * Get the node types indexed as main resources
     *
     * @return The indexed main resource node types
     *
     * @throws org.selveno.modules.elasticsearch.settings.ESNotConfiguredException
     */
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        return indexService.getIndexedMainResourceNodeTypes();
    }

    /**
     * Get the node types indexed as sub nodes
     *
     * @return The indexed sub node types
     *
     * @throws org.selveno.modules.elasticsearch.settings.ESNotConfiguredException
     */
    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
        return indexService.getIndexedSubNodeTypes();
    }

    /**
     * Schedules a ReindexJob to run now through the scheduler and returns as soon as it is
     * scheduled, without waiting for indexing.
     */
    public void reIndexUsingJob() throws SchedulerException {
        JobDetail reindexJobDetail = BackgroundJob.createSelvenoJob("Recreate Log", ReindexJob.class);
        schedulerService.scheduleJobNow(reindexJobDetail);
    }

    /**
     * The write alias moves first, so documents indexed while the re-index runs go to the new
     * indices while searches still read the old ones. The read alias moves only after both
     * workspaces are filled, and the old indices are removed last. RepositoryException is logged
     * and rethrown as a runtime exception, so the timing log is skipped on failure.
     * performIndexation calls this for FULL_REINDEX operations.
     */
    private void reIndex() throws ESNotConnectedException {
        // re-create indices
        long startTime = System.currentTimeMillis();

        logger.info("Starting full re-indexing...");
        try {
            indexService.checkForIndices(true);

            // Keys are the names of the new indices; switchAlias attaches the aliases held by each
            // IndexInfo to the index under that key.
            Map<String, IndexInfo> newIndices = indexService.createIndicesForReindexing();

            logger.info("Moving write alias to new indices");
            switchAlias(newIndices, Alias.WRITE);

            // re-index both workspaces
            reIndex("live");
            reIndex("default");

            // switch read alias
            logger.info("Moving read alias to new indices");
            switchAlias(newIndices, Alias.READ);

            // remove old indices
            logger.info("Deleting old indices");
            // Runs only after both aliases point at the new indices, when the old ones are no
            // longer referenced by either alias.
            indexService.cleanupIndices();
        } catch (RepositoryException e) {
            logger.error("unable to create indices", e);
            throw new SelvenoRuntimeException(e);
        }
        if (logger.isInfoEnabled()) {
            logger.info("Done full re-indexing in {} ms", DateUtils.formatDurationWords(System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Reads the cluster's alias and index lookup once, then for each new index sends one aliases
     * request that removes the alias from every index ("*") and adds it to the new index. Because
     * both actions travel in the same request, Elasticsearch applies them together and readers
     * never see the alias missing.
     */
    private void switchAlias(final Map<String, IndexInfo> newIndices, final Alias alias) {
        esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Boolean>() {
            @Override
            protected Boolean doInES(TransportClient client) {
                // Snapshot taken before the loop; its keys are both concrete index names and alias
                // names.
                SortedMap<String, AliasOrIndex> aliases = client.admin().cluster().prepareState().execute().actionGet().getState().getMetaData().getAliasAndIndexLookup();

                for (Map.Entry<String, IndexInfo> indexEntry : newIndices.entrySet()) {
                    IndexInfo indexInfo = indexEntry.getValue();
                    String aliasName;
                    if (alias == Alias.WRITE) {
                        aliasName = indexInfo.getWriteAlias();
                    } else {
                        aliasName = indexInfo.getReadAlias();
                    }
                    // A concrete index whose name equals the alias (for example an index left over
                    // with the read alias name) blocks the alias, so the whole switch is aborted
                    // with an exception before any request for this entry.
                    if (aliases.entrySet().stream().anyMatch(aliasOrIndexEntry -> !aliasOrIndexEntry.getValue().isAlias() && aliasOrIndexEntry.getKey().equals(aliasName))) {
                        throw new SelvenoRuntimeException("unable to create alias " + aliasName + " because an existing index has that name, remove this index to be able to reindex the contents");
                    }
                    IndicesAliasesRequestBuilder aliasRequestBuilder = client.admin().indices().prepareAliases();
                    // The remove action is only added when the lookup already knows the alias; on
                    // a first run the request only adds it.
                    if (aliases.containsKey(aliasName)) {
                        aliasRequestBuilder.removeAlias("*", aliasName);
                    }
                    aliasRequestBuilder.addAlias(indexEntry.getKey(), aliasName).execute().actionGet();
                }
                return true;
            }
        });
    }

    /**
     * Runs the site indexing inside a system session on the given workspace. The callback may only
     * throw RepositoryException, so the Elasticsearch configuration and connection exceptions are
     * wrapped in one.
     */
    private void reIndex(String workspace) throws RepositoryException {
        long startTime = System.currentTimeMillis();

        logger.info("Starting re-indexing of {} workspace...", workspace);

        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, workspace, null, session -> {
            try {
                reIndexWith(session);
                return null;
            } catch (ESNotConfiguredException | ESNotConnectedException e) {
                throw new RepositoryException(e);
            }
        });
        if (logger.isInfoEnabled()) {
            logger.info("Done re-indexing workspace {} in {} ms", workspace, DateUtils.formatDurationWords(System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Builds one batch with a SITE_INDEX operation per site, references not followed, and runs it
     * synchronously through performIndexation instead of the queue. With no sites nothing is
     * indexed.
     */
    private void reIndexWith(JCRSessionWrapper session) throws RepositoryException, ESNotConfiguredException, ESNotConnectedException {
        List<JCRSiteNode> siteNodes = selvenoSitesService.getSitesNodeList(session);
        if (!siteNodes.isEmpty()) {
            ESIndexOperations esIndexOperations = new ESIndexOperations(session.getWorkspace().getName());
            esIndexOperations.setFollowReferences(false);
            for (JCRSiteNode siteNode : siteNodes) {
                esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, siteNode.getPath()));
            }
            performIndexation(esIndexOperations);
        }
    }

    /**
     * Removes the denied reader role in the list of authorized roles for the given workspace
     *
     * @param workspace The workspace to remove the role from
     * @param role The role to remove
     */
    public void removeReaderRole(String workspace, String role) {
        // Does nothing for an unknown workspace; removing the last role leaves the workspace key
        // with an empty set.
        synchronized (readerRolesPerWorkspaces) {
            if (readerRolesPerWorkspaces.containsKey(workspace)) {
                readerRolesPerWorkspaces.get(workspace).remove(role);
            }
        }
    }

    /**
     * Allow a reader role for a given workspace
     *
     * @param workspace The workspace to set the role for
     * @param role The role to set
     */
    public void setReaderRole(String workspace, String role) {
        // Sets.newHashSet gives a mutable set, so later calls can add more roles to the same
        // workspace.
        synchronized (readerRolesPerWorkspaces) {
            if (!readerRolesPerWorkspaces.containsKey(workspace)) {
                readerRolesPerWorkspaces.put(workspace, Sets.newHashSet(role));
            } else {
                readerRolesPerWorkspaces.get(workspace).add(role);
            }
        }
    }

    /**
     * Returns the list of workspace for which the role has read permission
     *
     * @param role The role to get the workspaces for
     * @return The list of workspaces for which the given role has read permission
     */
    public Set<String> getWorkspacesForReaderRole(String role) {
        // The result is a new set built under the lock, so the caller can keep it after the lock
        // is released; it is empty when no workspace lists the role.
        Set<String> workspaces = new HashSet<String>();
        synchronized (readerRolesPerWorkspaces) {
            for (Map.Entry<String, Set<String>> rolesPerWorkspace : readerRolesPerWorkspaces.entrySet()) {
                if (rolesPerWorkspace.getValue().contains(role)) {
                    workspaces.add(rolesPerWorkspace.getKey());
                }
            }
        }

        return workspaces;
    }

    /**
     * Sends the batch as a header with an empty body. When a bounded SEDA queue is full the
     * underlying queue throws IllegalStateException "Queue full"; then every queued batch is
     * dropped, the running operation is stopped, and a runtime exception tells that a full
     * re-index is needed. Any other Camel failure is rethrown unchanged.
     */
    public synchronized void produceAsynchronIndexation(ESIndexOperations operations) {
        try {
            camelProducerTemplate.sendBodyAndHeader(indexOperationsEndpoint, "", CAMEL_ES_INDEXATION_OPERATIONS_HEADER, operations);
        } catch (CamelExecutionException e) {
            // Catch the case when the queue is full and deal with it.
            if (e.getCause() instanceof IllegalStateException && e.getCause().getMessage() != null && e.getCause().getMessage().equals("Queue full")) {
                purgeQueuedOperations();
                throw new SelvenoRuntimeException(
                        "We've reached the maximum size of the queue for the Elasticsearch indexing operations to endpoint "
                                + indexOperationsEndpoint
                                + ". Further indexing requests will be skipped and the queue purged. "
                                + "IMPORTANT: a full re-indexing of content in Elasticsearch will be "
                                + "required  after the problem with Elasticsearch connection and operation "
                                + "processing is solved.", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Drops every queued batch, not only the one that failed, and stops the operation in progress;
     * its own failures are only logged, so the caller still gets the queue-full exception.
     */
    private void purgeQueuedOperations() {
        try {
            SedaEndpoint sedaEndpoint = (SedaEndpoint) camelProducerTemplate.getCamelContext().getEndpoint(indexOperationsEndpoint);
            sedaEndpoint.purgeQueue();
            ESClientService.stopCurrentOperation();
        } catch (Exception e) {
            logger.warn("Error while purging the queue of Elasticsearch indexing operations", e);
        }
    }

    /**
     * Perform required operations on the list of indices to be created
     *
     * @param operations The operations to execute
     */
    private void performIndexation(ESIndexOperations operations) throws ESNotConnectedException, RepositoryException, ESNotConfiguredException {
        // The indexer is created on the first operation that needs one and collects all operations
        // of the batch, which perform() then executes once at the end. LANGUAGE_INDEX and
        // FULL_REINDEX act immediately and never create an indexer, so a batch holding only those
        // performs nothing afterwards. A PathNotFoundException skips just that operation; any
        // other exception ends the batch before perform(). FULL_REINDEX calls back into this
        // method through reIndexWith, so JcrSessionFilter.endRequest runs in the nested call
        // before the outer batch continues.
        if (operations == null || operations.isEmpty()) {
            return;
        }

                ESIndexer esIndexer = null;
                try {
                    for (ESIndexOperations.ESIndexOperation esIndexOperation : operations.getOperations()) {
                        try {
                            ESIndexOperations.ESOperationType opType = esIndexOperation.getType();
                            switch (opType) {
                                case NODE_INDEX:
                                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                                    if (esIndexOperation instanceof ESIndexOperations.ESIndexOperationExternal) {
                                        esIndexer.addExternalNodeToIndex((ESIndexOperations.ESIndexOperationExternal) esIndexOperation);
                                    } else {
                                        esIndexer.addNodePathToIndex(esIndexOperation.getNodePath());
                                    }
                                    break;
                                case NODE_REMOVE:
                                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                                    esIndexer.addNodeToDelete(esIndexOperation.getNodePath());
                                    break;
                                case NODE_MOVE:
                                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                                    esIndexer.addNodePathToMove(esIndexOperation.getSourcePath(), esIndexOperation.getNodePath());
                                    break;
                                case ROLE_INDEX:
                                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                                    esIndexer.addRoleToProcess(esIndexOperation.getNodePath());
                                    break;
                                case ROLE_REMOVE:
                                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                                    esIndexer.addRoleToRemove(esIndexOperation.getNodePath());
                                    break;
                                case SITE_INDEX:
                                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                                    esIndexer.addSiteToIndex(esIndexOperation.getNodePath());
                                    break;
                                case LANGUAGE_INDEX:
                                    indexService.siteLanguagesChanged();
                                    break;
                                case FULL_REINDEX:
                                    reIndex();
                                    break;
                            }
                        } catch (PathNotFoundException ignored) {
                            // nodes that no longer exist are skipped
                        }
                    }

                    // Null when no operation needed an indexer, for example a batch of only
                    // LANGUAGE_INDEX operations.
                    if (esIndexer != null) {
                        int operationsPerformed = esIndexer.perform();
                        if (operationsPerformed > 0) {
                            logger.info("{} indexing operation(s) performed", operationsPerformed);
                        }
                    }
                } finally {
                    // Called even when an operation throws, so endRequest runs once for every
                    // batch that got past the empty check.
                    JcrSessionFilter.endRequest();
                }

    }

    /**
     * Returns the given indexer unchanged when one exists, so all operations of a batch share it;
     * creating one needs a workspace, and a batch without one fails here with
     * IllegalArgumentException.
     */
    private ESIndexer initIndexer(ESIndexer esIndexer, String workspace, boolean followReferences) throws RepositoryException {
        if (esIndexer == null ) {
            if (workspace == null) {
                throw new IllegalArgumentException("Missing workspace for indexation");
            }

            esIndexer = createIndexer(workspace, followReferences);
        }
        return esIndexer;
    }

    /**
     * Returns -1 when the Camel context, route or consumer is missing. Otherwise it counts queued
     * exchanges plus the operations of the batch in progress: 3 queued batches and a running batch
     * of 5 operations give 3 + 5 = 8, because a queued batch counts as one however many operations
     * it holds.
     */
    public int getPendingIndexationOperations() {
        int opCount = -1;
        if (camelContext != null) {
            Route esIndexationCamelRoute = camelContext.getRoute(CAMEL_ES_INDEXATION_ROUTE);
            if (esIndexationCamelRoute != null) {
                SedaConsumer esIndexationCamelConsumer = (SedaConsumer) esIndexationCamelRoute.getConsumer();
                if (esIndexationCamelConsumer != null) {
                    opCount = esIndexationCamelConsumer.getPendingExchangesSize() + indexingOperationCount.get();
                }
            }
        }
        return opCount;
    }

    private void handleJCREventListener(ESIndexerJCRListener listener, boolean register) {
        selvenoTemplateManagerService.getTemplatePackageRegistry().handleJCREventListener(listener, register);
    }

    /**
     * Old listeners are removed first so a second call does not register duplicates. When the
     * journal reader is enabled, each new listener replays the events missed while it was down
     * before it is registered, and the last processed revision is remembered only after both
     * workspaces have replayed.
     */
    private void registerJcrListeners() {
        unregisterJcrListeners();

        logger.info("Registering JCR listeners");

        jcrListenerDefault = new ESIndexerJCRListener("default", false, this);
        if (journalEventReaderEnabled) {
            // process the events that happened before starting up the listeners
            journalEventReader.replayMissedEvents(jcrListenerDefault, journalEventReaderKey);
        }
        handleJCREventListener(jcrListenerDefault, true);

        jcrListenerLive = new ESIndexerJCRListener("live", true, this);
        if (journalEventReaderEnabled) {
            journalEventReader.replayMissedEvents(jcrListenerLive, journalEventReaderKey);
            // remember we've handled ALL JOURNAL EVENTS, for both live and default JCR listeners added above
            journalEventReader.rememberLastProcessedJournalRevision(journalEventReaderKey);
        }
        handleJCREventListener(jcrListenerLive, true);
    }

    /**
     * Queries every jnt:role node under /roles with JCR-SQL2 and records each role as a reader of
     * every workspace that ACLProcessor reports as readable for it. A repository failure aborts
     * init with a runtime exception.
     */
    private void initializeReaderRoles() {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(jcrSessionWrapper -> {
                Query query = jcrSessionWrapper.getWorkspace().getQueryManager().createQuery("SELECT * FROM [jnt:role] as role WHERE ISDESCENDANTNODE(role, ['/roles'])", Query.JCR_SQL2);
                QueryResult result = query.execute();
                NodeIterator it = result.getNodes();
                while (it.hasNext()) {
                    JCRNodeWrapper role = (JCRNodeWrapper) it.next();
                    Set<String> readWorkspaces = ACLProcessor.getWorkspaceNamesWithReadAccess(role);
                    for (String readWorkspace : readWorkspaces) {
                        setReaderRole(readWorkspace, role.getName());
                    }
                }
                return null;
            });
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException("Unable to initialize the reader roles list", e);
        }
    }

    private void clearReaderRoles() {
        synchronized (readerRolesPerWorkspaces) {
            readerRolesPerWorkspaces.clear();
        }
    }

    /**
     * Any existing route is stopped and removed first, because adding a second route with the same
     * id would fail. The new route consumes from indexOperationsEndpoint and calls process() on
     * this service; the producer template is created only after the route is added.
     */
    private void startCamelRoute() {
        if (camelContext == null) {
            throw new IllegalStateException("Apache Camel context is not present. Cannot start route.");
        }

        stopCamelRoute();

        try {
            final Processor processor = this;
            camelContext.addRoutes(new RouteBuilder() {
                @Override
                public void configure() throws Exception {
                    from(indexOperationsEndpoint).routeId(CAMEL_ES_INDEXATION_ROUTE).process(processor);
                }
            });
        } catch (Exception e) {
            throw new SelvenoRuntimeException("Unable to start ElasticSearch indexation camel route", e);
        }
        camelProducerTemplate = camelContext.createProducerTemplate();
    }

    /**
     * Does nothing without a Camel context. The route is removed after stopping so startCamelRoute
     * can add it again under the same id; stopCurrentOperation runs even when no route existed,
     * and any failure becomes a runtime exception.
     */
    private void stopCamelRoute() {
        if (camelContext == null) {
            return;
        }
        try {
            Route route = camelContext.getRoute(CAMEL_ES_INDEXATION_ROUTE);
            if (route != null) {
                if (routeShutdownTimeoutSeconds > 0L) {
                    camelContext.stopRoute(CAMEL_ES_INDEXATION_ROUTE, routeShutdownTimeoutSeconds, TimeUnit.SECONDS);
                } else {
                    camelContext.stopRoute(CAMEL_ES_INDEXATION_ROUTE);
                }
                camelContext.removeRoute(CAMEL_ES_INDEXATION_ROUTE);
            }
            ESClientService.stopCurrentOperation();
        } catch (Exception e) {
            throw new SelvenoRuntimeException("Unable to stop ElasticSearch indexation Camel route", e);
        }
    }

    /**
     * Fields are cleared after unregistering, so repeated calls and calls before any registration
     * do nothing.
     */
    private void unregisterJcrListeners() {
        if (jcrListenerDefault != null) {
            logger.info("Unregistering JCR listener for default workspace");

            handleJCREventListener(jcrListenerDefault, false);
            jcrListenerDefault = null;
        }
        if (jcrListenerLive != null) {
            logger.info("Unregistering JCR listener for live workspace");

            handleJCREventListener(jcrListenerLive, false);
            jcrListenerLive = null;
        }
    }

    public void setSelvenoSitesService(SelvenoSitesService selvenoSitesService) {
        this.selvenoSitesService = selvenoSitesService;
    }

    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }

    /**
     * Runs once until stop. Only a processing server loads reader roles, starts the route and
     * registers listeners, in that order, so the route and producer template exist before any
     * listener is registered, and the visibility listener is marked ready last. Every server
     * registers the bundle listener.
     */
    private void init() {
        if (!initialized){
            logger.info("Starting service...");

            if (settingsBean.isProcessingServer()) {
                initializeReaderRoles();
                startCamelRoute();
                registerJcrListeners();
                visibilityListener.setReady(true);
            }

            indexService.registerBundleListener();

            initialized = true;

            logger.info("...service started");
        }
    }

    /**
     * When configuration or the transport client is not ready yet, init is deferred to
     * handleEvent, which calls it once both are available.
     */
    public void start() {
        if (esConfig.isConfigured() && esSettingsService.isClientAvailable()) {
            init();

        } else {
            logger.info("Configuration or ES transport client service are not available yet. Registering event handler to wait for their availability");
            registerEventHandler();
        }
    }

    /**
     * Undoes start in reverse. Listeners are unregistered before the journal revision is
     * remembered, so the replay at the next start begins after the last event they received; the
     * route is stopped and reader roles cleared afterwards, and initialized is reset so start can
     * run init again.
     */
    public void stop() {
        unregisterEventHandler();
        indexService.unregisterBundleListener();
        if (settingsBean.isProcessingServer()) {
            visibilityListener.setReady(false);
            unregisterJcrListeners();
            if (journalEventReaderEnabled) {
                journalEventReader.rememberLastProcessedJournalRevision(journalEventReaderKey);
            }
            stopCamelRoute();
            clearReaderRoles();
        }
        initialized = false;
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    public void setJournalEventReader(JournalEventReader journalEventReader) {
        this.journalEventReader = journalEventReader;
    }

    public void setJournalEventReaderKey(String journalEventReaderKey) {
        this.journalEventReaderKey = journalEventReaderKey;
    }

    public void setJournalEventReaderEnabled(boolean journalEventReaderEnabled) {
        this.journalEventReaderEnabled = journalEventReaderEnabled;
    }

    public void setCamelContext(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        // Reads the batch back from the header set by produceAsynchronIndexation; a missing header
        // yields null and nothing runs.
        ESIndexOperations ops = exchange.getIn().getHeader(CAMEL_ES_INDEXATION_OPERATIONS_HEADER, ESIndexOperations.class);

        int count = ops != null && !ops.isEmpty() ? ops.getOperations().size() : 0;
        if (count > 0) {
            try {
                // Exposes the batch size to getPendingIndexationOperations while it runs; the
                // finally block resets it to 0 even when indexing throws.
                indexingOperationCount.set(count);
                performIndexation(ops);
            } finally {
                indexingOperationCount.set(0);
            }
        }
    }

    /**
     * A size of 1000 gives "seda:performESIndexOperations?size=1000", which makes the queue
     * bounded and lets produceAsynchronIndexation hit "Queue full"; zero or a negative value
     * leaves out the parameter so Camel's default queue size applies.
     */
    public void setIndexOperationsQueueMaxSize(long indexOperationsQueueMaxSize) {
        if (indexOperationsQueueMaxSize > 0L) {
            indexOperationsEndpoint = CAMEL_ES_INDEXATION_OPERATIONS_ENDPOINT + "?size=" + indexOperationsQueueMaxSize;
        } else {
            indexOperationsEndpoint = CAMEL_ES_INDEXATION_OPERATIONS_ENDPOINT;
        }
    }

    public void setRouteShutdownTimeoutSeconds(long routeShutdownTimeoutSeconds) {
        this.routeShutdownTimeoutSeconds = routeShutdownTimeoutSeconds;
    }

    public int getRetryOnConflict() {
        return retryOnConflict;
    }

    public void setRetryOnConflict(int retryOnConflict) {
        this.retryOnConflict = retryOnConflict;
    }

    public void setSettingsBean(SettingsBean settingsBean) {
        this.settingsBean = settingsBean;
    }

    /**
     * A "configurationUpdated" event first tells IndexService about the new configuration, then,
     * like "transportClientServiceAvailable", tries init once configuration and client are both
     * available. Since init runs its steps only once, later events only reach esConfigUpdated.
     */
    @Override
    public void handleEvent(Event event) {
        String type = (String) event.getProperty("type");
        logger.info("Received event from topic {} of type {}", event.getTopic(), type);
        if ("configurationUpdated".equals(type)) {
            indexService.esConfigUpdated();
        }
        if ("transportClientServiceAvailable".equals(type) || "configurationUpdated".equals(type)) {
            if (esConfig.isConfigured() && esSettingsService.isClientAvailable()) {
                this.init();
            }
        }
    }

    /**
     * Any earlier registration is removed first so only one stays active; the handler listens only
     * to the module's own event topic, and the registration lasts until stop or the next call.
     */
    private void registerEventHandler() {
        unregisterEventHandler();
        Dictionary<String, Object> props = new Hashtable<>();
        props.put(Constants.SERVICE_PID, this.getClass().getName() + ".EventHandler");
        props.put(Constants.SERVICE_DESCRIPTION, "Search provider (ElasticSearch) service event handler");
        props.put(Constants.SERVICE_VENDOR, "Example Vendor Ltd");
        props.put(EventConstants.EVENT_TOPIC,
                "org/selveno/dx/modules/search-provider-elasticsearch");
        this.eventHandlerServiceRegistration = this.bundleContext.registerService(EventHandler.class, this, props);
    }

    /**
     * The registration is cleared after unregistering, so repeated calls do nothing.
     */
    private void unregisterEventHandler() {
        if (eventHandlerServiceRegistration != null) {
            eventHandlerServiceRegistration.unregister();
            eventHandlerServiceRegistration = null;
        }
    }


    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    public void setIndexService(IndexService indexService) {
        this.indexService = indexService;
    }

    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

}
