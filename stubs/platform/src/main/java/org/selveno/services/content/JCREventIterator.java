/* Stand-in of the platform: the events delivered to a listener, with a system session of their workspace. */
package org.selveno.services.content;

import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

public class JCREventIterator implements EventIterator {

    private final JCRSessionWrapper session;
    private final EventIterator events;

    JCREventIterator(JCRSessionWrapper session, EventIterator events) {
        this.session = session;
        this.events = events;
    }

    /** The kind of platform operation that made the events; the stand-in tags none (0). */
    public int getOperationType() {
        return 0;
    }

    public JCRSessionWrapper getSession() {
        return session;
    }

    @Override
    public Event nextEvent() {
        return new JCRObservationManager.EventWrapper(events.nextEvent(), session);
    }

    @Override
    public Object next() {
        return nextEvent();
    }

    @Override
    public boolean hasNext() {
        return events.hasNext();
    }

    @Override
    public void skip(long skipNum) {
        events.skip(skipNum);
    }

    @Override
    public long getSize() {
        return events.getSize();
    }

    @Override
    public long getPosition() {
        return events.getPosition();
    }
}
