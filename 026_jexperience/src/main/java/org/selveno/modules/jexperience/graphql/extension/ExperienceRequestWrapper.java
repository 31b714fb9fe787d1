/*
 * Wraps an incoming request so that code reading request attributes sees a given profile id and
 * session id, a wemEnabled flag that is always true, and server-side events held in this wrapper
 * instead of the underlying request's values.
 */
package org.selveno.modules.jexperience.graphql.extension;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class ExperienceRequestWrapper extends HttpServletRequestWrapper {

    private final String profileId;
    private final String sessionId;
    private HttpSession session;
    private Object events;

    public ExperienceRequestWrapper(HttpServletRequest servletRequest, String profileId, String sessionId) {
        super(servletRequest);
        this.profileId = profileId;
        this.sessionId = sessionId;
    }

    @Override
    public Object getAttribute(String name) {
        // A given id takes precedence over the wrapped request's attribute; a null id falls
        // through to the wrapped request. wemSSREvents is always answered from the local field,
        // which is null until set.
        if (profileId != null && name.equals("wemProfileId")) {
            return profileId;
        }
        if (sessionId != null && name.equals("wemSessionId")) {
            return sessionId;
        }
        if ("wemEnabled".equals(name)) {
            return true;
        }
        if (name.equals("wemSSREvents")) {
            return events;
        }

        return super.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object o) {
        // Only wemSSREvents is stored, in this wrapper; other names are not passed on to the
        // wrapped request.
        if (name.equals("wemSSREvents")) {
            events = o;
        }
    }

    @Override
    public HttpSession getSession() {
        // The session wrapper is created on the first call and reused, so callers share one
        // instance per request wrapper.
        if (session == null) {
            session = new HttpSessionWrapper(super.getSession());
        }
        return session;
    }

    @Override
    public Cookie[] getCookies() {
        return super.getCookies();
    }
}
