/*
 * Turns each batch of JCR node and property events into one index operation batch and passes it to
 * the service for asynchronous indexation. onEvent first drops the two events collected before
 * each node move, then routes every event by path: content under /sites/ goes to processEvent, and
 * everything else goes to processEventualRoleEvent, which acts only on /roles/. Property events
 * are mapped to their parent node. Changes to a site's language or installed-module properties
 * trigger site-wide work instead of a node index. In development mode the listener keeps timing
 * stats across calls in its own fields.
 */
package org.selveno.modules.elasticsearch.indexer.listener;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexOperations.ESIndexOperation;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexOperations.ESIndexOperationExternal;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexOperations.ESOperationType;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.external.ExternalData;
import org.selveno.services.content.ApiEventListener;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.selveno.services.content.JCREventIterator;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESIndexerJCRListener extends DefaultEventListener implements ExternalEventListener, ApiEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ESIndexerJCRListener.class);
    /**
     * Mask of the three property event bits, used to tell property events apart from node events.
     */
    private static final int PROPERTY_EVENTS = Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;

    private ESService service;

    private SettingsBean settingsBean;
    private long lastEventSeenTime;
    private long minTimeBetweenEvents;
    private long totalTime;
    private int timeCalled;

    private static final String INSTALLED_MODULES = "j:installedModules";

    /**
     * Matches a property directly under a site node, for example /sites/demo/j:languages gives
     * group(1) j:languages, and find() lets the match sit anywhere in the path.
     */
    private static final Pattern SITE_MATCHER = Pattern.compile("\\/sites\\/[^/]+/(j:languages|j:inactiveLiveLanguages|" + INSTALLED_MODULES + ")");

    public ESIndexerJCRListener(String workspace, boolean availableDuringPublish, ESService esService) {
        setWorkspace(workspace);
        setAvailableDuringPublish(availableDuringPublish);
        service = esService;

        settingsBean = SettingsBean.getInstance();
    }

    @Override
    public int getEventTypes() {
        return Event.NODE_ADDED | Event.NODE_MOVED | Event.NODE_REMOVED | Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;
    }

    @Override
    public void onEvent(EventIterator events) {
        try {
            ESIndexOperations esIndexOperations = new ESIndexOperations(workspace);
            // An iterator that reports operation type 13 turns off reference following for the
            // whole batch.
            if (events instanceof JCREventIterator && 13 == ((JCREventIterator) events).getOperationType()) {
                esIndexOperations.setFollowReferences(false);
            }

            for (Event event : filterEvents(events)) {
                String path = event.getPath();
                String srcPath = (String) event.getInfo().get("srcAbsPath");

                int type = event.getType();
                String nodePath;
                // True only when the event type has no bits outside PROPERTY_EVENTS. The last path
                // segment, the property name, is then cut off, so /sites/demo/home/jcr:title gives
                // /sites/demo/home.
                if ((type | PROPERTY_EVENTS) == PROPERTY_EVENTS) {
                    int endIndex = path.lastIndexOf('/');
                    nodePath = path.substring(0, endIndex);
                } else {
                    nodePath = path;
                }

                // StringUtils.startsWith returns false for a null srcPath, so an event whose path
                // and source both lie outside /sites/ goes to role handling, which gets the full
                // path with the property name included.
                if (!path.startsWith("/sites/") && !StringUtils.startsWith(srcPath, "/sites/")) {
                    processEventualRoleEvent(event, path, esIndexOperations);
                } else {
                    processEvent(event, nodePath, esIndexOperations);
                }
            }

            // Nothing is sent for an empty batch, for example when every event lay outside both
            // /sites/ and /roles/.
            if (!esIndexOperations.getOperations().isEmpty()) {
                logger.debug("Triggering {} index operation(s)", esIndexOperations.getOperations().size());
                service.produceAsynchronIndexation(esIndexOperations);
            }

            if (settingsBean.isDevelopmentMode()) {
                doStats();
            }

        } catch (RepositoryException | ESNotConnectedException | ESNotConfiguredException e) {
            // Any of these failures drops the whole batch, because operations gathered so far are
            // sent only after the loop finishes.
            logger.error("Error processing events in the elasticsearch listener", e);
        }
    }

    private List<Event> filterEvents(EventIterator events) {
        LinkedList<Event> eventsList = new LinkedList<>();
        while (events.hasNext()) {
            Event event = events.nextEvent();
            // The two dropped events would otherwise be routed on their own and add operations
            // alongside the one the move yields.
            if (event.getType() == Event.NODE_MOVED) {
                // drop the two events preceding a move, keeping only the move itself
                eventsList.removeLast();
                eventsList.removeLast();
            }
            eventsList.add(event);
        }
        return eventsList;
    }

    private void processEvent(Event event, String nodePath, ESIndexOperations esIndexOperations) throws RepositoryException, ESNotConfiguredException, ESNotConnectedException {
        switch (event.getType()) {
            case Event.NODE_ADDED:
                addIndexOperation(event, nodePath, esIndexOperations);
                break;
            case Event.NODE_REMOVED:
                esIndexOperations.addOperation(new ESIndexOperation(ESOperationType.NODE_REMOVE, nodePath));
                break;
            case Event.PROPERTY_ADDED:
            case Event.PROPERTY_CHANGED:
            case Event.PROPERTY_REMOVED:
                // Uses the full event path, not nodePath, so the property name is still present to
                // match.
                Matcher siteMacher = SITE_MATCHER.matcher(event.getPath());
                if (siteMacher.find()) {
                    switch (siteMacher.group(1)) {
                        case "j:languages":
                        case "j:inactiveLiveLanguages":
                            ESIndexOperation siteLangIndexOperation = new ESIndexOperation(ESOperationType.LANGUAGE_INDEX);
                            // contains relies on value equality, so at most one LANGUAGE_INDEX
                            // enters each batch, and one SITE_INDEX for each site path, however
                            // many language properties change.
                            if (!esIndexOperations.getOperations().contains(siteLangIndexOperation)) {
                                esIndexOperations.addOperation(siteLangIndexOperation);
                            }
                            ESIndexOperation siteIndexOperation = new ESIndexOperation(ESOperationType.SITE_INDEX, nodePath);
                            if (!esIndexOperations.getOperations().contains(siteIndexOperation)) {
                                esIndexOperations.addOperation(siteIndexOperation);
                            }
                            return;
                        default:
                            // Only j:installedModules reaches this branch, so the service is
                            // notified directly and no operation is added.
                            service.siteModulesChanged();
                            return;
                    }
                }
                // Any other property change reindexes its parent node.
                addIndexOperation(event, nodePath, esIndexOperations);
                break;
            case Event.NODE_MOVED:
                String sourcePath = (String) event.getInfo().get("srcAbsPath");

                // A move without a source path yields no operation.
                if (sourcePath == null) {
                    return;
                }
                // A move into the trash becomes a NODE_REMOVE keyed by the source path rather than
                // by the trash path.
                if (event.getPath().startsWith("/trash-")) {
                    // node moved to the trash
                    esIndexOperations.addOperation(new ESIndexOperation(ESOperationType.NODE_REMOVE, sourcePath));
                } else {
                    esIndexOperations.addOperation(new ESIndexOperation(ESOperationType.NODE_MOVE, nodePath, sourcePath));
                }
                break;
        }
    }

    private void addIndexOperation(Event event, String nodePath, ESIndexOperations esIndexOperations) throws RepositoryException {
        Map infos = event.getInfo();
        // External data turns reference following off for the whole batch, not just for this
        // operation, and it stays off for later events.
        if (infos != null && infos.containsKey("externalData")) {
            // external content: index only this node, without following references
            esIndexOperations.setFollowReferences(false);
            esIndexOperations.addOperation(new ESIndexOperationExternal(ESOperationType.NODE_INDEX, nodePath, (ExternalData) infos.get("externalData")));
        } else {
            esIndexOperations.addOperation(new ESIndexOperation(ESOperationType.NODE_INDEX, nodePath));
        }
    }

    private void processEventualRoleEvent(Event event, String path, ESIndexOperations esIndexOperations) {
        // Only /roles/ events produce operations, and anything else outside /sites/ is ignored.
        if (!path.startsWith("/roles/")) {
            return;
        }
        // Both operations use the raw event path, so ROLE_INDEX carries the property path, for
        // example /roles/editor/j:permissionNames. NODE_ADDED and PROPERTY_REMOVED add nothing.
        switch (event.getType()) {
            case Event.NODE_REMOVED:
                esIndexOperations.addOperation(new ESIndexOperation(ESOperationType.ROLE_REMOVE, path));
                break;
            case Event.PROPERTY_ADDED:
            case Event.PROPERTY_CHANGED:
                if (path.contains("j:permissionNames")) {
                    esIndexOperations.addOperation(new ESIndexOperation(ESOperationType.ROLE_INDEX, path));
                }
                break;
        }
    }

    private void doStats() {
        long now = System.currentTimeMillis();
        // A first call, with no earlier time recorded, counts as a zero interval.
        long timeBetweenEvents = lastEventSeenTime == 0 ? 0 : (now - lastEventSeenTime);
        lastEventSeenTime = now;
        // Zero means unset, so the zero from the first call is replaced on the second. With calls
        // 0, 100 and 300 ms apart, the intervals are 0, 100 and 200, and the minimum goes 0, 100,
        // 100.
        minTimeBetweenEvents = (minTimeBetweenEvents == 0 || timeBetweenEvents < minTimeBetweenEvents) ? timeBetweenEvents : minTimeBetweenEvents;
        totalTime += timeBetweenEvents;

        if (logger.isDebugEnabled()) {
            // timeCalled advances only when debug logging is on, and the average includes the
            // first zero interval, so for the trace above it reads 0, 50, 100.
            logger.debug("Time since last events: {} / min: {} / average: {}", timeBetweenEvents, minTimeBetweenEvents, totalTime / ++timeCalled);
        }

    }

    @Override
    public String toString() {
        return ESIndexerJCRListener.class.getName() + "[workspace: " + getWorkspace() + "]";
    }
}
