/*
 * Session repository that wraps Spring Session's Hazelcast repository and hands out every session
 * inside SelvenoHazelcastSession. init must run after the instance, event publisher and timeout
 * are set: it builds the delegate repository and registers it as an entry listener on the session
 * map, and destroy removes that listener. New sessions get an id chosen so that the local member
 * owns its Hazelcast partition, which keeps the session's primary copy on the node that created
 * it. SelvenoHazelcastSession skips rewriting unchanged immutable values and removing absent
 * attributes.
 */
package org.selveno.modules.session.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.selveno.modules.session.HttpSessionSynchronizerFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSession;
import org.springframework.session.SessionRepository;
import org.springframework.session.hazelcast.HazelcastSessionRepository;
import org.springframework.session.hazelcast.config.annotation.web.http.HazelcastHttpSessionConfiguration;
import org.springframework.web.context.ServletContextAware;

public class SelvenoHazelcastSessionRepository
        implements SessionRepository<SelvenoHazelcastSessionRepository.SelvenoHazelcastSession>, ApplicationEventPublisherAware, ServletContextAware {

    private static final Logger logger = LoggerFactory.getLogger(SelvenoHazelcastSessionRepository.class);

    /**
     * Both the listener registration in init and its removal in destroy use this map name.
     */
    static final String DEFAULT_SESSION_MAP_NAME = "spring:session:sessions";

    private HazelcastInstance hazelcastInstance;
    private ApplicationEventPublisher eventPublisher;
    private ServletContext servletContext;

    private SessionRepository sessionRepository;
    /**
     * Timeout in minutes; init turns it into seconds.
     */
    private Integer sessionTimeout;

    private String hazelcastMapListenerId;

    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void setHazelcastInstance(SelvenoHazelcastInstanceBean selvenoHazelcastInstanceBean) {
        this.hazelcastInstance = selvenoHazelcastInstanceBean.getInstance();
    }

    public void setSessionTimeout(Integer sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public void init() {
        HazelcastHttpSessionConfiguration hazelcastHttpSessionConfiguration = new HazelcastHttpSessionConfiguration();
        // Example: 30 minutes becomes 1800 seconds. A null timeout throws NullPointerException on
        // unboxing.
        hazelcastHttpSessionConfiguration.setMaxInactiveIntervalInSeconds(sessionTimeout * 60);

        HazelcastSessionRepository hazelcastSessionRepository = hazelcastHttpSessionConfiguration.sessionRepository(this.hazelcastInstance, this.eventPublisher);
        // The listener id is kept because destroy needs it; the true flag makes events carry the
        // entry value.
        hazelcastMapListenerId = hazelcastInstance.getMap(DEFAULT_SESSION_MAP_NAME).addEntryListener(hazelcastSessionRepository, true);

        this.sessionRepository = hazelcastSessionRepository;
    }

    public void destroy() {
        hazelcastInstance.getMap(DEFAULT_SESSION_MAP_NAME).removeEntryListener(hazelcastMapListenerId);
    }

    @Override
    public SelvenoHazelcastSession createSession() {
        // The cast is needed because the delegate field is a raw SessionRepository.
        ExpiringSession session = (ExpiringSession) sessionRepository.createSession();

        // updateSessionId catches its own errors, so this catch mainly covers failures in findKey;
        // either way the session keeps its random id.
        try {
            // set sessionId and affinity
            updateSessionId(session, findKey());
        } catch (Exception e) {
            logger.warn("Cannot set sessionId with server affinity", e);
        }

        if (session != null) {
            return new SelvenoHazelcastSession(session);
        }
        return null;
    }

    private void updateSessionId(ExpiringSession session, String id) {
        try {
            logger.debug("Update session id to {} , will be in : {}", id, hazelcastInstance.getPartitionService().getPartition(id));
            // Reflection reaches the private getDelegate of the session class created by the
            // delegate repository, so the id of the underlying MapSession can be replaced. If that
            // class has no such method, the error is logged and the random id stays.
            Method getDelegate = session.getClass().getDeclaredMethod("getDelegate");
            if (!getDelegate.isAccessible()) {
                getDelegate.setAccessible(true);
            }
            MapSession mapSession = (MapSession) getDelegate.invoke(session);
            mapSession.setId(id);
        } catch (Exception e) {
            logger.error("Cannot set id", e);
        }
    }

    /**
     * Treats the last two hex digits of a random UUID as a counter and tries all 256 two-digit
     * endings on the same 34-character prefix, returning the first key whose partition owner is
     * the local member. Example: a UUID ending in "3f" (63) tries "40", "41" and so on up to "ff",
     * wraps to "00", and ends with the original "3f". Counter values below 16 are padded, so 5
     * becomes "05". If no ending maps locally, the random UUID is returned.
     */
    private String findKey() {
        Member self = hazelcastInstance.getCluster().getLocalMember();
        String uuid = UUID.randomUUID().toString();
        int nonce = Integer.parseInt(uuid.substring(34, 36), 16);
        String base = uuid.substring(0, 34);
        for (int i = 0; i < 256; i++) {
            nonce = (nonce + 1) % 256;
            final String key = base + (nonce < 16 ? "0" : "") + Integer.toString(nonce, 16);
            if (hazelcastInstance.getPartitionService().getPartition(key).getOwner().equals(self)) {
                return key;
            }
        }
        // fallback
        return uuid;
    }

    @Override
    public void save(SelvenoHazelcastSession session) {
        // Changes are dropped rather than written while the Hazelcast instance is not running.
        if (hazelcastInstance.getLifecycleService().isRunning()) {
            sessionRepository.save(session.getDelegate());
        }
    }

    @Override
    public SelvenoHazelcastSession getSession(String id) {
        ExpiringSession session = (ExpiringSession) sessionRepository.getSession(id);
        if (session != null) {
            return new SelvenoHazelcastSession(session);
        }
        return null;
    }

    @Override
    public void delete(String id) {
        sessionRepository.delete(id);
    }

    /**
     * Forwards every call to the wrapped session, except that setAttribute and removeAttribute
     * skip writes that would change nothing.
     */
    public static class SelvenoHazelcastSession implements ExpiringSession {

        private ExpiringSession delegate;

        public SelvenoHazelcastSession(ExpiringSession delegate) {
            this.delegate = delegate;
        }

        public ExpiringSession getDelegate() {
            return delegate;
        }

        @Override
        public String getId() {
            return delegate.getId();
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getAttribute(String attributeName) {
            return delegate.getAttribute(attributeName);
        }

        @Override
        public Set<String> getAttributeNames() {
            return delegate.getAttributeNames();
        }

        @Override
        public void setAttribute(String attributeName, Object attributeValue) {
            Object oldValue = delegate.getAttribute(attributeName);

            // A write happens when a value appears where there was none, when the new value
            // differs, or when the old value's class is not in IMMUTABLE_CLASSES. The last rule
            // lets the synchronizer filter re-set the same mutated object. Example: replacing the
            // String "a" with "a" is skipped; setting the same list instance again is written.
            if ((oldValue == null && attributeValue != null)
                    || (oldValue != null && !oldValue.equals(attributeValue))
                    || (oldValue != null && !HttpSessionSynchronizerFilter.IMMUTABLE_CLASSES.contains(oldValue.getClass().getName()))) {
                delegate.setAttribute(attributeName, attributeValue);
            }
        }

        @Override
        public void removeAttribute(String attributeName) {
            // Removing an attribute that is absent or null touches nothing in the delegate.
            if (delegate.getAttribute(attributeName) != null) {
                delegate.removeAttribute(attributeName);
            }
        }

        @Override
        public long getCreationTime() {
            return delegate.getCreationTime();
        }

        @Override
        public void setLastAccessedTime(long lastAccessedTime) {
            delegate.setLastAccessedTime(lastAccessedTime);
        }

        @Override
        public long getLastAccessedTime() {
            return delegate.getLastAccessedTime();
        }

        @Override
        public void setMaxInactiveIntervalInSeconds(int interval) {
            delegate.setMaxInactiveIntervalInSeconds(interval);
        }

        @Override
        public int getMaxInactiveIntervalInSeconds() {
            return delegate.getMaxInactiveIntervalInSeconds();
        }

        @Override
        public boolean isExpired() {
            return delegate.isExpired();
        }
    }
}
