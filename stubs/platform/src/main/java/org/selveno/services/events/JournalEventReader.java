/*
 * Stand-in of the platform: the reader of the cluster journal, which replays to a listener the content events that
 * other servers of a cluster made while it was away. The stand-in is one server whose repository lives in memory
 * and starts empty: there is no journal and no missed event, so there is nothing to replay or remember.
 */
package org.selveno.services.events;

import org.selveno.services.content.DefaultEventListener;

public class JournalEventReader {

    public void replayMissedEvents(DefaultEventListener listener, String key) {
    }

    public void rememberLastProcessedJournalRevision(String key) {
    }
}
