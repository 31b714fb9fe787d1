/*
 * Flushes cached rendering data on each content change in the live workspace, passing each event's
 * path to the service's flushCacheForPath.
 */
package org.selveno.modules.jexperience.filters.ssr;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.selveno.services.content.ApiEventListener;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.ExternalEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRCacheFlushListener extends DefaultEventListener implements ExternalEventListener, ApiEventListener {

    private static final Logger logger = LoggerFactory.getLogger(SSRCacheFlushListener.class);

    private SSRService ssrService;

    public SSRCacheFlushListener() {
        setWorkspace("live");
        setAvailableDuringPublish(true);
    }

    @Override
    public int getEventTypes() {
        // The JCR event type constants are distinct bit flags, so adding them is the same as
        // OR-ing them: 1+2+4+16+8+32 gives 63, all six types.
        return Event.NODE_ADDED + Event.NODE_REMOVED + Event.PROPERTY_ADDED + Event.PROPERTY_CHANGED + Event.PROPERTY_REMOVED + Event.NODE_MOVED;
    }

    @Override
    public void onEvent(EventIterator eventIterator) {
        while (eventIterator.hasNext()) {
            Event event = eventIterator.nextEvent();
            // A failure to read one event's path is logged and the loop moves on, so one bad event
            // does not stop the flush for the rest.
            try {
                ssrService.flushCacheForPath(event.getPath());
            } catch (RepositoryException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public void setSsrService(SSRService ssrService) {
        this.ssrService = ssrService;
    }
}
