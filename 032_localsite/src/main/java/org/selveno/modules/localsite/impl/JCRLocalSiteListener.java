/*
 * Turns each batch of JCR observation events into one JCRLocalSiteEvents list and hands it to
 * LocalSiteActivator for asynchronous synchronization. Node additions and removals are recorded by
 * path, and property changes become MODIFIED on the owning node. A move first cancels earlier
 * ADDED and REMOVED entries, then records MOVED for a real move and always REORDERED on the
 * parent.
 */
package org.selveno.modules.localsite.impl;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.localsite.impl.JCRLocalSiteEvents.JCRLocalSiteEvent;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCRLocalSiteListener extends DefaultEventListener implements ExternalEventListener {

    private static final Logger logger  = LoggerFactory.getLogger(JCRLocalSiteListener.class);

    private LocalSiteActivator activator;

    public JCRLocalSiteListener(LocalSiteActivator pLocalSiteActivator) {
        activator = pLocalSiteActivator;
        availableDuringPublish = true;
    }

    @Override
    public int getEventTypes() {
        // The Event constants are distinct bit flags, so their sum equals their bitwise OR.
        return Event.NODE_ADDED + Event.NODE_REMOVED + Event.PROPERTY_ADDED + Event.PROPERTY_CHANGED + Event.PROPERTY_REMOVED + Event.NODE_MOVED;
    }

    @Override
    public void onEvent(EventIterator events) {
        try {
            // A fresh list is built per batch and sent even if empty. Events of any other type
            // fall through the switch unrecorded.
            JCRLocalSiteEvents jcrLocalSiteEvents = new JCRLocalSiteEvents();

            while (events.hasNext()) {
                Event event = events.nextEvent();
                switch (event.getType()) {
                    case Event.NODE_ADDED:
                        jcrLocalSiteEvents.addEvent(new JCRLocalSiteEvent(event.getPath(), event.getIdentifier(), JCRLocalSiteEvents.EventType.ADDED));
                        break;
                    case Event.NODE_MOVED:
                        // Removal matches on path and type only, and List.remove drops just the
                        // first match. This cancels an ADDED entry already recorded at the
                        // destination path.
                        jcrLocalSiteEvents.getEvents().remove(new JCRLocalSiteEvent(event.getPath(), event.getIdentifier(), JCRLocalSiteEvents.EventType.ADDED));
                        if (event.getInfo().get("srcAbsPath") != null) {
                            // A real move (srcAbsPath set) cancels the REMOVED entry at the source
                            // path and is recorded as MOVED at the new path.
                            jcrLocalSiteEvents.getEvents().remove(new JCRLocalSiteEvent((String) event.getInfo().get("srcAbsPath"), event.getIdentifier(),  JCRLocalSiteEvents.EventType.REMOVED));
                            jcrLocalSiteEvents.getEvents().add(new JCRLocalSiteEvent(event.getPath(), event.getIdentifier(), JCRLocalSiteEvents.EventType.MOVED));
                        } else if (event.getInfo().get("srcChildRelPath") != null){
                            // A reorder within the parent (srcChildRelPath set) cancels the
                            // REMOVED entry at the node's own path and records no MOVED.
                            jcrLocalSiteEvents.getEvents().remove(new JCRLocalSiteEvent(event.getPath(), event.getIdentifier(), JCRLocalSiteEvents.EventType.REMOVED));
                        }
                        // Every move also marks the parent as REORDERED, e.g. /sites/a/home/page
                        // gives /sites/a/home.
                        jcrLocalSiteEvents.getEvents().add(new JCRLocalSiteEvent(StringUtils.substringBeforeLast(event.getPath(), "/"), event.getIdentifier(), JCRLocalSiteEvents.EventType.REORDERED));
                        break;
                    case Event.PROPERTY_CHANGED:
                    case Event.PROPERTY_ADDED:
                    case Event.PROPERTY_REMOVED:
                        // Property events carry the property path, so the last segment is cut to
                        // get the node, e.g. /sites/a/home/jcr:title becomes /sites/a/home.
                        String nodePath = StringUtils.substringBeforeLast(event.getPath(), "/");
                        jcrLocalSiteEvents.addEvent(new JCRLocalSiteEvent(nodePath, event.getIdentifier(), JCRLocalSiteEvents.EventType.MODIFIED));
                        break;
                    case Event.NODE_REMOVED:
                        jcrLocalSiteEvents.addEvent(new JCRLocalSiteEvent(event.getPath(), event.getIdentifier(), JCRLocalSiteEvents.EventType.REMOVED));
                        break;
                }
            }

            activator.produceAsynchronousSynchronization(jcrLocalSiteEvents);
        } catch (RepositoryException e) {
            logger.error("Error processing events in the local site listener", e);
        }
    }
}
