/*
 * Turns each batch of repository events into one set of index operations and hands that set to
 * ESService. Each event type maps to an action object that reads the affected node through one
 * system session for the listener's workspace and records adds, reindexes, moves or deletions in a
 * shared NodeOperations. Nodes and properties are filtered through the service's ESSettings. A
 * failure on one event is logged, the rest of the batch still runs, and perform is called once at
 * the end. In dev mode the time between batches is also logged.
 */
package org.selveno.modules.elasticsearch.indexer;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.selveno.modules.elasticsearch.ESService;
import org.selveno.modules.elasticsearch.ESSettings;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This listener is responsible for dispatching events occurring in the repository and transferring them to the
 * {@link ESService}.
 */
public class ESIndexerJCRListener extends DefaultEventListener {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexerJCRListener.class);

    /**
     * Keyed by JCR event type. PROPERTY_ADDED and PROPERTY_CHANGED share the same handling, while
     * removals use a subclass that does not read the property.
     */
    private final Map<Integer, EventAction> eventTypeToActions = new HashMap<>(7);

    private ESService service;

    /**
     * Timing state used only by doStats; a lastEventSeenTime of 0 means no batch has been seen
     * yet.
     */
    private long lastEventSeenTime;
    private long minTimeBetweenEvents;
    private long totalTime;
    private int timeCalled;

    public ESIndexerJCRListener() {
        eventTypeToActions.put(Event.NODE_ADDED, new NodeAddedAction());
        eventTypeToActions.put(Event.NODE_REMOVED, new NodeRemovedAction());
        eventTypeToActions.put(Event.NODE_MOVED, new NodeMovedAction());
        eventTypeToActions.put(Event.PROPERTY_ADDED, new PropertyAction());
        eventTypeToActions.put(Event.PROPERTY_CHANGED, new PropertyAction());
        eventTypeToActions.put(Event.PROPERTY_REMOVED, new PropertyRemovedAction());
    }

    @Override
    public int getEventTypes() {
        return Event.PROPERTY_ADDED | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED |
                Event.NODE_ADDED | Event.NODE_REMOVED | Event.NODE_MOVED;
    }

    @Override
    public void onEvent(EventIterator events) {
        try {
            // create operations to execute
            final NodeOperations nodeOperations = new NodeOperations(events.getSize());
            // Every action in the batch looks up nodes through this one system session for the
            // listener's workspace.
            JCRSessionWrapper session = JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession(workspace, null , null);
            while (events.hasNext()) {
                Event event = events.nextEvent();

                try {
                    // A failure here is logged without its exception and does not stop the
                    // remaining events.
                    eventTypeToActions.get(event.getType()).doInJCR(event, session, nodeOperations);
                } catch (RepositoryException e) {
                    logger.error("Error processing event type: {} for event path: {}", event.getType(), event.getPath());
                }
            }

            // Runs once per batch, after every event has been added to nodeOperations, even if
            // some events failed.
            service.perform(nodeOperations);
            if (Utils.isDevMode()) {
                doStats();
            }
        } catch (RepositoryException e) {
            logger.error("Error processing events in the elasticsearch listener", e);
        }
    }

    /**
     * The first call reports 0, and a minimum of 0 counts as unset. For batches at 1000, 1500 and
     * 1700 ms the logged values are (0, min 0, avg 0), then (500, min 500, avg 250), then (200,
     * min 200, avg 233). Incrementing timeCalled before the division prevents division by zero.
     */
    private void doStats() {
        long now = System.currentTimeMillis();
        long timeBetweenEvents = lastEventSeenTime == 0 ? 0 : now - lastEventSeenTime;
        lastEventSeenTime = now;
        minTimeBetweenEvents =
                minTimeBetweenEvents == 0 ? timeBetweenEvents :
                        timeBetweenEvents < minTimeBetweenEvents ? timeBetweenEvents : minTimeBetweenEvents;
        totalTime += timeBetweenEvents;
        logger.debug("Time since last events: {} / min: {} / average: {}",
                new Long[]{timeBetweenEvents, minTimeBetweenEvents, totalTime / ++timeCalled});
    }

    /**
     * Each action records its effect in the shared operations object instead of touching the index
     * directly.
     */
    private abstract class EventAction {
        protected abstract void doInJCR(Event event, JCRSessionWrapper session, NodeOperations currentOperations) throws RepositoryException;
    }

    private class NodeAddedAction extends EventAction {

        @Override
        protected void doInJCR(Event event, JCRSessionWrapper session, NodeOperations currentOperations) throws RepositoryException {
            String id = event.getIdentifier();
            JCRNodeWrapper node = session.getNodeByIdentifier(id);
            JCRNodeWrapper realNode = Utils.getRealNode(node);
            if (!(getService().getSettings().acceptNode(realNode))) {
                return;
            }
            // The resolved node is queued, but the language comes from the node named by the
            // event, so an event on a translation still carries its language.
            currentOperations.addNodeToAddOrReIndex(realNode, Utils.getNodeLanguageIfExists(node));
        }
    }

    private class NodeRemovedAction extends EventAction {

        @Override
        protected void doInJCR(Event event, JCRSessionWrapper session, NodeOperations currentOperations) throws RepositoryException {
            // Only the path is used, because a removed node can no longer be fetched by its
            // identifier.
            currentOperations.addNodeToDelete(event.getPath());
        }
    }

    private class NodeMovedAction extends EventAction {

        @Override
        protected void doInJCR(Event event, JCRSessionWrapper session, NodeOperations currentOperations) throws RepositoryException {
            String id = event.getIdentifier();
            JCRNodeWrapper node = session.getNodeByIdentifier(id);
            // srcAbsPath is the JCR event info key for the old path of the move; it is used to
            // cancel any deletion already queued for that path in this batch.
            Object srcAbsPath = event.getInfo().get("srcAbsPath");
            if (srcAbsPath != null) {
                currentOperations.addNodeToMove(node, srcAbsPath.toString());
                // the move is handled as such, so the source path must not also be removed separately
                currentOperations.getNodePathsToRemove().remove(srcAbsPath.toString());
            } else {
                // there is no source node
                currentOperations.getNodePathsToRemove().remove(event.getPath());
            }
            // Taking the node out of the pending adds leaves the move as its only operation in
            // this batch.
            currentOperations.getNodesToAddOrReIndex().remove(node);
        }
    }


    private class PropertyAction extends EventAction {

        @Override
        protected void doInJCR(Event event, JCRSessionWrapper session, NodeOperations currentOperations) throws RepositoryException {
            String propertyPath = event.getPath();
            // For property events, JCR reports the identifier of the property's parent node.
            JCRNodeWrapper node = session.getNodeByUUID(event.getIdentifier());
            if (acceptProperty(propertyPath, node, session)) {
                String lang = Utils.getNodeLanguageIfExists(node);
                final JCRNodeWrapper parentNode = Utils.getRealNode(node, lang != null);
                currentOperations.addNodeToAddOrReIndex(parentNode, lang);
            }

            try {
                // This check is separate from the filter above: a j:languages change on a site
                // node other than the system site queues the whole site, with no language, for
                // reindexing.
                if ("j:languages".equals(session.getProperty(propertyPath).getName()) && node.isNodeType("jnt:virtualsite")) {
                    final JCRSiteNode siteNode = node.getResolveSite();
                    if (!siteNode.getSiteKey().equals(ESSettings.SYSTEM_SITE_KEY)) {
                        logger.info("Languages change for site {}, re index the contents for this site", siteNode.getSiteKey());
                        currentOperations.addNodeToAddOrReIndex(siteNode, null);
                    }
                }
            } catch (PathNotFoundException e) {
                // getProperty throws here when the property no longer exists, as after a removal;
                // the event is then logged at debug level and handling ends.
                logger.debug("Error processing property event in the elasticsearch listener for property path: {}", propertyPath);
            }
        }

        /**
         * Reading a property that no longer exists throws, which sends the exception up to onEvent
         * and skips this event.
         */
        protected boolean acceptProperty(String propertyPath, JCRNodeWrapper node, JCRSessionWrapper session) throws RepositoryException {
            Property property = session.getProperty(propertyPath);
            return getService().getSettings().acceptProperty(property) &&
                    getService().getSettings().acceptNode(node);
        }
    }

    private class PropertyRemovedAction extends PropertyAction {

        @Override
        protected boolean acceptProperty(String propertyPath, JCRNodeWrapper node, JCRSessionWrapper session) throws RepositoryException {
            return getService().getSettings().acceptNode(node);
        }
    }

    /**
     * Must be set before the first event batch arrives, because onEvent and every action use the
     * service.
     */
    public void setEsService(ESService esService) {
        this.service = esService;
    }

    private ESService getService() {
        return this.service;
    }

}
