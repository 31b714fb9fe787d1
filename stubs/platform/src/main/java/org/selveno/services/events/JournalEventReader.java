/*
 * Stand-in of the platform: replays to a listener the content events of other cluster members that it missed while
 * stopped. The stand-in is one server with no cluster journal, so there is never an event to replay.
 */
package org.selveno.services.events;

import org.selveno.services.content.DefaultEventListener;

public class JournalEventReader {

    public void replayMissedEvents(DefaultEventListener listener, String key) {
        // a single server has no journal of other members' events
    }

    public void rememberLastProcessedJournalRevision(String key) {
        // a single server has no journal of other members' events
    }
}
