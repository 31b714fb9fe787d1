/*
 * Stand-in of the platform: registers the modules' DefaultEventListeners on Jackrabbit's observation. Events are
 * delivered after the save that made them, on Jackrabbit's observation thread, in the order of the operations (a
 * node's addition before what was set below it, new siblings in their order), with a system session of the
 * listener's workspace (closed afterwards). This stand-in is a single server: no event is external.
 */
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.jackrabbit.commons.iterator.EventIteratorAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JCRObservationManager {

    private static final Logger logger = LoggerFactory.getLogger(JCRObservationManager.class);
    /** The sessions holding each listener's registrations: logging them out ends the registrations. */
    private static final Map<DefaultEventListener, List<JCRSessionWrapper>> REGISTRATIONS =
            new ConcurrentHashMap<>();

    private static volatile boolean allEventListenersDisabled;

    private JCRObservationManager() {
    }

    /** Registers the listener on its workspace, or on both when it names none; a listener of no event types is left out. */
    public static void addEventListener(DefaultEventListener listener) throws RepositoryException {
        if (listener.getEventTypes() == 0) {
            return;
        }
        for (String workspace : listener.getWorkspace() != null ? List.of(listener.getWorkspace())
                : List.of("default", "live")) {
            // The registration lives as long as this session: until removeEventListener, or the repository ends.
            JCRSessionWrapper session = JCRSessionFactory.getInstance().login(null, workspace, null);
            session.getWorkspace().getObservationManager().addEventListener(
                    events -> deliver(listener, workspace, events), listener.getEventTypes(), listener.getPath(),
                    listener.isDeep(), null, listener.getNodeTypes(), false);
            REGISTRATIONS.computeIfAbsent(listener, key -> new ArrayList<>()).add(session);
        }
    }

    /** Ends the listener's registrations: no event reaches it any more. */
    public static void removeEventListener(DefaultEventListener listener) {
        List<JCRSessionWrapper> sessions = REGISTRATIONS.remove(listener);
        if (sessions != null) {
            sessions.forEach(JCRSessionWrapper::logout);
        }
    }

    private static void deliver(DefaultEventListener listener, String workspace, EventIterator events) {
        if (!listener.isEnabled() || allEventListenersDisabled) {
            return;
        }
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().login(null, workspace, null);
            try {
                listener.onEvent(new JCREventIterator(session, new EventIteratorAdapter(inOperationOrder(events,
                        session))));
            } finally {
                session.logout();
            }
        } catch (RepositoryException | RuntimeException e) {
            logger.error("Listener {} failed", listener.getClass().getName(), e);
        }
    }

    /**
     * The events with each node addition before the events below that node, and after the additions of the siblings
     * that stand before it, as the operations were made (Jackrabbit may list the properties of a new node before the
     * node, and new siblings in any order). The addition of a moved or reordered node (a NODE_MOVED of its path
     * follows) stays where the repository lists it, before its move.
     */
    private static List<Event> inOperationOrder(EventIterator events, JCRSessionWrapper session)
            throws RepositoryException {
        List<Event> all = new ArrayList<>();
        Map<String, Event> additions = new HashMap<>();
        while (events.hasNext()) {
            Event event = events.nextEvent();
            all.add(event);
            if (event.getType() == Event.NODE_ADDED) {
                additions.putIfAbsent(event.getPath(), event);
            } else if (event.getType() == Event.NODE_MOVED) {
                additions.remove(event.getPath());
            }
        }
        Set<Event> ordered = new LinkedHashSet<>();
        Map<String, List<String>> children = new HashMap<>();
        for (Event event : all) {
            String path = event.getPath();
            for (int slash = path.indexOf('/', 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
                Event addition = additions.get(path.substring(0, slash));
                if (addition != null) {
                    addAfterSiblings(addition, additions, ordered, children, session);
                }
            }
            if (event.getType() == Event.NODE_ADDED && additions.containsKey(path)) {
                addAfterSiblings(event, additions, ordered, children, session);
            }
            ordered.add(event);
        }
        return new ArrayList<>(ordered);
    }

    /**
     * Adds the node addition after the additions of the siblings before it that the node's parent still has (the
     * paths of the parents' children read once).
     */
    private static void addAfterSiblings(Event addition, Map<String, Event> additions, Set<Event> ordered,
            Map<String, List<String>> children, JCRSessionWrapper session) throws RepositoryException {
        String parent = JCRContentUtils.getParentJCRPath(addition.getPath());
        if (!ordered.contains(addition) && session.nodeExists(parent)) {
            if (!children.containsKey(parent)) {
                List<String> paths = new ArrayList<>();
                for (javax.jcr.NodeIterator nodes = session.getNode(parent).getNodes(); nodes.hasNext(); ) {
                    paths.add(nodes.nextNode().getPath());
                }
                children.put(parent, paths);
            }
            List<String> siblings = children.get(parent);
            for (String sibling : siblings.subList(0, Math.max(siblings.indexOf(addition.getPath()), 0))) {
                if (additions.containsKey(sibling)) {
                    addAfterSiblings(additions.get(sibling), additions, ordered, children, session);
                }
            }
        }
        ordered.add(addition);
    }

    /** A repository event as the platform hands it on. */
    public static class EventWrapper implements Event {

        private final Event event;
        private final JCRSessionWrapper session;

        EventWrapper(Event event, JCRSessionWrapper session) {
            this.event = event;
            this.session = session;
        }

        public boolean isExternal() {
            return false;
        }

        /** The node types of the event's node (primary and mixins), read in the delivery's session; none when it is gone. */
        public List<String> getNodeTypes() {
            List<String> types = new ArrayList<>();
            try {
                {
                    String path = event.getType() == Event.PROPERTY_ADDED || event.getType() == Event.PROPERTY_CHANGED
                            || event.getType() == Event.PROPERTY_REMOVED ? JCRContentUtils.getParentJCRPath(event.getPath()) : event.getPath();
                    if (session.nodeExists(path)) {
                        Node node = session.getNode(path);
                        types.add(node.getPrimaryNodeType().getName());
                        for (NodeType mixin : node.getMixinNodeTypes()) {
                            types.add(mixin.getName());
                        }
                    }
                }
            } catch (RepositoryException e) {
                // the node is gone
            }
            return types;
        }

        @Override
        public int getType() {
            return event.getType();
        }

        @Override
        public String getPath() throws RepositoryException {
            return event.getPath();
        }

        @Override
        public String getUserID() {
            return event.getUserID();
        }

        @Override
        public String getIdentifier() throws RepositoryException {
            return event.getIdentifier();
        }

        @Override
        public Map<?, ?> getInfo() throws RepositoryException {
            return event.getInfo();
        }

        @Override
        public String getUserData() throws RepositoryException {
            return event.getUserData();
        }

        @Override
        public long getDate() throws RepositoryException {
            return event.getDate();
        }

        @Override
        public String toString() {
            return event.toString();
        }
    }

    /** True: no listener gets events until it is set back to false (as during a migration). */
    public static void setAllEventListenersDisabled(boolean disabled) {
        allEventListenersDisabled = disabled;
    }
}
