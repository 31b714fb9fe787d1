/*
 * Turns repository change events under a configured root into remote-publication journal entries.
 * onEvent first runs the batch through sortEvents, which keeps only events whose site (or, for a
 * move, source site) has remote publication enabled. sortEvents also folds add/remove pairs into a
 * single move and places mixin changes next to their node. It then writes each event into
 * per-base-path output streams through the journal service inside a system session and saves one
 * batch per base path. A move that changes base path rebuilds the moved node's log instead of
 * adding one entry. If the batch removed a top-level site node, that site's stored journal entries
 * are deleted afterwards.
 */
package org.selveno.modules.remotepublish;

import com.google.common.base.Predicate;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.settings.SettingsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalListener extends DefaultEventListener {
    
    private static Logger logger = LoggerFactory.getLogger(JournalListener.class);
    
    /**
     * Observation root returned by getPath; replaceable through setPath.
     */
    private String path = "/sites";
    /**
     * Reported by isEnabled and changed only through setEnabled.
     */
    private boolean enabled = true;
    
    private JournalService journalService;

    /**
     * Reads the journalService field at call time, so setJournalService must run before the first
     * event batch reaches sortEvents.
     */
    private Predicate<String> remotePublicationEnabledForPathPredicate = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return journalService.isRemotePublicationEnabledForPath(input);
        }
    };

    public static boolean isPropertyEvent(Event event) {
        return isPropertyEvent(event.getType());
    }

    public static boolean isPropertyEvent(int eventType) {
    	// Exact equality, so a combined mask of several property types does not match.
    	return eventType == Event.PROPERTY_ADDED || eventType == Event.PROPERTY_CHANGED ||eventType == Event.PROPERTY_REMOVED; 
    }
    
    /**
     * Looks only at the last element of the list and drops it when both its type and its path
     * match; returns whether it dropped it. Callers here ignore the result.
     */
    private static boolean removeLastEvent(List<Event> eventsList, int eventType, String eventPath) throws RepositoryException {
        Event e = eventsList.get(eventsList.size() - 1);
        if (e.getType() == eventType && e.getPath().equals(eventPath)) {
            eventsList.remove(eventsList.size() - 1);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Filters and reorders one batch into eventList, optionally copying every kept raw event into
     * sourceEventCollector, and returns the path of the first removed top-level site node, or
     * null.
     */
    static String sortEvents(EventIterator eventIterator,
            List<Event> sourceEventCollector, List<Event> eventList,
            Predicate<String> remotePublicationEnabledForPathPredicate)
            throws RepositoryException {
        String deletedSitePath = null;
        while (eventIterator.hasNext()) {
            Event e = eventIterator.nextEvent();
            String eventPath = e.getPath();
            String siteKey = JCRContentUtils.getSiteKey(eventPath);
            // Defaults to the event's own site, so only moves that carry srcAbsPath can have a
            // different source site.
            String movedFromSiteKey = siteKey;
            String srcAbsPath = (String) e.getInfo().get("srcAbsPath");
            if (srcAbsPath != null) {
                movedFromSiteKey = JCRContentUtils.getSiteKey(srcAbsPath);
            }
            // An event is kept if either the destination site or the source site is enabled, so a
            // move out of a published site is still seen.
            if (!(remotePublicationEnabledForPathPredicate.apply("/sites/" + siteKey)
                    || remotePublicationEnabledForPathPredicate.apply("/sites/" + movedFromSiteKey))) {
                continue;
            }
            if (sourceEventCollector != null) {
                sourceEventCollector.add(e);
            }

            final int eventType = e.getType();

            if (eventType == Event.NODE_MOVED) {
                if (srcAbsPath != null) {
                    // Same-site move: the add and remove recorded just before collapse into the
                    // move. Example: list [REMOVED /sites/a/x, ADDED /sites/a/y] plus MOVED
                    // /sites/a/y from /sites/a/x drops ADDED first, then REMOVED, leaving [MOVED].
                    if (siteKey.equals(movedFromSiteKey)) {
                        removeLastEvent(eventList, Event.NODE_ADDED, eventPath);
                        removeLastEvent(eventList, Event.NODE_REMOVED, srcAbsPath);
                        eventList.add(e);
                    } else {
                        // Cross-site move: only the add is dropped, so the source site keeps its
                        // removal, and the move itself is kept only when the destination site is
                        // enabled.
                        removeLastEvent(eventList, Event.NODE_ADDED, eventPath);
                        if (remotePublicationEnabledForPathPredicate.apply("/sites/" + siteKey)) {
                            eventList.add(e);
                        }
                    }
                } else {
                    // Without srcAbsPath both checks use the event's own path.
                    removeLastEvent(eventList, Event.NODE_ADDED, eventPath);
                    removeLastEvent(eventList, Event.NODE_REMOVED, eventPath);
                    eventList.add(e);
                }
            } else {
                // mixin type changes go right after the add/move of their node, other events are appended
                String itemName = StringUtils.substringAfterLast(eventPath, "/");
                // The parent path is the node that owns the jcr:mixinTypes property.
                String parentPath = StringUtils.substringBeforeLast(eventPath, "/");
                if ((Event.PROPERTY_CHANGED == eventType ||
                      Event.PROPERTY_ADDED == eventType ||
                      Event.PROPERTY_REMOVED == eventType) && "jcr:mixinTypes".equals(itemName)) {
                    // When nothing matches, index stays 0 and the mixin change goes to the front
                    // of the list. Example: [ADDED /sites/a/n, ADDED /sites/a/n/jcr:primaryType]
                    // with a change to /sites/a/n/jcr:mixinTypes gives index 1, right after the
                    // node's add.
                    int index = 0;
                    for (int i = 0; i < eventList.size(); i++) {
                        Event eventInList = eventList.get(i);
                        if (((eventInList.getType() == Event.NODE_ADDED || eventInList.getType() == Event.NODE_MOVED) && eventInList.getPath().equals(parentPath)) 
                                || eventInList.getPath().equals(eventPath)) {
                            index = i + 1;
                            break;
                        }
                    }
                    eventList.add(index, e);
                } else {
                    eventList.add(e);
                }
            }
            // A top-level site has no slash after the "/sites/" prefix: /sites/acme matches,
            // /sites/acme/home does not. Only the first such removal in the batch is returned.
            if (deletedSitePath == null && Event.NODE_REMOVED == eventType && eventPath.startsWith("/sites/") && eventPath.indexOf("/", "/sites/".length()) == -1) {
                deletedSitePath = eventPath;
            }
        }
        return deletedSitePath;
    }

    @Override
    public int getEventTypes(){
        // In distant publication server mode no event types are requested. Otherwise the six
        // constants are distinct bits, so their sum equals their bitwise OR.
        return SettingsBean.getInstance().isDistantPublicationServerMode() ? 0 : (Event.NODE_ADDED + Event.NODE_REMOVED +
                Event.PROPERTY_ADDED + Event.PROPERTY_CHANGED + Event.PROPERTY_REMOVED + Event.NODE_MOVED);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String[] getNodeTypes() {
        return null;
    }
    	
    @Override
    public void onEvent(EventIterator eventIterator) {
        // A disabled service drops the whole batch; nothing here keeps it for later.
        if (!RemotePublicationService.isEnabled()) {
            return;
        }
    	try {
            boolean debugEnabled = logger.isDebugEnabled();
            // The raw-event copy is built only when debug logging will print it.
            List<Event> sourceEventCollector = debugEnabled ? new LinkedList<Event>() : null;
            final List<Event> eventsList = new LinkedList<>();

            String deletedSitePath = sortEvents(eventIterator, sourceEventCollector, eventsList, remotePublicationEnabledForPathPredicate);

            if (debugEnabled) {
                logger.debug("Got the following list of events: {}", (Object) sourceEventCollector.toArray());
                logger.debug("Sorted event list: {}", (Object) eventsList.toArray());
            }

    		// The journal write runs in a system session on the listener's workspace, with no
    		// user.
    		JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser((SelvenoUser) null, workspace, null, new JCRCallback<Object>() {
                @Override
                public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
                    try {
                        long t = System.currentTimeMillis();
                        // Streams keyed by base path are shared by addEntry and recreateLog and
                        // later flushed per key by saveEventsBatch.
                        Map<String, OutputStream[]> streams = new HashMap<>();
                        // The first event's date becomes the date of every batch saved for this
                        // delivery.
                        Long date = null;
                        boolean eventsWritten = false;
                        for (Event event : eventsList) {
                            if (date == null) {
                                date = event.getDate();
                            }
                            String eventPath = event.getPath();
                            String basePath = JournalService.getBasePath(eventPath,
                                    event.getType());
                            // A move whose source and destination fall under different base paths
                            // cannot be one entry, so the node, looked up by identifier, is
                            // written afresh under the new base path.
                            if (event.getType() == Event.NODE_MOVED
                                    && event.getInfo().get("srcAbsPath") != null
                                    && !StringUtils.equals(
                                            basePath,
                                            JournalService.getBasePath((String) event.getInfo()
                                                    .get("srcAbsPath"), event.getType()))) {
                                journalService.recreateLog(
                                        session.getNodeByIdentifier(event.getIdentifier()),
                                        streams, basePath, new MutableInt(0), null, null);
                                eventsWritten = true;
                            } else {
                                boolean eventWritten = journalService.addEntry(event, basePath, streams, session, null);
                                eventsWritten = eventsWritten || eventWritten;
                            }
                        }

                        // Batches are saved only if at least one event produced output; otherwise
                        // the opened streams are left unsaved.
                        if (eventsWritten) {
                            for (String basePath : streams.keySet()) {
                                journalService.saveEventsBatch(streams, date, basePath);
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Log closed in {} ms", Long.valueOf(System.currentTimeMillis() - t));
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    return null;
                }
            });
            // Runs after the journal write; a failure here is only logged as a warning.
            if (deletedSitePath != null) {
                try {
                    journalService.deleteEntriesByPath(deletedSitePath);
                } catch (Exception e) {
                    logger.warn("Unable to deleted selveno_journal entries for the deleted site " + deletedSitePath + ". Cause: " + e.getMessage(), e);
                }
            }
        } catch (RepositoryException e) {
            logger.error(e.getMessage(), e);
        }
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setJournalService(JournalService journalService) {
        this.journalService = journalService;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }
}
