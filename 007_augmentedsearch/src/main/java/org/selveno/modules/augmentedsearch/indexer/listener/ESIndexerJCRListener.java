/*
 * Turns batches of JCR observation events into Elasticsearch index operations and passes them to
 * ESService for asynchronous execution. onEvent first collapses each move with the two events
 * before it (filterEvents), then sends each remaining event down one of three paths: category
 * handling (handleCategoryNode), site content (processEvent), or roles (processEventualRoleEvent).
 * Operations go into one ESIndexOperations batch for the observed workspace and a second one for
 * the default workspace, and each batch is submitted only if it is non-empty. In development mode,
 * the fields lastEventSeenTime, minTimeBetweenEvents, totalTime and timeCalled keep timing
 * statistics that persist across calls.
 */
package org.selveno.modules.augmentedsearch.indexer.listener;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.core.observation.EventState;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.modules.external.ExternalData;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.ApiEventListener;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.selveno.services.content.JCREventIterator;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRObservationManager;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.settings.SettingsBean;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR observation listener turning events into Elasticsearch index operations.
 */
public class ESIndexerJCRListener extends DefaultEventListener implements ExternalEventListener, ApiEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ESIndexerJCRListener.class);

    /**
     * Bit mask of the three property event types; onEvent uses it to test whether an event type is
     * a property event.
     */
    private static final int PROPERTY_EVENTS = Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;


    /**
     * Key in an event's info map whose value, when present, is attached to the index operation as
     * ExternalData.
     */
    public static final String EXTERNAL_DATA = "externalData";

    private ESConfig esConfig;

    private ESService service;

    private SettingsBean settingsBean;

    // variables used for debugging
    private long lastEventSeenTime;
    /**
     * Timing state that doStats updates; it persists across onEvent calls and is never reset.
     */
    private long minTimeBetweenEvents;
    private long totalTime;
    private int timeCalled;

    private static final String INSTALLED_MODULES = "j:installedModules";
    /**
     * Matches only the listed properties that sit directly on a site node, such as
     * /sites/acme/j:languages, and captures the property name in group 1.
     */
    private static final Pattern SITE_PROPERTIES_MATCHER = Pattern.compile("\\/sites\\/[^/]+/(j:languages|j:inactiveLiveLanguages|j:installedModules|jcr:mixinTypes)");
    /**
     * Matches a site root path such as /sites/acme, but not /sites/acme/home.
     */
    private static final Pattern SITE_MATCHER = Pattern.compile("^\\/sites\\/[^/]+$");

    /**
     * Constructor of the listener.
     *
     * @param workspace          the workspace this listener observes
     * @param availableOnPublish whether this listener is available during publication
     * @param esService          the service receiving the index operations
     * @param esConfig           the module configuration
     */
    public ESIndexerJCRListener(String workspace, boolean availableOnPublish, ESService esService, ESConfig esConfig) {
        this.esConfig = esConfig;
        this.workspace = workspace;
        this.availableDuringPublish = availableOnPublish;
        this.service = esService;
        // The settings singleton is read once here; doStats only runs when development mode is on.
        this.settingsBean = SettingsBean.getInstance();
    }

    @Override
    public int getEventTypes() {
        return Event.NODE_ADDED | Event.NODE_REMOVED |
                Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED |
                Event.NODE_MOVED;
    }

    @Override
    public void onEvent(final EventIterator events) {
        try {
            // Only live events are indexed unless the configuration asks for all workspaces;
            // otherwise the batch is ignored.
            if (esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.ALL || workspace.equals("live")) {

                final ESIndexOperations esIndexOperations = new ESIndexOperations(workspace);
                // Removals that must also reach the default workspace index are collected here and
                // submitted as a separate batch.
                final ESIndexOperations esIndexOperationsDefaultWS = new ESIndexOperations("default");


                // disable reference following for this operation type
                if (events instanceof JCREventIterator) {
                    // For batches whose operation type is 13, reference following is turned off
                    // for this whole batch before any operation is added.
                    if (((JCREventIterator) events).getOperationType() == 13) {
                        esIndexOperations.setFollowReferences(false);
                    }
                }

                for (Event event : filterEvents(events)) {

                    // Events on paths the service rejects are dropped before any other handling.
                    if (!service.acceptablePathToIndex(event.getPath(), null)) {
                        continue;
                    }

                    String path = event.getPath();
                    // The JCR info map carries srcAbsPath for move events; for other events this
                    // is normally null.
                    String srcPath = (String) event.getInfo().get("srcAbsPath");
                    int type = event.getType();
                    // True when the type has no bits outside the property mask; for example
                    // PROPERTY_CHANGED gives true and NODE_ADDED gives false.
                    boolean isPropertyEvent = (type | PROPERTY_EVENTS) == PROPERTY_EVENTS;

                    final String nodePath;
                    if (isPropertyEvent) {
                        // A property path is cut back to its owning node, so
                        // /sites/acme/home/jcr:title becomes /sites/acme/home.
                        final int endIndex = path.lastIndexOf('/');
                        nodePath = path.substring(0, endIndex);
                    } else {
                        nodePath = path;
                    }

                    // deal with category events specially
                    if (handleCategoryNode(path, nodePath, srcPath, isPropertyEvent, event, esIndexOperations)) {
                        continue;
                    }

                    // non-category events processing

                    if (path.startsWith("/sites/") || StringUtils.startsWith(srcPath, "/sites/")) {

                        // a move out of the trash in live also removes the source path from the default workspace index
                        if (event.getType() == Event.NODE_MOVED && event.getPath().startsWith("/trash-") && workspace.equals("live")) {
                            processEvent(new CustomEvent(Event.NODE_REMOVED, srcPath), srcPath, esIndexOperationsDefaultWS);
                        }

                        // For a move, nodePath is the destination path and the source comes from
                        // the info map inside processEvent.
                        processEvent(event, nodePath, esIndexOperations);
                    } else {
                        // Events outside /sites/ produce an operation only when they fall under
                        // /roles/.
                        processEventualRoleEvent(event, path, esIndexOperations);
                    }

                }

                if (!esIndexOperations.getOperations().isEmpty()) {
                    logger.debug("Triggering {} index operation(s)", esIndexOperations.getOperations().size());
                    // Each batch is submitted once, after the whole event list has been processed.
                    service.produceAsynchronousOperations(esIndexOperations);
                }

                if (!esIndexOperationsDefaultWS.getOperations().isEmpty()) {
                    logger.debug("Triggering {} index operation(s) for default workspace", esIndexOperationsDefaultWS.getOperations().size());
                    service.produceAsynchronousOperations(esIndexOperationsDefaultWS);
                }

                if (settingsBean.isDevelopmentMode()) {
                    doStats();
                }
            }
        } catch (RepositoryException | ESNotConnectedException | ESNotConfiguredException | SchedulerException e) {
            // A failure aborts the rest of this batch and nothing is submitted, but the exception
            // is logged rather than rethrown to the observation manager.
            logger.error("Error processing events in the elasticsearch listener", e);
        }
    }

    /**
     * Returns the events in arrival order, except that each NODE_MOVED removes the last two
     * collected entries before it is added, so a move stands alone in place of the events that
     * came with it.
     */
    private List<Event> filterEvents(final EventIterator events) {
        LinkedList<Event> eventsList = new LinkedList<>();
        Event event;
        while (events.hasNext()) {
            event = events.nextEvent();

            if (event.getType() == Event.NODE_MOVED) {
                // a move replaces the two events collected just before it
                eventsList.removeLast();
                eventsList.removeLast();
            }
            eventsList.add(event);
        }

        return eventsList;
    }

    private void processEvent(final Event event, final String nodePath, final ESIndexOperations esIndexOperations) throws RepositoryException, ESNotConfiguredException, ESNotConnectedException, SchedulerException {
        switch (event.getType()) {
            case Event.NODE_ADDED:
                addIndexOperation(event, nodePath, esIndexOperations);
                break;

            case Event.NODE_REMOVED:
                // Removal is keyed by the node path; if the path is a site root, the whole site is
                // also dropped from the service.
                esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_REMOVE, nodePath));

                if (SITE_MATCHER.matcher(nodePath).matches()){
                    service.removeSite(nodePath);
                }

                break;

            case Event.PROPERTY_ADDED:
            case Event.PROPERTY_CHANGED:
            case Event.PROPERTY_REMOVED: {
                // find is used rather than matches, so the pattern only needs to appear within the
                // property path.
                final Matcher siteMacher = SITE_PROPERTIES_MATCHER.matcher(event.getPath());
                if (siteMacher.find()) {
                    switch (siteMacher.group(1)) {
                        case "j:languages":
                        case "j:inactiveLiveLanguages":
                            ESIndexOperations.ESIndexOperation siteLangIndexOperation = new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.LANGUAGE_INDEX);
                            // The contains checks keep these operations from being added twice
                            // when one batch changes both language properties or touches several
                            // sites' languages.
                            if (!esIndexOperations.getOperations().contains(siteLangIndexOperation)) {
                                esIndexOperations.addOperation(siteLangIndexOperation);
                            }
                            ESIndexOperations.ESIndexOperation siteIndexOperation = new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, nodePath);
                            // A language change reindexes the site without following references,
                            // and this flag applies to the whole batch.
                            esIndexOperations.setFollowReferences(false);
                            if (!esIndexOperations.getOperations().contains(siteIndexOperation)) {
                                esIndexOperations.addOperation(siteIndexOperation);
                            }
                            // A match on j:installedModules has no case here and adds no
                            // operation.
                            break;

                        case "jcr:mixinTypes":
                            // The site name is the last path segment, for example acme from
                            // /sites/acme; the site is removed only if the service no longer lists
                            // it as indexed.
                            if (!service.getIndexedSites().containsKey(StringUtils.substringAfterLast(nodePath, "/"))) {
                                service.removeSite(nodePath);
                            }
                            break;
                    }

                } else {
                    // Changes to skipIndexationString queue a conditional index operation instead
                    // of a plain one.
                    if (event.getPath().endsWith("/skipIndexationString")) {
                        addConditionalIndexOperation(event, nodePath, esIndexOperations);
                    } else
                        // locks shouldn't be indexed
                        if (!event.getPath().endsWith("/j:lockTypes") && !event.getPath().endsWith("/j:locktoken")) {
                            // Any other property change reindexes the owning node.
                            addIndexOperation(event, nodePath, esIndexOperations);
                        }
                }
                break;
            }

            case Event.NODE_MOVED:
                // source path
                String sourcePath = (String) event.getInfo().get("srcAbsPath");

                // A move without a source path adds nothing.
                if (sourcePath == null) {
                    break;
                }

                // moved into the trash
                if (event.getPath().startsWith("/trash-")) {
                    // remove the source path from the index
                    esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_REMOVE, sourcePath));
                } else {
                    // Carries both the new and the old path so the service can relocate the
                    // indexed document.
                    esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_MOVE, nodePath, sourcePath));
                }
                break;
        }

    }

    /**
     * Same as addIndexOperation but with CONDITIONAL_NODE_INDEX; attached ExternalData also turns
     * off reference following for the batch.
     */
    private void addConditionalIndexOperation(Event event, String nodePath, ESIndexOperations esIndexOperations) throws RepositoryException {
        Map infos = event.getInfo();
        if (infos != null && infos.containsKey(EXTERNAL_DATA)) {
            esIndexOperations.setFollowReferences(false);
            esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperationExternal(ESIndexOperations.ESOperationType.CONDITIONAL_NODE_INDEX, nodePath, (ExternalData) infos.get(EXTERNAL_DATA)));
        } else {
            esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.CONDITIONAL_NODE_INDEX, nodePath));
        }
    }

    /**
     * Queues NODE_INDEX for the node; if the event carries ExternalData, that data is attached and
     * reference following is switched off for the whole batch.
     */
    private void addIndexOperation(Event event, String nodePath, ESIndexOperations esIndexOperations) throws RepositoryException {
        // check if there is a ExternalData info attached and add it to operation
        Map infos = event.getInfo();
        if (infos != null && infos.containsKey(EXTERNAL_DATA)) {
            esIndexOperations.setFollowReferences(false);
            esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperationExternal(ESIndexOperations.ESOperationType.NODE_INDEX, nodePath, (ExternalData) infos.get(EXTERNAL_DATA)));
        } else {
            esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_INDEX, nodePath));
        }
    }

    /**
     * Adds a category reindex operation for the given category event.
     *
     * @param event     the detected event.
     * @param uuid      the identifier of the category node.
     * @param path      the path of the category node.
     * @param indexOperationSet the set of ES index operations.
     */
    private void processCategoryEvent(final Event event, final String uuid, final String path, final ESIndexOperations indexOperationSet) {
        logger.info("Processing event ({}) on category node: {} ({})", EventState.valueOf(event.getType()), path, uuid);

        //here handle the search index update
        switch (event.getType()) {
            // Only these four types queue a CATEGORY_REINDEX carrying the uuid; NODE_ADDED and
            // PROPERTY_REMOVED add nothing, yet the caller still treats the event as handled.
            case Event.NODE_REMOVED:
            case Event.PROPERTY_ADDED:
            case Event.PROPERTY_CHANGED:
            case Event.NODE_MOVED: {
                final ESIndexOperations.ESIndexOperation esIndexOperation = new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.CATEGORY_REINDEX, path);
                esIndexOperation.setUuid(uuid);
                indexOperationSet.addOperation(esIndexOperation);
                break;
            }
        }
    }

    /**
     * Role events queue ROLE_REMOVE on node removal or ROLE_INDEX when a j:permissionNames
     * property is added or changed; the full property path is passed, not the node path.
     * PROPERTY_REMOVED and NODE_ADDED produce nothing.
     */
    private void processEventualRoleEvent(Event event, String path, final ESIndexOperations esIndexOperations) {
        if (!path.startsWith("/roles/")) {
            return;
        }
        switch (event.getType()) {
            case Event.NODE_REMOVED:
                esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.ROLE_REMOVE, path));
                break;
            case Event.PROPERTY_ADDED:
            case Event.PROPERTY_CHANGED:
                if (path.contains("j:permissionNames")) {
                    esIndexOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.ROLE_INDEX, path));
                }
                break;
        }
    }

    /**
     * Returns true when the event was consumed as a category event, so onEvent skips normal
     * processing; returns false otherwise, or on a repository error, in which case the event falls
     * through to the site path.
     */
    private boolean handleCategoryNode(final String path, final String nodePath, final String srcPath,
                                       final boolean isPropertyEvent, final Event eventType,
                                       final ESIndexOperations esIndexOperations) {
        try {
            // StringUtils.startsWith returns false for a null srcPath, so this branch only fires
            // for moves within the categories tree.
            if (path.startsWith("/sites/systemsite/categories") && StringUtils.startsWith(srcPath, "/sites/systemsite/categories")) {
                //The node is either a category or an element of a category
                processCategoryEvent(eventType, eventType.getIdentifier(), nodePath, esIndexOperations);
                return true;
            } else if (Event.NODE_REMOVED == eventType.getType() && nodePath.startsWith("/sites/systemsite/categories") &&
                       ((JCRObservationManager.EventWrapper) eventType).getNodeTypes().contains("jnt:category")) {
                // This programmatic test is necessary, as the removed category node is obviously no longer
                // available when it comes to detect its uuid via a session.getNode(path) from JCRTemplate
                processCategoryEvent(eventType, eventType.getIdentifier(), nodePath, esIndexOperations);
                return true;

            } else if (isPropertyEvent && nodePath.startsWith("/sites/systemsite/categories") &&
                       Utils.CATEGORY_PROPERTY_CHANGE_REGEXP.matcher(path).find()) {
                // A category property is being modified
                final JCRUserNode jcrUserNode = ServicesRegistry.getInstance()
                        .getSelvenoUserManagerService().lookupUser(eventType.getUserID());

                // If the event's user cannot be found, the session runs with a null user.
                SelvenoUser selvenoUser = null;
                if (jcrUserNode != null) {
                    selvenoUser = jcrUserNode.getSelvenoUser();
                }

                // Reads the default workspace and reindexes the parent of the node that owns the
                // changed property, using the parent's identifier and path.
                JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(selvenoUser, "default", null, session -> {
                    final JCRNodeWrapper categoryNode = session.getNode(nodePath).getParent();
                    processCategoryEvent(eventType, categoryNode.getIdentifier(), categoryNode.getPath(), esIndexOperations);
                    return null;
                });

                // The change was handled as a category change and needs no further processing
                return true;
            } else {
                return false;
            }
        } catch (RepositoryException ex) {
            logger.error("Failed to retrieve category node due to {}", ex.getMessage(), ex);
            // Returning false lets the event continue as an ordinary site event.
            return false;
        }

    }

    /**
     * Updates the timing statistics once per onEvent batch. For calls at 1000, 1300 and 1500 ms,
     * the gaps are 0, 300 and 200, min becomes 0, then 300, then 200, and the average is 0, 150,
     * then 500/3=166 by integer division.
     */
    private void doStats() {
        final long now = System.currentTimeMillis();
        // The first call records a gap of 0 because no earlier time exists.
        final long timeBetweenEvents = lastEventSeenTime == 0 ? 0 : (now - lastEventSeenTime);
        lastEventSeenTime = now;
        // A minimum of 0 counts as unset, so the next gap replaces it; otherwise the smaller value
        // is kept.
        minTimeBetweenEvents = ((minTimeBetweenEvents != 0) && (timeBetweenEvents >= minTimeBetweenEvents)) ? minTimeBetweenEvents : timeBetweenEvents;
        totalTime += timeBetweenEvents;
        if (logger.isDebugEnabled()) {
            logger.debug("Time since last events: {} / min: {} / average: {}", timeBetweenEvents, minTimeBetweenEvents, totalTime / ++timeCalled);
        }
    }

    @Override
    public String toString() {
        return ESIndexerJCRListener.class.getName() + "[workspace: " + getWorkspace() + "]";
    }
}
