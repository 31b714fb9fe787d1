/*
 * Plain holder summarising journal contents for one base path: the number of events and the
 * timestamp of the latest one, both filled through the setters.
 */
package org.selveno.modules.remotepublish;

public class JournalInfo {
    private String basePath;
    private long eventCount;
    private long lastEventTimestamp;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public long getEventCount() {
        return eventCount;
    }

    public void setEventCount(long count) {
        this.eventCount = count;
    }

    public long getLastEventTimestamp() {
        return lastEventTimestamp;
    }

    public void setLastEventTimestamp(long eventDate) {
        this.lastEventTimestamp = eventDate;
    }

}
