/*
 * Holds the ordered list of repository changes gathered from one listener batch, sent as a Camel
 * message header value to the synchronization route. Each entry records a path, an identifier and
 * a change kind.
 */
package org.selveno.modules.localsite.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class JCRLocalSiteEvents implements Serializable {

    private static final long serialVersionUID = 8680714948801330556L;

    public enum EventType {
        MODIFIED, ADDED, REMOVED, MOVED, REORDERED
    }

    /**
     * Keeps insertion order and allows duplicates.
     */
    private List<JCRLocalSiteEvent> events = new ArrayList<>();

    void addEvent(JCRLocalSiteEvent event) {
        this.events.add(event);
    }

    List<JCRLocalSiteEvent> getEvents() {
        return events;
    }

    public static class JCRLocalSiteEvent implements Serializable {
        private static final long serialVersionUID = -4028803388661601550L;

        String path;
        String uuid;
        EventType type;

        JCRLocalSiteEvent(String path, String uuid, EventType type) {
            this.path = path;
            this.uuid = uuid;
            this.type = type;
        }

        String getPath() {
            return path;
        }

        String getUuid() {
            return uuid;
        }

        EventType getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            JCRLocalSiteEvent that = (JCRLocalSiteEvent) o;
            // Equality uses only path and type, ignoring uuid, so list removal matches an entry
            // built with any identifier. hashCode follows the same two fields.
            return type == that.type && Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, type);
        }
    }
}
