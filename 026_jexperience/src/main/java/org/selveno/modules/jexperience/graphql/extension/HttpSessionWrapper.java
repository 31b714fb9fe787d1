/*
 * Overlays a real HTTP session with changes that stay local to the wrapper. Writes go to the
 * attributes map and removals are recorded in removed. Reads check the map first, then the removed
 * names, and only then the real session. Methods other than attribute access act directly on the
 * real session, including invalidate and setMaxInactiveInterval.
 */
package org.selveno.modules.jexperience.graphql.extension;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The visitor's session as seen by an experience request made for another profile: attributes set during the
 * request stay in the wrapper and do not change the real session.
 */
public class HttpSessionWrapper implements HttpSession {

    private final HttpSession session;
    /**
     * Attributes set through the wrapper. A key present here wins over the real session even when
     * its value is null.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Names removed through the wrapper. Each one hides the real session's value until the name is
     * set again.
     */
    private final Set<String> removed = new HashSet<>();

    public HttpSessionWrapper(HttpSession session) {
        this.session = session;
    }

    @Override
    public Object getAttribute(String name) {
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        return removed.contains(name) ? null : session.getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        // Takes the real names, subtracts the removed ones and adds the local ones. The HashSet
        // drops duplicates and gives no particular order.
        Set<String> names = new HashSet<>(Collections.list(session.getAttributeNames()));
        names.removeAll(removed);
        names.addAll(attributes.keySet());
        return Collections.enumeration(names);
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Takes the name out of removed while it is held locally, so a name is never both removed
        // and set.
        removed.remove(name);
        attributes.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
        // The name is marked even if the real session never had it, so a value the real session
        // gets later stays hidden as well.
        removed.add(name);
    }

    @Override
    public long getCreationTime() {
        return session.getCreationTime();
    }

    @Override
    public String getId() {
        return session.getId();
    }

    @Override
    public long getLastAccessedTime() {
        return session.getLastAccessedTime();
    }

    @Override
    public ServletContext getServletContext() {
        return session.getServletContext();
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        session.setMaxInactiveInterval(interval);
    }

    @Override
    public int getMaxInactiveInterval() {
        return session.getMaxInactiveInterval();
    }

    @Override
    @SuppressWarnings("deprecation")
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return session.getSessionContext();
    }

    /**
     * The legacy value methods route through the attribute methods, so they share the same
     * overlay.
     */
    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public String[] getValueNames() {
        return Collections.list(getAttributeNames()).toArray(new String[0]);
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    @Override
    public void invalidate() {
        session.invalidate();
    }

    @Override
    public boolean isNew() {
        return session.isNew();
    }
}
