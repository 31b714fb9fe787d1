/*
 * Implements the JCR Event interface for events the listener makes itself, carrying only a type
 * and a path; user, identifier and user data are null and info is empty.
 */
package org.selveno.modules.augmentedsearch.indexer.listener;

import java.util.Collections;
import java.util.Map;

import javax.jcr.observation.Event;

/**
 * An event built by the listener itself (the removal half of a move), handled like a JCR event.
 */
public class CustomEvent implements Event {
    private final int type;
    private final String path;

    public CustomEvent(int type, String path) {
        this.type = type;
        this.path = path;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getUserID() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
    public Map getInfo() {
        return Collections.emptyMap();
    }

    @Override
    public String getUserData() {
        return null;
    }

    @Override
    public long getDate() {
        // Reads the clock at each call, not when the event was built, so two calls can return
        // different times.
        return System.currentTimeMillis();
    }
}
