/*
 * Coordinates Elasticsearch indexing of repository content: it schedules Quartz jobs for site and
 * full reindexes, runs batches of index operations on background executors, and keeps per-site
 * scheduled, start and end timestamps on site nodes so that a run is repeated only when a newer
 * request exists. Each batch goes through performIndexation, which lazily builds one ESIndexer,
 * feeds it every operation that passes the path filter, queues its requests and then tears down
 * its bulk processor. Full reindexes build fresh indices, move the write alias onto them, index,
 * then move the read alias, and move the write alias back if indexing fails. The component waits
 * for configuration and client availability through an OSGi event handler before it sets up reader
 * roles, JCR listeners and index setup. Three static executors are shared by every instance; stop
 * shuts them down and later submissions recreate them.
 */
package org.selveno.modules.augmentedsearch.service;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.apache.felix.utils.collections.MapToDictionary;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.cluster.metadata.AliasMetadata;
import org.selveno.api.settings.SettingsBean;
import org.selveno.api.templates.SelvenoTemplateManagerService;
import org.selveno.bin.filters.jcr.JcrSessionFilter;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.indexer.ESIndexer;
import org.selveno.modules.augmentedsearch.indexer.FullReindexJob;
import org.selveno.modules.augmentedsearch.indexer.ReindexJob;
import org.selveno.modules.augmentedsearch.indexer.RemoveSiteJob;
import org.selveno.modules.augmentedsearch.indexer.builder.ContentIndexBuilder;
import org.selveno.modules.augmentedsearch.indexer.builder.FileIndexBuilder;
import org.selveno.modules.augmentedsearch.indexer.error.ErrorHandler;
import org.selveno.modules.augmentedsearch.indexer.error.extractor.ErrorExtractor;
import org.selveno.modules.augmentedsearch.indexer.generator.ACLProcessor;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexerJCRListener;
import org.selveno.modules.augmentedsearch.indexer.listener.VisibilityListener;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.service.models.Site;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.FrameworkService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.events.JournalEventReader;
import org.selveno.services.query.QueryWrapper;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.DateUtils;
import org.json.simple.parser.ParseException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * immediate = true makes the container activate this component as soon as its references are
 * bound, not on first lookup, so start runs at bundle start.
 */
@Component(service = ESService.class, immediate = true)
public class ESService implements EventHandler {

    private static final Logger logger = LoggerFactory.getLogger(ESService.class);

    /**
     * MessageFormat pattern; switchAlias fills {0} with the alias name that collides with an
     * existing index name.
     */
    private static final String ALIAS_EXISTS_PATTERN = "Unable to create alias {0} because an existing index has that name, remove this index to be able to reindex the contents";
    public static final String RECREATE_LOG = "Recreate Log";

    /**
     * Prefix joined to a site key to form its node path, e.g. "/sites/" + "abc" gives
     * "/sites/abc"; reIndexUsingJob, postIndexOperationHandler and preIndexOperationHandler build
     * site paths this way.
     */
    public static final String SITES = "/sites/";
    /**
     * Names of Calendar properties on a site node; updateIndexationProperties writes
     * INDEXATION_SCHEDULED, updateIndexationTime writes start and end, and getSitePathsToIndex
     * compares all three to decide whether a site is due.
     */
    public static final String INDEXATION_END = "indexationEnd";
    public static final String INDEXATION_START = "indexationStart";
    public static final String INDEXATION_SCHEDULED = "indexationScheduled";

    /**
     * Matches only a whole path of the form "/sites/<one segment>/jcr:mixinTypes", because
     * matches() needs the full string; acceptablePathToIndex always accepts such paths, while
     * "/sites/abc/home/jcr:mixinTypes" does not match.
     */
    private static final Pattern SITE_MIXINS_MATCHER = Pattern.compile("\\/sites\\/[^/]+/(jcr:mixinTypes)");

    /**
     * SLF4J templates; the single {} is filled with the exception message by the catch blocks of
     * the asynchronous runners.
     */
    public static final String INDEXATION_FAILED_DUE_TO_ABSENT_CONNECTION = "Indexation failed due to absent connection: {}";
    public static final String INDEXATION_FAILED_DUE_TO_CONFIGURATION_ISSUES = "Indexation failed due to configuration issues: {}";
    public static final String INDEXATION_FAILED_DUE_TO_THREAD_INTERRUPTION = "Indexation failed due to thread interruption: {}";

    /**
     * Size of the fixed pool used for per-site batches in produceSiteAsynchronousIndexations, so
     * at most two of a site's operation batches run at the same time.
     */
    public static final int N_THREADS = 2;

    private static final String STARTING_RE_INDEXING_OF_WORKSPACE = "Starting re-indexing of {} workspace...";
    private static final String WORKSPACE_INDEXATION = "Augmented search workspace indexation";
    private static final String AUGMENTED_SEARCH_SITE_INDEXATION = "Augmented search site indexation";
    private static final String REMOVED_FROM_REGISTRY = "Task {} {} is removed from registry";
    private static final String ADDED_TO_THE_REGISTRY = "Task {}{} is added to the registry";
    /**
     * Task registry topics sent through FrameworkService with the map from
     * constructTaskDetailsEvent; the code sends UNREGISTER right before REGISTER so a leftover
     * entry for the same target is dropped before the new one is added.
     */
    private static final String REGISTER_EVENT = "org/selveno/modules/sam/TaskRegistryService/REGISTER";
    private static final String UNREGISTER_EVENT = "org/selveno/modules/sam/TaskRegistryService/UNREGISTER";

    /**
     * Selects which alias of an IndexInfo switchAlias moves: WRITE is moved first so new documents
     * land in the new indices, READ is moved after indexing so searches keep using the old indices
     * until then.
     */
    private enum Alias {
        READ,
        WRITE
    }

    private SelvenoTemplateManagerService selvenoTemplateManagerService;
    private ESClientService esClientService;
    private ESSettingsService esSettingsService;
    private SchedulerService schedulerService;
    private BundleContext bundleContext;
    private ESIndexerJCRListener jcrListenerDefault;
    private ESIndexerJCRListener jcrListenerLive;
    private VisibilityListener visibilityListener;
    private IndexService indexService;
    /**
     * Workspace name mapped to the role names that may read it; every access synchronizes on the
     * map itself, initializeReaderRoles fills it during init and stop clears it.
     */
    private final Map<String, Set<String>> readerRolesPerWorkspaces = new HashMap<>();
    /**
     * Copied from configuration at activation and only exposed through the getter and setter.
     */
    private int retryOnConflict;
    private String journalEventReaderKey;
    private boolean journalEventReaderEnabled;
    private JournalEventReader journalEventReader;
    /**
     * Set at the end of init and reset by stop, so init does its setup once per start even when
     * several availability events arrive.
     */
    private boolean initialized;
    private SettingsBean settingsBean;
    private ServiceRegistration<EventHandler> eventHandlerServiceRegistration;
    private ESConfig esConfig;
    private ErrorHandler errorHandler;

    /**
     * Stores the bundle context before start because registerEventHandler registers through it;
     * reading retryOnConflict here requires setESConfig to have been called already.
     */
    @Activate
    public void activate(final BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        retryOnConflict = esConfig.getRetryOnConflict();
        start();
    }

    @Deactivate
    public void deactivate() {
        stop();
    }

    /**
     * Static reference; activate, start, the trigger builder and the path checks all read this
     * configuration.
     */
    @Reference(service = ESConfig.class)
    private void setESConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    @Reference(service = SettingsBean.class)
    private void setSettingsBean(SettingsBean settingsBean) {
        this.settingsBean = settingsBean;
    }

    @Reference(service = SelvenoTemplateManagerService.class)
    private void setTemplateManager(SelvenoTemplateManagerService service) {
        this.selvenoTemplateManagerService = service;
    }

    @Reference(service = VisibilityListener.class)
    private void setVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
        // Gives the listener a back reference to this service as soon as it is bound.
        this.visibilityListener.setService(this);
    }

    @Reference(service = SchedulerService.class)
    private void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    @Reference(service = JournalEventReader.class)
    public void setJournalEventReader(JournalEventReader journalEventReader) {
        // Reads the journal key and replay flag from esConfig, so this setter depends on
        // setESConfig having run before it; registerJcrListeners and stop use these values.
        this.journalEventReaderKey = esConfig.getJournalEventReaderKey();
        this.journalEventReaderEnabled = esConfig.isReplayMissedJcrEvents();
        this.journalEventReader = journalEventReader;
    }

    @Reference(service = ESSettingsService.class)
    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    @Reference(service = IndexService.class)
    public void setIndexService(IndexService indexService) {
        // Casts the FILE and CONTENT builders to their concrete classes to give them this service;
        // a builder of another type for either key ends in a ClassCastException at binding.
        this.indexService = indexService;
        ((FileIndexBuilder) this.indexService.getIndexBuilder(ESConstants.IndexType.FILE)).setEsService(this);
        ((ContentIndexBuilder) this.indexService.getIndexBuilder(ESConstants.IndexType.CONTENT)).setEsService(this);
    }

    @Reference(service = ESClientService.class)
    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    @Reference(service = ErrorHandler.class)
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Builds a fresh indexer bound to one workspace; initIndexer calls this at most once per
     * batch, so every operation of a batch shares the same indexer.
     */
    private ESIndexer createIndexer(String workspace, boolean followReferences) throws RepositoryException {
        ESIndexer esIndexer = new ESIndexer(this, esClientService, esSettingsService, esConfig);
        esIndexer.init(workspace, followReferences);
        return esIndexer;
    }

    public Set<String> getNodePathsToIndex(JCRNodeWrapper node) throws RepositoryException, ESNotConfiguredException {
        return indexService.getNodePathsToIndex(node);
    }

    public void checkForIndices() {
        indexService.checkForIndices(false);
    }

    public void addIndexRequests(JCRNodeWrapper node, String language, String workspace, Set<DocWriteRequest<?>> requests, Set<DocWriteRequest<?>> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        indexService.addIndexRequests(node, language, workspace, requests, requestsAfterAdd);
    }

    public JCRNodeWrapper getParentDisplayableNode(JCRNodeWrapper nestedNode, String index) throws ESNotConfiguredException {
        return indexService.getParentDisplayableNode(nestedNode, index);
    }

    public Collection<String> getWriteIndices() {
        return indexService.getWriteIndices();
    }

    public Collection<String> getReadIndices(String... languages) {
        return indexService.getReadIndices(languages);
    }

    public Collection<String> getWriteIndices(String... languages) {
        return indexService.getWriteIndices(languages);
    }

    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        return indexService.getIndexedMainResourceNodeTypes();
    }

    public Set<String> getIndexedSubNodeTypes() throws ESNotConfiguredException {
        return indexService.getIndexedSubNodeTypes();
    }

    /**
     * Schedules a reindex of one site with no workspace in the job data and without forcing past a
     * pending or running indexation.
     */
    public JobDetail reIndexUsingJob(final String siteKey) {
        return reIndexUsingJob(siteKey, null, false);
    }

    /**
     * Writes the scheduled time on the site node, then schedules a ReindexJob carrying siteKey and
     * workspace; force only affects the timestamp update and is not put in the job data. The
     * JobDetail is returned even when scheduling failed.
     */
    public JobDetail reIndexUsingJob(final String siteKey, String workspace, boolean force) {
        JobDetail reindexJobDetail;
        reindexJobDetail = BackgroundJob.createSelvenoJob(RECREATE_LOG, ReindexJob.class);
        JobDataMap jobMap = new JobDataMap();
        jobMap.put("siteKey", siteKey);
        jobMap.put("workspace", workspace);

        reindexJobDetail.setJobDataMap(jobMap);
        SimpleTrigger trigger;
        try {
            // Runs in its own system session and saves before the job is scheduled, so the
            // scheduled timestamp is stored before the job can start.
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper jcrNodeWrapper = session.getNode(SITES + siteKey);
                updateIndexationProperties(jcrNodeWrapper, new GregorianCalendar(), force);
                session.save();
                return null;
            });
            trigger = getSimpleTrigger(reindexJobDetail);
            schedulerService.getScheduler().scheduleJob(reindexJobDetail, trigger);
        } catch (SchedulerException | RepositoryException e) {
            logger.error("Failed to schedule indexation job for site {}: {}", siteKey, e.getMessage(), e);
        }
        return reindexJobDetail;
    }

    /**
     * Decides whether to store a new scheduled time. Example: scheduled 10:00, start 10:05, end
     * 10:20, new request 10:30: the last schedule precedes the start, 10:30 is after the start,
     * the end is after the start and 10:30 is after the end, so scheduled becomes 10:30. If end
     * were absent (a run in progress), Calendar.after(null) returns false and nothing changes.
     */
    private void updateIndexationProperties(JCRNodeWrapper jcrNodeWrapper, Calendar scheduled, boolean force) throws RepositoryException {
        // neither start nor end defined, or never scheduled (a site indexation run by the listener) => just schedule
        boolean hasIndexationStart = jcrNodeWrapper.hasProperty(INDEXATION_START);
        boolean hasIndexationEnd = jcrNodeWrapper.hasProperty(INDEXATION_END);
        // && binds tighter than ||, so this reads (no start and no end) or no scheduled value;
        // either way only the scheduled time is written.
        if (!hasIndexationStart && !hasIndexationEnd || !jcrNodeWrapper.hasProperty(INDEXATION_SCHEDULED)) {
            jcrNodeWrapper.setProperty(INDEXATION_SCHEDULED, scheduled);
        } else {
            // Start stays null when absent; Calendar.before and after return false for a null
            // argument, so comparisons against missing dates count as not satisfied.
            Calendar indexationStartLastRun = hasIndexationStart ? jcrNodeWrapper.getProperty(INDEXATION_START).getDate() : null;
            Calendar indexationScheduledLastRun = jcrNodeWrapper.getProperty(INDEXATION_SCHEDULED).getDate();
            // Without force, a new time is considered only when no start exists, or the last
            // schedule came before the last start (that request was already picked up) and the new
            // time is after that start; a request that was scheduled but not yet started is left
            // alone.
            if (force || (!hasIndexationStart || (indexationScheduledLastRun.before(indexationStartLastRun) && scheduled.after(indexationStartLastRun)))) {
                Calendar indexationEndLastRun = hasIndexationEnd ? jcrNodeWrapper.getProperty(INDEXATION_END).getDate() : null;
                // Forcing removes start and end so the site looks never indexed, which makes
                // getSitePathsToIndex pick it up whatever state the last run left behind.
                if (force) {
                    if (hasIndexationStart) {
                        jcrNodeWrapper.getProperty(INDEXATION_START).remove();
                    }
                    if (hasIndexationEnd) {
                        jcrNodeWrapper.getProperty(INDEXATION_END).remove();
                    }
                }
                // the last run has ended after it started
                if (force || (!hasIndexationStart || (scheduled.after(indexationEndLastRun) && indexationEndLastRun.after(indexationStartLastRun)))) {
                    // Reached without force only when no start exists or the last run finished
                    // (end after start) before the new time, so an unfinished run is not
                    // rescheduled.
                    jcrNodeWrapper.setProperty(INDEXATION_SCHEDULED, scheduled);
                }
            }
        }
    }

    /**
     * Full reindex of the default target with no workspace in the job data and without force.
     */
    public JobDetail fullReIndexUsingJob() throws RepositoryException {
        return fullReIndexUsingJob(null, false);
    }

    /**
     * Uses one system session and one Calendar for every site, so all sites get the same scheduled
     * time; the query matches the mixin anywhere in the repository, not only children of /sites. A
     * SchedulerException is logged and the detail still returned, while repository errors
     * propagate.
     */
    public JobDetail fullReIndexUsingJob(String workspace, boolean force) throws RepositoryException {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JobDetail reindexJobDetail = BackgroundJob.createSelvenoJob(RECREATE_LOG, FullReindexJob.class);
            JobDataMap jobMap = new JobDataMap();
            jobMap.put("workspace", workspace);

            reindexJobDetail.setJobDataMap(jobMap);
            SimpleTrigger trigger;
            try {
                QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
                QueryWrapper query = queryManager.createQuery("select * from [jmix:augmentedSearchIndexableSite]", Query.JCR_SQL2);
                Calendar scheduled = new GregorianCalendar();
                for (JCRNodeWrapper jcrNodeWrapper : query.execute().getNodes()) {
                    updateIndexationProperties(jcrNodeWrapper, scheduled, force);
                }
                session.save();
                trigger = getSimpleTrigger(reindexJobDetail);
                schedulerService.getScheduler().scheduleJob(reindexJobDetail, trigger);
            } catch (SchedulerException e) {
                logger.error("Failed to schedule indexation job: {}", e.getMessage());
            }
            return reindexJobDetail;
        });
    }

    /**
     * Without ASAP the trigger fires one minute ahead with seconds set to 3: at 14:22:47 it
     * becomes 14:23:03, sixteen seconds away, and at 14:22:01 also 14:23:03, sixty-two seconds
     * away; milliseconds are kept.
     */
    private SimpleTrigger getSimpleTrigger(JobDetail reindexJobDetail) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 3);
        SimpleTrigger trigger;
        if (esConfig.isScheduleJobASAP()) {
            // The Quartz SimpleTrigger constructor without a start time creates a trigger that
            // fires immediately and once.
            trigger = new SimpleTrigger(reindexJobDetail.getName() + "Trigger", reindexJobDetail.getGroup());
        } else {
            trigger = new SimpleTrigger(reindexJobDetail.getName() + "Trigger", reindexJobDetail.getGroup(), calendar.getTime());
        }
        // A misfired trigger fires as soon as the scheduler notices it instead of being skipped.
        trigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
        trigger.setPriority(3);
        return trigger;
    }

    /**
     * Schedules one separate site job for each site returned by getIndexedSites, each with its own
     * timestamp update.
     */
    public void reIndexUsingJob() throws SchedulerException, RepositoryException {
        for (String site : getIndexedSites().keySet()) {
            reIndexUsingJob(site);
        }
    }

    /**
     * Runs a full reindex of the sites due for indexation on the calling thread; an empty due set
     * is only logged. Interruption restores the thread flag and returns quietly, any other failure
     * is wrapped in a SelvenoRuntimeException.
     */
    private void reIndex() {
        try {
            Set<String> sitePaths = getSitePathsToIndex();
            if (!sitePaths.isEmpty()) {
                reIndex(sitePaths);
            } else {
                logger.info("There is nothing to index, an indexation might already be running");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            throw new SelvenoRuntimeException("unable to create indices", ex);
        }
    }

    /**
     * Order matters: create new indices, point the write alias at them, index live and maybe
     * default, then point the read alias at them. On failure the write alias goes back to the old
     * indices, and cleanupIndices runs on every path.
     */
    private void reIndex(Set<String> sitePaths) throws ESNotConnectedException, RepositoryException, ESNotConfiguredException, InterruptedException {
        long startTime = System.currentTimeMillis();

        // calculate new indices
        logger.info("Starting full re-indexing...");
        indexService.checkForIndices(true);
        Map<String, IndexInfo> newIndices = indexService.createIndicesForReindexing();

        // set write alias
        logger.info("Moving write alias to new indices");
        // The returned map, keyed by old index name, is kept so the catch block can hand the write
        // alias back to the old indices.
        Map<String, IndexInfo> oldIndices = switchAlias(newIndices, Alias.WRITE);

        logger.info("Clearing up nodes blocked from indexation");
        // Clears the indexer's static set of blocked nodes so nodes held back by an earlier run
        // are indexed again.
        ESIndexer.clearNodeToReindex();

        ESIndexOperations esIndexOperations = null;
        try {
            // Index all nodes
            logger.info("Starting re-indexing of {} workspace...", "live");
            long startTimeWorkspace = System.currentTimeMillis();
            // Live goes first with pre-indexation on, which records the start time;
            // post-indexation, which records the end, runs here only when live is the only indexed
            // workspace, otherwise after the default pass.
            esIndexOperations = new ESIndexOperations("live");
            esIndexOperations.setFollowReferences(false);
            for (String sitePath : sitePaths) {
                esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, sitePath));
            }
            performIndexation(esIndexOperations, true, esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.LIVE);
            if (logger.isInfoEnabled()) {
                logger.info("Done re-indexing workspace {} in {} ms", "live", DateUtils.formatDurationWords(System.currentTimeMillis() - startTimeWorkspace));
            }

            // With ALL, the default workspace is indexed into the same new indices, without
            // repeating the pre-indexation start bookkeeping.
            if (esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.ALL) {
                // Index all nodes
                logger.info("Starting re-indexing of {} workspace...", "default");
                esIndexOperations = new ESIndexOperations("default");
                esIndexOperations.setFollowReferences(false);
                startTimeWorkspace = System.currentTimeMillis();
                for (String sitePath : sitePaths) {
                    esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, sitePath));
                }
                performIndexation(esIndexOperations, false, true);
                if (logger.isInfoEnabled()) {
                    logger.info("Done re-indexing workspace {} in {} ms", "default", DateUtils.formatDurationWords(System.currentTimeMillis() - startTimeWorkspace));
                }
            }

            // set read alias
            logger.info("Moving read alias to new indices");
            // Moved only after every workspace is done, so searches keep reading the old indices
            // during the whole reindex.
            switchAlias(newIndices, Alias.READ);
        } catch (Exception e) {
            // Finishes the bookkeeping of whichever batch was running when indexing failed, then
            // moves the write alias back before rethrowing.
            if (esIndexOperations != null) {
                postIndexOperationHandler(esIndexOperations);
            }
            switchAlias(oldIndices, Alias.WRITE);
            throw e;
        } finally {
            // delete old indices
            logger.info("Deleting old indices");
            // Runs after both success and failure, once the aliases are settled.
            indexService.cleanupIndices();

            if (logger.isInfoEnabled()) {
                logger.info("Done full re-indexing in {} ms", DateUtils.formatDurationWords(System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Reindexes one workspace for the due sites; a non-live workspace is silently ignored unless
     * all workspaces are configured. Exceptions are handled as in reIndex.
     */
    private void reIndexWorkspace(String workspace) {
        try {
            if (esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.ALL || workspace.equals("live")) {
                Set<String> sitePaths = getSitePathsToIndex();
                if (!sitePaths.isEmpty()) {
                    reIndexWorkspace(workspace, sitePaths);
                } else {
                    logger.info("There is nothing to index, an indexation might already be running");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            throw new SelvenoRuntimeException("unable to create indices", ex);
        }
    }

    /**
     * Same alias sequence as the full reindex but for a single workspace, with the task registered
     * in the registry for the whole run and unregistered in the finally block even on failure.
     */
    private void reIndexWorkspace(String workspace, Set<String> sitePaths) throws ESNotConnectedException, RepositoryException, ESNotConfiguredException, InterruptedException {
        FrameworkService.sendEvent(UNREGISTER_EVENT, constructTaskDetailsEvent(workspace, WORKSPACE_INDEXATION), true);
        FrameworkService.sendEvent(REGISTER_EVENT, constructTaskDetailsEvent(workspace, WORKSPACE_INDEXATION), true);
        logger.info(ADDED_TO_THE_REGISTRY, WORKSPACE_INDEXATION, workspace);
        long startTime = System.currentTimeMillis();

        // calculate new indices
        logger.info("Starting full re-indexing...");
        indexService.checkForIndices(true);
        Map<String, IndexInfo> newIndices = indexService.createIndicesForReindexing();

        // set write alias
        logger.info("Moving write alias to new indices");
        Map<String, IndexInfo> oldIndices = switchAlias(newIndices, Alias.WRITE);

        try {
            logger.info(STARTING_RE_INDEXING_OF_WORKSPACE, workspace);
            ESIndexOperations esIndexOperations = new ESIndexOperations(workspace);
            esIndexOperations.setFollowReferences(false);
            for (String sitePath : sitePaths) {
                esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, sitePath));
            }
            // Pre and post steps both run, so site start and end times are recorded for this
            // workspace pass.
            performIndexation(esIndexOperations, true, true);

            // set read alias
            logger.info("Moving read alias to new indices");
            switchAlias(newIndices, Alias.READ);
        } catch (Exception e) {
            // Only the write alias is restored; the read alias never moved because the switch
            // comes after indexing.
            switchAlias(oldIndices, Alias.WRITE);
            throw e;
        } finally {
            // delete old indices
            logger.info("Deleting old indices");
            indexService.cleanupIndices();

            if (logger.isInfoEnabled()) {
                logger.info("Done full re-indexing of workspace {} in {} ms", workspace, DateUtils.formatDurationWords(System.currentTimeMillis() - startTime));
            }
            FrameworkService.sendEvent(UNREGISTER_EVENT, constructTaskDetailsEvent(workspace, WORKSPACE_INDEXATION), true);
            logger.info(REMOVED_FROM_REGISTRY, WORKSPACE_INDEXATION, workspace);
        }
    }

    /**
     * Synchronized on this service, so site batches starting together run this check one at a
     * time. If some required indices exist, checkForIndices is told to create indices only when
     * some are missing (e.g. 4 required and 3 found gives true) and an empty map is returned,
     * meaning no alias switch follows.
     */
    private synchronized Map<String, IndexInfo> singleSiteIndexationIndexCheck() throws ESNotConfiguredException, ESNotConnectedException {
        try {
            Map<String, IndexInfo> requiredIndices = indexService.calculateRequiredIndices();
            logger.info("Calculated {} required indices: {}", requiredIndices.size(), requiredIndices.values());
            // check if indexes exist
            Set<IndexInfo> existingIndexes = esClientService.doReadInElasticSearch(new ESClientService.ESCallback<Set<IndexInfo>>() {
                @Override
                protected Set<IndexInfo> doInES(RestHighLevelClient client) {
                    return indexService.getExistingIndices(client, requiredIndices.values());
                }
            });
            logger.info("Collected {} existing (remote) indices: {}", existingIndexes.size(), existingIndexes);
            if (!existingIndexes.isEmpty()) {
                // Example: 4 required and 4 existing gives false; the empty map tells the caller
                // not to move the read alias or clean up.
                indexService.checkForIndices(requiredIndices.size() > existingIndexes.size());
                return Collections.emptyMap();
            }
        } catch (RepositoryException e) {
            // Repository failures while computing required indices are turned into a runtime
            // exception.
            throw new SelvenoRuntimeException("We did not find any site to index", e);
        }

        // indexes have not been found, recreate them and set the write alias
        logger.info("Did not find indices, creating new ones");
        // Reached only when none of the required indices exist: new indices get the write alias
        // now, and the caller moves the read alias after its batches complete.
        indexService.checkForIndices(true);
        Map<String, IndexInfo> newIndices = indexService.createIndicesForReindexing();
        switchAlias(newIndices, Alias.WRITE);
        return newIndices;
    }

    /**
     * Runs the alias move through the client service's write callback; the returned old-index map
     * comes from the overload below.
     */
    private Map<String, IndexInfo> switchAlias(Map<String, IndexInfo> newIndices, Alias alias) {
        return esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Map<String, IndexInfo>>() {
            @Override
            protected Map<String, IndexInfo> doInES(RestHighLevelClient client) {
                return switchAlias(client, newIndices, alias);
            }
        });
    }

    /**
     * Moves the given alias onto each new index in one IndicesAliasesRequest. Elasticsearch
     * applies all remove and add actions of one such request atomically, so the alias never points
     * at neither or both generations in between. Returns, keyed by old index name, the indices
     * that held the alias, each mapped to the IndexInfo of its new index; passing that map back
     * moves the alias home. On IOException the error is logged and a SelvenoRuntimeException is
     * thrown, so no caller proceeds as if the alias had moved.
     */
    private Map<String, IndexInfo> switchAlias(RestHighLevelClient client, Map<String, IndexInfo> newIndices,
                                               Alias alias) {
        Map<String, IndexInfo> oldIndices = new HashMap<>();
        try {
            // Lists every index whose name starts with the configured prefix, with its aliases;
            // the keys of this map are index names.
            Map<String, List<AliasMetadata>> aliases = client.indices().get(new GetIndexRequest(esSettingsService.getElasticsearchPrefix() + "*"), RequestOptions.DEFAULT).getAliases();
            // move the alias away from the old indices
            IndicesAliasesRequest request = new IndicesAliasesRequest();
            for (Map.Entry<String, IndexInfo> indexEntry : newIndices.entrySet()) {
                IndexInfo indexInfo = indexEntry.getValue();
                String aliasName = alias == Alias.WRITE ? indexInfo.getWriteAlias() : indexInfo.getReadAlias();
                // an existing index already has the alias name
                if (aliases.containsKey(aliasName)) {
                    String format = MessageFormat.format(ALIAS_EXISTS_PATTERN, aliasName);
                    throw new SelvenoRuntimeException(format);
                }
                // Collects the indices whose alias list contains an entry equal to a bare
                // AliasMetadata with this name, i.e. the current holders of the alias.
                Map<String, List<AliasMetadata>> collect = aliases.entrySet().stream().filter(e -> e.getValue().contains(AliasMetadata.newAliasMetadataBuilder(aliasName).build())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                if (!collect.isEmpty()) {
                    // Only the first holder, in HashMap iteration order, is recorded for rollback,
                    // while every holder gets a REMOVE action.
                    oldIndices.put(collect.keySet().iterator().next(), indexInfo);
                    collect.keySet().forEach(i -> request.addAliasAction(new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE).index(i).alias(aliasName)));
                }
                // create alias
                request.addAliasAction(new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexEntry.getKey()).alias(aliasName));
            }
            // All REMOVE and ADD actions for every entry of newIndices are sent in this one
            // request.
            client.indices().updateAliases(request, RequestOptions.DEFAULT);
        } catch (IOException ex) {
            logger.error("Failed to retrieve indices due to: {}", ex.getMessage(), ex);
            throw new SelvenoRuntimeException("Unable to switch " + alias + " alias", ex);
        }
        return oldIndices;
    }

    /**
     * Returns the paths of sites that have a scheduled time and either never ran, or ran to
     * completion before that time. Example: start 9:00, end 9:30, scheduled 10:00 is due; start
     * 9:00 with no end is skipped because Calendar.after(null) is false, and so is end without
     * start.
     */
    private Set<String> getSitePathsToIndex() {
        Collection<Site> siteNodes = getIndexedSites().values();
        Set<String> sitePathsToBeIndexed = new HashSet<>();
        if (!siteNodes.isEmpty()) {
            for (Site site : siteNodes) {
                // if an indexation is scheduled and was scheduled after the end of the last indexation or has not been started/ended
                if (site.getIndexationScheduled() != null && (((site.getIndexationEnd() == null && site.getIndexationStart() == null) ||
                        (site.getIndexationScheduled().after(site.getIndexationStart()) && site.getIndexationScheduled().after(site.getIndexationEnd()) && site.getIndexationStart().before(site.getIndexationEnd()))))) {
                    sitePathsToBeIndexed.add(site.getPath());
                }
            }
        }
        return sitePathsToBeIndexed;
    }

    /**
     * @param workspace the workspace
     * @param role      the role removed from current session
     */
    public void removeReaderRole(String workspace, String role) {
        synchronized (readerRolesPerWorkspaces) {
            if (readerRolesPerWorkspaces.containsKey(workspace)) {
                readerRolesPerWorkspaces.get(workspace).remove(role);
            }
        }
    }

    /**
     * @param workspace the workspace
     * @param role      the role of the current session
     */
    public void setReaderRole(String workspace, String role) {
        synchronized (readerRolesPerWorkspaces) {
            if (!readerRolesPerWorkspaces.containsKey(workspace)) {
                readerRolesPerWorkspaces.put(workspace, Sets.newHashSet(role));
            } else {
                readerRolesPerWorkspaces.get(workspace).add(role);
            }
        }
    }

    /**
     * Builds a new set while holding the lock, so callers can iterate the result without
     * synchronization.
     */
    public Set<String> getWorkspacesForReaderRole(String role) {
        Set<String> workspaces = new HashSet<>();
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
     * Runs on the single-thread full-indexation executor, so full indexations execute one at a
     * time in submission order; the caller does not wait. Every failure, including an empty
     * operation list making get(0) throw, is logged inside the task.
     */
    public void produceAsynchronousFullIndexation(ESIndexOperations operations) {
        restartExecutorFullIndexation();
        CompletableFuture.runAsync(() -> {
            try {
                logger.info("Executing operation {}", operations.getOperations().get(0).getType());
                performIndexation(operations, true, true);
            } catch (ESNotConnectedException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_ABSENT_CONNECTION, e.getMessage());
            } catch (ESNotConfiguredException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_CONFIGURATION_ISSUES, e.getMessage());
            } catch (InterruptedException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_THREAD_INTERRUPTION, e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Indexation failed due to: {}", e.getMessage(), e);
            }
        }, executorFullIndexation);
    }

    /**
     * Static executors are shut down by stop; these helpers replace a shut-down executor with a
     * new one of the same shape before the next submission.
     */
    private static void restartExecutor() {
        // Check if the executor is shutdown or terminated
        if (executor.isShutdown() || executor.isTerminated()) {
            // Log a warning using SLF4J
            logger.warn("Executor is shutdown or terminated, starting a new one");
            // Initialize a new executor
            executor = Executors.newSingleThreadExecutor();
        }
    }

    private static void restartExecutorFullIndexation() {
        // Check if the executor is shutdown or terminated
        if (executorFullIndexation.isShutdown() || executorFullIndexation.isTerminated()) {
            // Log a warning using SLF4J
            logger.warn("ExecutorFullIndexation is shutdown or terminated, starting a new one");
            // Initialize a new executor
            executorFullIndexation = Executors.newSingleThreadExecutor();
        }
    }

    private static void restartExecutorNThreads() {
        // Check if the executor is shutdown or terminated
        if (executorNThreads.isShutdown() || executorNThreads.isTerminated()) {
            // Log a warning using SLF4J
            logger.warn("Executor with {} threads is shutdown or terminated, starting a new one", N_THREADS);
            // Initialize a new executor
            executorNThreads = Executors.newFixedThreadPool(N_THREADS);
        }
    }

    /**
     * Static, so every instance shares them: executor runs ad hoc operation batches one at a time,
     * executorFullIndexation runs full indexations, executorNThreads runs per-site batches.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private static ExecutorService executorFullIndexation = Executors.newSingleThreadExecutor();
    private static ExecutorService executorNThreads = Executors.newFixedThreadPool(N_THREADS);

    /**
     * Submits each batch to the single-thread executor, so batches run sequentially in argument
     * order; the method returns without waiting for them.
     */
    public void produceAsynchronousOperations(ESIndexOperations... operations) throws ESNotConfiguredException, ESNotConnectedException {
        restartExecutor();
        CompletableFuture<Void>[] completableFuture = new CompletableFuture[operations.length];
        int i = 0;
        for (ESIndexOperations operation : operations) {
            completableFuture[i++] = CompletableFuture.supplyAsync(getPerformIndexationSupplier(operation), executor);
        }
        CompletableFuture.allOf(completableFuture);
    }

    /**
     * Checks or creates indices first, starts every batch on the two-thread pool, records the site
     * start time, and once all batches finish moves the read alias and cleans up when new indices
     * were created, then records the end time.
     */
    public void produceSiteAsynchronousIndexations(final String sitePath, ESIndexOperations... operations) throws ESNotConfiguredException, ESNotConnectedException {
        final Map<String, IndexInfo> indexationIndexCheck = singleSiteIndexationIndexCheck();
        CompletableFuture<Void>[] completableFuture = new CompletableFuture[operations.length];
        int i = 0;
        restartExecutorNThreads();
        for (ESIndexOperations operation : operations) {
            completableFuture[i++] = CompletableFuture.supplyAsync(getPerformIndexationSupplier(operation), executorNThreads);
        }
        try {
            // Written after submission, so batches may already be running; a failure here is
            // logged and indexing continues.
            updateIndexationTime(sitePath, INDEXATION_START, new GregorianCalendar());
        } catch (RepositoryException e) {
            logger.error("Failed to record indexation start time: {}", e.getMessage());
        }
        // Runs on the common pool whether or not a batch failed; the suppliers log and swallow
        // exceptions, so completion means every batch stopped.
        CompletableFuture.allOf(completableFuture).whenCompleteAsync((unused, throwable) -> {
            // A non-empty map means singleSiteIndexationIndexCheck created new indices with only
            // the write alias, so the read alias is moved here.
            if (indexationIndexCheck != null && !indexationIndexCheck.isEmpty()) {
                // set read alias
                switchAlias(indexationIndexCheck, Alias.READ);
                // delete old indices
                indexService.cleanupIndices();
            }
            try {
                updateIndexationTime(sitePath, INDEXATION_END, new GregorianCalendar());
            } catch (RepositoryException e) {
                logger.error("Failed to record indexation end time: {}", e.getMessage());
            }
        });
    }

    /**
     * Logs and swallows every Exception and returns null, so the futures built from it complete
     * normally and allOf completes after the last batch.
     */
    private Supplier<Void> getPerformIndexationSupplier(final ESIndexOperations operations) {
        return () -> {
            try {
                logger.info("Executing operation {}", operations.getOperations().get(0).getType());
                performIndexation(operations, true, true);
            } catch (ESNotConnectedException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_ABSENT_CONNECTION, e.getMessage());
            } catch (ESNotConfiguredException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_CONFIGURATION_ISSUES, e.getMessage());
            } catch (InterruptedException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_THREAD_INTERRUPTION, e.getMessage());
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                logger.error("Indexation failed due to: {}", e.getMessage(), e);
            }
            return null;
        };
    }

    /**
     * A null or empty batch is logged and skipped without creating an indexer or running pre or
     * post steps.
     */
    private void performIndexation(ESIndexOperations operations, boolean doPreIndex, boolean doPostIndex) throws ESNotConnectedException, RepositoryException, ESNotConfiguredException, InterruptedException {
        if (operations == null || operations.isEmpty()) {
            logger.error("Operations is empty, exiting performIndexation");
            return;
        }
        indexAllOperations(operations, doPreIndex, doPostIndex);
    }

    /**
     * One indexer is created lazily and threaded through every operation of the batch; requests
     * are queued once at the end, and the finally blocks tear down the bulk processor, run post
     * steps and end the JCR request on every path. Connection and configuration errors are logged,
     * while repository errors and interruption propagate after cleanup.
     */
    private void indexAllOperations(ESIndexOperations operations, boolean doPreIndex, boolean doPostIndex) throws RepositoryException, ESNotConfiguredException, ESNotConnectedException, InterruptedException {
        ESIndexer esIndexer = null;
        try {
            if (doPreIndex) {
                logger.info("Performing preIndexation tasks for {} operations in workspace {} for site {}", operations.getOperations().size(), operations.getWorkspace(), operations.getSiteKey());
                // Pre-indexation records the start time and task registration only for SITE_INDEX
                // operations.
                preIndexOperationHandler(operations);
            }

            // Loads the indexable sites once per batch through a system session with null
            // workspace and locale, making the root user current when no user is set.
            Map<String, Site> indexedSitesMap = getIndexedSites(getSystemSession(SelvenoUserManagerService.getInstance().lookupRootUser().getSelvenoUser(), null, null));
            Collection<Site> indexedSites = indexedSitesMap.values();
            for (ESIndexOperations.ESIndexOperation esIndexOperation : operations.getOperations()) {
                esIndexer = indexOperation(operations, esIndexer, esIndexOperation, indexedSites);
            }
            // Nothing is queued when no operation needed an indexer, e.g. a batch holding only
            // LANGUAGE_INDEX.
            if (esIndexer != null) esIndexer.queueRequests();
        } catch (ESNotConnectedException e) {
            logger.error(INDEXATION_FAILED_DUE_TO_ABSENT_CONNECTION, e.getMessage(), e);
        } catch (ESNotConfiguredException e) {
            logger.error(INDEXATION_FAILED_DUE_TO_CONFIGURATION_ISSUES, e.getMessage(), e);
        } finally {
            // The bulk processor is destroyed before post-indexation so pending requests are
            // handled before the end time is written.
            try {
                if (esIndexer != null) {
                    esIndexer.destroyBulkProcessor();
                }
            } catch (InterruptedException e) {
                logger.error(INDEXATION_FAILED_DUE_TO_THREAD_INTERRUPTION, e.getMessage(), e);
                Thread.currentThread().interrupt();
            } finally {
                if (doPostIndex) {
                    logger.info("Performing postIndexation tasks for {} operations in workspace {} for site {}", operations.getOperations().size(), operations.getWorkspace(), operations.getSiteKey());
                    postIndexOperationHandler(operations);
                }
                // Runs last on every path, after the post steps.
                JcrSessionFilter.endRequest();
            }
        }
    }

    /**
     * Handles one operation, creating the shared indexer on first need and returning it so the
     * caller keeps passing it along. A missing node ends that operation with an info log and
     * leaves the indexer for the next operations.
     */
    private ESIndexer indexOperation(ESIndexOperations operations, ESIndexer esIndexer, ESIndexOperations.ESIndexOperation esIndexOperation, Collection<Site> indexedSites) throws RepositoryException, ESNotConfiguredException, ESNotConnectedException {
        try {
            ESIndexOperations.ESOperationType opType = esIndexOperation.getType();
            switch (opType) {
                case NODE_INDEX:
                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                    if (acceptablePathToIndex(esIndexOperation.getNodePath(), indexedSites)) {
                        indexNode(esIndexer, esIndexOperation);
                    }
                    break;
                // Removals skip the path filter, so deletions are passed on whichever site the
                // path belongs to.
                case NODE_REMOVE:
                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                    esIndexer.addNodeToDelete(esIndexOperation.getNodePath());
                    break;
                // Only the destination path is filtered; the source path is passed along as is.
                case NODE_MOVE:
                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                    if (acceptablePathToIndex(esIndexOperation.getNodePath(), indexedSites)) {
                        esIndexer.addNodePathToMove(esIndexOperation.getSourcePath(), esIndexOperation.getNodePath());
                    }
                    break;
                // Role operations take the role path from getNodePath and are not filtered by
                // site.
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
                    if (acceptablePathToIndex(esIndexOperation.getNodePath(), indexedSites)) {
                        esIndexer.addSiteToIndex(esIndexOperation.getNodePath());
                    }
                    break;
                // These cases never create an indexer; full reindexes run synchronously on the
                // thread handling this batch.
                case LANGUAGE_INDEX:
                    indexService.siteLanguagesChanged();
                    break;
                case FULL_REINDEX:
                    reIndex();
                    break;
                case FULL_WORKSPACE_REINDEX:
                    reIndexWorkspace(operations.getWorkspace());
                    break;
                // Indexes the node itself, then hands the node to the indexer for its sub-nodes;
                // getNode throws PathNotFoundException for a missing path, which the catch below
                // logs.
                case TREE_INDEX:
                    logger.info("Received a sub nodes index operation for following node {} in workspace {}", esIndexOperation.getNodePath(), operations.getWorkspace());
                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                    String path = esIndexOperation.getNodePath();
                    if (acceptablePathToIndex(path, indexedSites)) {
                        JCRNodeWrapper node = esIndexer.getSystemSession().getNode(path);
                        indexNode(esIndexer, esIndexOperation);
                        esIndexer.addNodesToIndex(node, false);
                    }
                    break;
                // The filter uses the node path while the indexer receives the category UUID.
                case CATEGORY_REINDEX:
                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                    if (acceptablePathToIndex(esIndexOperation.getNodePath(), indexedSites)) {
                        esIndexer.addCategoryToProcess(esIndexOperation.getUuid());
                    }
                    break;
                case CONDITIONAL_NODE_INDEX:
                    esIndexer = initIndexer(esIndexer, operations.getWorkspace(), operations.isFollowReferences());
                    if (acceptablePathToIndex(esIndexOperation.getNodePath(), indexedSites)) {
                        indexConditionalNode(esIndexer, esIndexOperation);
                    }
                    break;
                default:
                    break;
            }
        } catch (PathNotFoundException e) {
            logger.info("Did not find indexation path: {}", e.getMessage());
        }
        return esIndexer;
    }

    /**
     * For each SITE_INDEX operation of a site still indexable, gives the Site a callback that
     * writes INDEXATION_END with the same date and unregisters the site task; sites unknown to
     * getIndexedSites are skipped by computeIfPresent.
     */
    private void postIndexOperationHandler(ESIndexOperations operations) throws ESNotConfiguredException {
        Map<String, Site> indexedSites = getIndexedSites();
        for (ESIndexOperations.ESIndexOperation esIndexOperation : operations.getOperations()) {
            // the indexation end time is only updated for site indexations
            if (esIndexOperation.getType().equals(ESIndexOperations.ESOperationType.SITE_INDEX)) {
                indexedSites.computeIfPresent(esIndexOperation.getSiteKey(), (siteId, site) -> {
                    Calendar date = new GregorianCalendar();
                    // The Site receives the date, the workspace and the callback; the callback
                    // does its writes only when the Site invokes it.
                    site.setIndexationEnd(date, operations.getWorkspace(), () -> {
                        try {
                            updateIndexationTime(SITES + siteId, INDEXATION_END, date);
                            FrameworkService.sendEvent(UNREGISTER_EVENT, constructTaskDetailsEvent(siteId, AUGMENTED_SEARCH_SITE_INDEXATION), true);
                            logger.info(REMOVED_FROM_REGISTRY, AUGMENTED_SEARCH_SITE_INDEXATION, siteId);
                        } catch (RepositoryException e) {
                            logger.error("Failed to record indexation end time: {}", e.getMessage());
                        }
                        return null;
                    });
                    return site;
                });
            }
        }
    }

    /**
     * Mirrors the post handler: for each SITE_INDEX operation, passes the Site a callback that
     * re-registers the site task and writes INDEXATION_START with the same date.
     */
    private void preIndexOperationHandler(ESIndexOperations operations) throws ESNotConfiguredException {
        Map<String, Site> indexedSites = getIndexedSites();
        for (ESIndexOperations.ESIndexOperation esIndexOperation : operations.getOperations()) {
            // the indexation start time is only updated for site indexations
            if (esIndexOperation.getType().equals(ESIndexOperations.ESOperationType.SITE_INDEX)) {
                indexedSites.computeIfPresent(esIndexOperation.getSiteKey(), (siteId, site) -> {
                    Calendar date = new GregorianCalendar();
                    site.setIndexationEnd(date, operations.getWorkspace(), () -> {
                        try {
                            FrameworkService.sendEvent(UNREGISTER_EVENT, constructTaskDetailsEvent(siteId, AUGMENTED_SEARCH_SITE_INDEXATION), true);
                            FrameworkService.sendEvent(REGISTER_EVENT, constructTaskDetailsEvent(siteId, AUGMENTED_SEARCH_SITE_INDEXATION), true);
                            logger.info(ADDED_TO_THE_REGISTRY, AUGMENTED_SEARCH_SITE_INDEXATION, siteId);
                            updateIndexationTime(SITES + siteId, INDEXATION_START, date);
                        } catch (RepositoryException e) {
                            logger.error("Failed to record indexation start time: {}", e.getMessage());
                        }
                        return null;
                    });
                    return site;
                });
            }
        }
    }

    /**
     * External operations carry their own data and go to the external entry point; plain
     * operations are identified by node path only.
     */
    private void indexConditionalNode(ESIndexer esIndexer, ESIndexOperations.ESIndexOperation esIndexOperation) throws ESNotConfiguredException {
        if (esIndexOperation instanceof ESIndexOperations.ESIndexOperationExternal) {
            esIndexer.addConditionalExternalNodeToIndex((ESIndexOperations.ESIndexOperationExternal) esIndexOperation);
        } else {
            esIndexer.addConditionalNodePathToIndex(esIndexOperation.getNodePath());
        }
    }

    private void indexNode(ESIndexer esIndexer, ESIndexOperations.ESIndexOperation esIndexOperation) throws ESNotConfiguredException {
        if (esIndexOperation instanceof ESIndexOperations.ESIndexOperationExternal) {
            esIndexer.addExternalNodeToIndex((ESIndexOperations.ESIndexOperationExternal) esIndexOperation);
        } else {
            esIndexer.addNodePathToIndex(esIndexOperation.getNodePath());
        }
    }

    /**
     * Returns the given indexer unchanged when present; otherwise a workspace is required, and a
     * null one raises IllegalArgumentException before anything is created.
     */
    private ESIndexer initIndexer(ESIndexer esIndexer, String workspace, boolean followReferences) throws RepositoryException {
        if (esIndexer == null) {
            if (workspace == null) {
                throw new IllegalArgumentException("Missing workspace for indexation");
            }
            esIndexer = createIndexer(workspace, followReferences);
        }
        return esIndexer;
    }

    public int getPendingIndexationOperations() {
        return 0;
    }

    /**
     * A null listener is ignored, so unregistering before registering is harmless.
     */
    private void handleJCREventListener(ESIndexerJCRListener listener, boolean register) {
        if (listener != null) {
            selvenoTemplateManagerService.getTemplatePackageRegistry().handleJCREventListener(listener, register);
        }
    }

    /**
     * Unregisters first so a second call never leaves duplicate listeners. Each listener replays
     * missed journal events before it is registered, and the last processed revision is remembered
     * once, after both replays.
     */
    private synchronized void registerJcrListeners() {
        unregisterJcrListeners();

        logger.info("Registering JCR listeners");

        jcrListenerDefault = new ESIndexerJCRListener("default", false, this, esConfig);
        if (journalEventReaderEnabled) {
            journalEventReader.replayMissedEvents(jcrListenerDefault, journalEventReaderKey);
        }
        handleJCREventListener(jcrListenerDefault, true);

        jcrListenerLive = new ESIndexerJCRListener("live", true, this, esConfig);
        if (journalEventReaderEnabled) {
            journalEventReader.replayMissedEvents(jcrListenerLive, journalEventReaderKey);
            journalEventReader.rememberLastProcessedJournalRevision(journalEventReaderKey);
        }
        handleJCREventListener(jcrListenerLive, true);
    }

    /**
     * Fills the workspace -> reader roles map from the roles having read access in each workspace
     */
    private void initializeReaderRoles() {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(jcrSessionWrapper -> {
                String statement = "SELECT * FROM [jnt:role] as role WHERE ISDESCENDANTNODE(role, ['/roles'])";
                // instantiate a query
                Query query =
                        jcrSessionWrapper.getWorkspace().getQueryManager().createQuery(statement, Query.JCR_SQL2);

                // execute the query and get the results ...
                QueryResult result = query.execute();

                // iterate over the nodes in the results ...
                NodeIterator it = result.getNodes();
                while (it.hasNext()) {
                    JCRNodeWrapper role = (JCRNodeWrapper) it.next();
                    // Each role is recorded under every workspace in which its ACLs grant read
                    // access.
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

    /**
     * Called by stop so the next init rebuilds the map from the repository.
     */
    private void clearReaderRoles() {
        synchronized (readerRolesPerWorkspaces) {
            readerRolesPerWorkspaces.clear();
        }
    }

    /**
     * Nulls each field after unregistering, so repeated calls do nothing more.
     */
    private synchronized void unregisterJcrListeners() {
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

    public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }

    /**
     * Runs once until stop resets initialized. Only a processing server loads reader roles,
     * registers listeners, sets up pipelines and templates, and marks the visibility listener
     * ready; other servers only set the flag.
     */
    private void init() {
        if (!initialized) {
            logger.info("Starting service...");
            if (settingsBean.isProcessingServer()) {
                initializeReaderRoles();
                registerJcrListeners();
                try {
                    esSettingsService.setUpIngestionPipelines();
                    esSettingsService.setUpIndexTemplates();
                } catch (ParseException | RepositoryException | ESNotConnectedException | IOException | ESNotConfiguredException e) {
                    logger.error("Cannot setup index", e);
                }
                visibilityListener.setReady(true);
            }
            initialized = true;
            logger.info("...service started");
        }
    }

    /**
     * The event handler is registered in both branches, so a later configurationUpdated or client
     * availability event reaches handleEvent; init is called right away only when configuration
     * and client are ready.
     */
    public void start() {
        if (!esConfig.isConfigured() || !esSettingsService.isClientAvailable()) {
            logger.info("Configuration or ES transport client service are not available yet. Registering event handler to wait for their availability");
            registerEventHandler();
        } else {
            registerEventHandler();
            init();
        }
    }

    /**
     * Executors are shut down first, each waiting up to two periods of 60 seconds, before the
     * event handler and listeners go and the journal revision is remembered.
     */
    public void stop() {
        shutdownAndAwaitTermination(executorFullIndexation);
        shutdownAndAwaitTermination(executor);
        shutdownAndAwaitTermination(executorNThreads);
        unregisterEventHandler();
        if (settingsBean.isProcessingServer()) {
            visibilityListener.setReady(false);
            unregisterJcrListeners();
            if (journalEventReaderEnabled) {
                journalEventReader.rememberLastProcessedJournalRevision(journalEventReaderKey);
            }
            clearReaderRoles();
        }
        initialized = false;
    }

    /**
     * Waits 60 seconds for running tasks, then interrupts them with shutdownNow and waits another
     * 60 seconds, logging if the pool still runs. Interruption cancels the pool again and restores
     * the thread's flag.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        // Disable new tasks from being submitted
        pool.shutdown();
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                pool.shutdownNow(); // Cancel currently executing tasks
            }
            // Wait a while for tasks to respond to being cancelled
            if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                logger.error("Pool did not terminate {}", pool);
            }
        } catch (InterruptedException ie) {
            logger.warn("AugmentedSearch service was interrupted while shutting down tasks");
            // Re-cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
    }

    public void setJournalEventReaderKey(String journalEventReaderKey) {
        this.journalEventReaderKey = journalEventReaderKey;
    }

    public void setJournalEventReaderEnabled(boolean journalEventReaderEnabled) {
        this.journalEventReaderEnabled = journalEventReaderEnabled;
    }

    public int getRetryOnConflict() {
        return retryOnConflict;
    }

    public void setRetryOnConflict(int retryOnConflict) {
        this.retryOnConflict = retryOnConflict;
    }

    @Override
    public void handleEvent(Event event) {
        String type = (String) event.getProperty("type");
        logger.info("Received event from topic {} of type {}", event.getTopic(), type);
        if (("transportClientServiceAvailable".equals(type) || "configurationUpdated".equals(type)) && esConfig.isConfigured() && esSettingsService.isClientAvailable()) {
            init();
        }
    }

    /**
     * Subscribes this service to the augmented-search topic so handleEvent receives the
     * availability events.
     */
    private void registerEventHandler() {
        Map<String, Object> props = new HashMap<>();
        props.put(Constants.SERVICE_PID, this.getClass().getName() + ".EventHandler");
        props.put(Constants.SERVICE_DESCRIPTION, "Augmented Search service event handler");
        props.put(Constants.SERVICE_VENDOR, "Example Vendor");
        props.put(EventConstants.EVENT_TOPIC, "org/selveno/modules/augmented-search");
        eventHandlerServiceRegistration = bundleContext.registerService(EventHandler.class, this, new MapToDictionary(props));
    }

    private void unregisterEventHandler() {
        // Null when start never registered a handler.
        if (eventHandlerServiceRegistration != null) {
            logger.info("Unregistering Event Handler");
            eventHandlerServiceRegistration.unregister();
        }
    }

    /**
     * Schedules a RemoveSiteJob to run now with the site path in its data; a scheduling failure is
     * logged rather than thrown.
     */
    public void removeSite(String sitePath) throws RepositoryException, SchedulerException {
        JobDetail reindexJobDetail;
        reindexJobDetail = BackgroundJob.createSelvenoJob(RECREATE_LOG, RemoveSiteJob.class);
        JobDataMap jobMap = new JobDataMap();
        jobMap.put("path", sitePath);
        reindexJobDetail.setJobDataMap(jobMap);
        try {
            schedulerService.scheduleJobNow(reindexJobDetail);
        } catch (SchedulerException e) {
            logger.error("Failed to schedule removal job for path {}: {}", sitePath, e.getMessage());
        }
    }

    /**
     * Runs the session variant in a system session; a repository failure gives an empty map.
     */
    public Map<String, Site> getIndexedSites() {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(this::getIndexedSites);
        } catch (RepositoryException e) {
            logger.warn("Issue while fetching list of sites for augmented search", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Only direct children of /sites with the mixin are listed, ordered by node name and kept in
     * that order by the LinkedHashMap, keyed by site key. Absent timestamps stay null on the Site;
     * a query failure gives an empty map.
     */
    public Map<String, Site> getIndexedSites(JCRSessionWrapper session) {
        try {
            Map<String, Site> sites = new LinkedHashMap<>();
            QueryManagerWrapper queryManager = session.getWorkspace().getQueryManager();
            QueryWrapper query = queryManager.createQuery("SELECT * FROM [jmix:augmentedSearchIndexableSite] AS site WHERE ISCHILDNODE(site, [/sites]) ORDER BY localname()", Query.JCR_SQL2);
            for (JCRNodeWrapper jcrNodeWrapper : query.execute().getNodes()) {
                Site site = new Site(jcrNodeWrapper.getName(), jcrNodeWrapper.getPath());
                if (jcrNodeWrapper.hasProperty(INDEXATION_START)) {
                    site.setIndexationStart(jcrNodeWrapper.getProperty(INDEXATION_START).getDate());
                }
                if (jcrNodeWrapper.hasProperty(INDEXATION_END)) {
                    site.setIndexationEnd(jcrNodeWrapper.getProperty(INDEXATION_END).getDate());
                }
                if (jcrNodeWrapper.hasProperty(INDEXATION_SCHEDULED)) {
                    site.setIndexationScheduled(jcrNodeWrapper.getProperty(INDEXATION_SCHEDULED).getDate());
                }
                sites.put(site.getSiteKey(), site);
            }
            if (logger.isDebugEnabled()) {
                sites.forEach((s, indexedSite) -> logger.debug("Site {}, has props: start {}, end {}, scheduled {}", s, indexedSite.getIndexationStart() != null ? indexedSite.getIndexationStart().toInstant() : "unset", indexedSite.getIndexationEnd() != null ? indexedSite.getIndexationEnd().toInstant() : "unset", indexedSite.getIndexationScheduled() != null ? indexedSite.getIndexationScheduled().toInstant() : "unset"));
            }
            return sites;
        } catch (RepositoryException e) {
            logger.warn("Issue while fetching list of sites for augmented search", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Trash paths, paths containing "/categories/" and site mixin paths are always accepted.
     * Otherwise the path must equal a site path or lie below it: with site "/sites/abc",
     * "/sites/abc/home" passes and "/sites/abcd" does not, because the prefix check appends "/". A
     * null site collection accepts any path under "/sites/".
     */
    public boolean acceptablePathToIndex(String path, Collection<Site> indexedSites) {
        if (path.startsWith("/trash-") || path.contains("/categories/") || SITE_MIXINS_MATCHER.matcher(path).matches()) {
            return true;
        }
        return indexedSites != null ? indexedSites.stream().anyMatch(site -> path.equals(site.getPath()) || path.startsWith(site.getPath() + "/")) : path.startsWith("/sites/");
    }

    /**
     * Opens its own system session and saves at once, so the timestamp is stored independently of
     * the caller's session.
     */
    private void updateIndexationTime(String path, String property, Calendar date) throws RepositoryException {
        JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Object>() {
            @Override
            public Object doInJCR(JCRSessionWrapper jcrSessionWrapper) throws RepositoryException {
                JCRNodeWrapper node = jcrSessionWrapper.getNode(path);
                node.setProperty(property, date);
                jcrSessionWrapper.save();
                logger.info("Site {} indexation has {} at {}", path, property.equals(INDEXATION_START) ? "started" : "ended", date.toInstant());
                return null;
            }
        });
    }

    /**
     * Decides whether indexing of node is skipped because of the skip mixin on it or an ancestor.
     * With the mixin and no skip string the answer is always skip. With a skip string other than
     * "current-subtree" and an original node, the original is skipped only when isNodeIndexable
     * rejects it.
     */
    public boolean skipIndexationForNode(JCRNodeWrapper node, JCRNodeWrapper originalNode) throws RepositoryException, ESNotConfiguredException {
        if (node == null) return true;
        boolean skipIndexation = node.isNodeType("jmix:skipESIndexation");
        if (skipIndexation && node.hasProperty("skipIndexationString")) {
            String skipIndexationType = node.getProperty("skipIndexationString").getString();
            // this property might be present on the initially updated node on the parent so that we won't skip it but we will skip the sub nodes
            boolean skipTree = skipIndexationType.equals("current-subtree");
            if (!skipTree && originalNode != null) {
                return !isNodeIndexable(originalNode, node);
            }
            return true;
        } else if (skipIndexation) {
            return true;
        } else {
            // Without the mixin on node, the nearest ancestor carrying it decides, with node
            // passed as the original; no such ancestor means index.
            JCRNodeWrapper parentOfType = JCRContentUtils.getParentOfType(node, "jmix:skipESIndexation");
            if (parentOfType == null) return false;
            return skipIndexationForNode(parentOfType, node);
        }
    }

    /**
     * Returns true when, for some configured main resource type, node has that type, or its
     * nearest ancestor of that type is absent or is not the skipped node. False only when every
     * type's nearest ancestor is the skipped node; an empty type list also gives false.
     */
    private boolean isNodeIndexable(JCRNodeWrapper node, JCRNodeWrapper skippedNode) throws RepositoryException, ESNotConfiguredException {
        for (String type : esConfig.getContentIndexedMainResources()) {
            if (node.isNodeType(type)) return true;
            JCRNodeWrapper parentOfType = JCRContentUtils.getParentOfType(node, type);
            if (parentOfType == null || !parentOfType.getPath().equals(skippedNode.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the registry payload: a name of the form "service: target", the service, and the
     * current time as start.
     */
    private Map<String, Object> constructTaskDetailsEvent(String taskTarget, String taskService) {
        Map<String, Object> taskDetailsMap = new HashMap<>();
        taskDetailsMap.put("name", taskService + ": " + taskTarget);
        taskDetailsMap.put("service", taskService);
        taskDetailsMap.put("started", new GregorianCalendar());
        return taskDetailsMap;
    }

    /**
     * Reuses the current system session for the workspace and locale, and sets the given user as
     * current only when none is set, leaving an existing user in place.
     */
    public JCRSessionWrapper getSystemSession(SelvenoUser user, String workspace, Locale locale) throws RepositoryException {
        JCRSessionWrapper systemSession = JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession(workspace, locale, null);
        if (JCRSessionFactory.getInstance().getCurrentUser() == null) {
            JCRSessionFactory.getInstance().setCurrentUser(user);
        }
        return systemSession;
    }

    /**
     * Does nothing unless error recording is enabled; a scheduler failure is logged and not
     * rethrown.
     */
    public void recordErrorInJCR(List<ErrorExtractor> errorExtractors) {
        if (esConfig.isRecordErrorsInJCR()) {
            try {
                errorHandler.recordErrorsInJob(errorExtractors);
            } catch (SchedulerException e) {
                logger.error("Failed to record error in JCR due to scheduler exception", e);
            }
        }
    }
}
