/*
 * Stand-in of the platform: its HTTP session listener. The platform's own bookkeeping of sessions (caches of the
 * signed-in user) is not part of the stand-in, so the events are only logged.
 */
package org.selveno.bin.listeners;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelvenoContextLoaderListener implements HttpSessionListener {

    private static final Logger logger = LoggerFactory.getLogger(SelvenoContextLoaderListener.class);

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        logger.debug("Session {} created", event.getSession().getId());
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        logger.debug("Session {} destroyed", event.getSession().getId());
    }
}
