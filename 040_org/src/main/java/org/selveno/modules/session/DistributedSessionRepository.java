/*
 * Stores Spring Session sessions in the Hazelcast map named by
 * DistributedSessionConf.DEFAULT_SESSION_MAP_NAME, using the instance that
 * HazelcastInstanceManager owns. On activation it wraps that map in a HazelcastSessionRepository,
 * sends the repository's session events to the servlet session listeners, and registers the
 * repository as a listener on the map. The create, get, save and delete methods all delegate to
 * that repository. Sessions handed out are wrapped in DistributedSession, which skips attribute
 * writes and removals that would change nothing.
 */
package org.selveno.modules.session;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpSessionListener;

import org.atmosphere.cpr.SessionSupport;
import org.selveno.bin.listeners.SelvenoContextLoaderListener;
import org.selveno.settings.SettingsBean;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSession;
import org.springframework.session.SessionRepository;
import org.springframework.session.events.AbstractSessionEvent;
import org.springframework.session.hazelcast.HazelcastFlushMode;
import org.springframework.session.hazelcast.HazelcastSessionRepository;
import org.springframework.session.web.http.SessionEventHttpSessionListenerAdapter;

/**
 *
 * Repository of {@link DistributedSession} backed by Hazelcast
 *
 *
 */
@Component(service = DistributedSessionRepository.class, immediate = true)
public class DistributedSessionRepository implements SessionRepository<DistributedSessionRepository.DistributedSession> {
    private static final Logger logger = LoggerFactory.getLogger(DistributedSessionRepository.class);
    private HazelcastInstance hazelcastInstance;
    private DistributedSessionConf conf;

    /**
     * Raw-typed delegate set at the end of init; every repository method calls it, so none can be
     * used before activation.
     */
    private SessionRepository internalSessionRepository;

    /**
     * Registration id returned by addEntryListener, kept so destroy can remove that same listener.
     */
    private String hazelcastMapListenerId;

    @Reference(cardinality = ReferenceCardinality.MANDATORY, service = HazelcastInstanceManager.class)
    public void setHazelcastInstance(HazelcastInstanceManager hazelcastInstanceManager) {
        // The instance is read once, when the reference is bound, and is not looked up again
        // later.
        hazelcastInstance = hazelcastInstanceManager.getHazelcastInstance();
    }

    @Reference(cardinality = ReferenceCardinality.MANDATORY, service = DistributedSessionConf.class)
    public void setDistributedSessionConf(DistributedSessionConf distributedSessionConf) {
        this.conf = distributedSessionConf;
    }

    @Activate
    public void init(BundleContext bundleContext) {
        IMap<String, MapSession> sessions = hazelcastInstance.getMap(DistributedSessionConf.DEFAULT_SESSION_MAP_NAME);

        final List<HttpSessionListener> httpSessionListeners = new ArrayList<>();
        // Each listener in the list gets the servlet session callbacks that the adapter derives
        // from Spring Session events.
        httpSessionListeners.add(new SessionSupport()); // Atmosphere compatibility
        // Order matters: the Atmosphere listener is notified before the Selveno one.
        httpSessionListeners.add(new SelvenoContextLoaderListener());

        SessionEventHttpSessionListenerAdapter listenerAdapter = new SessionEventHttpSessionListenerAdapter(httpSessionListeners);
        listenerAdapter.setServletContext(SettingsBean.getInstance().getServletContext());

        HazelcastSessionRepository hazelcastSessionRepository = new HazelcastSessionRepository(sessions);
        // Only AbstractSessionEvent instances reach the adapter; any other application event is
        // dropped.
        hazelcastSessionRepository.setApplicationEventPublisher(applicationEvent -> {
            if (applicationEvent instanceof AbstractSessionEvent) {
                listenerAdapter.onApplicationEvent((AbstractSessionEvent) applicationEvent);
            }
        });

        // Configured minutes become seconds; the default of 30 gives 1800.
        hazelcastSessionRepository.setDefaultMaxInactiveInterval(conf.getSessionTimeout() * 60);
        hazelcastSessionRepository.setHazelcastFlushMode(HazelcastFlushMode.ON_SAVE);

        // Add listener for cluster event
        hazelcastMapListenerId = sessions.addEntryListener(hazelcastSessionRepository, true);

        // Assigned last, so the delegate is only set once events, timeout and flush mode are
        // configured.
        internalSessionRepository = hazelcastSessionRepository;
    }

    @Deactivate
    public void destroy() {
        final IMap<String, MapSession> mapSession = hazelcastInstance.getMap(DistributedSessionConf.DEFAULT_SESSION_MAP_NAME);
        // Fetching the map by the same name returns the map used in init, so the stored id matches
        // a listener registered on it.
        mapSession.removeEntryListener(hazelcastMapListenerId);
    }

    /**
     *
     * Create a new session
     *
     * @return the {@link DistributedSession}
     */
    @Override
    public DistributedSession createSession() {
        DistributedSession distributedSession;
        // The session comes from the delegate with a random id; the try block then swaps in an id
        // that hashes to a partition this member owns.
        final ExpiringSession session = (ExpiringSession) internalSessionRepository.createSession();
        // Ensure the key will go on current Member !
        try {
            // updateSessionId catches and logs its own failures, so in practice this catch only
            // covers exceptions thrown by findKey.
            updateSessionId(session, findKey());
        } catch (Exception e) {
            // Do not use fix key, keep default one...
            logger.warn("Cannot set sessionId with server affinity", e);
        }
        if (session != null) {
            distributedSession = new DistributedSession(session);
        } else {
            distributedSession = null;
        }

        return distributedSession;
    }

    /**
     * Reaches the MapSession behind the delegate's session object by calling its declared
     * getDelegate method through reflection, then sets the id on it. Any failure, including a
     * session class without that method, is logged, and the session keeps the id it was given.
     */
    private void updateSessionId(ExpiringSession session, String id) {
        try {
            logger.debug("Update session id to {} , will be in : {}", id, hazelcastInstance.getPartitionService().getPartition(id));
            Method getDelegate = session.getClass().getDeclaredMethod("getDelegate");
            if (!getDelegate.isAccessible()) {
                getDelegate.setAccessible(true);
            }
            final MapSession mapSession = (MapSession) getDelegate.invoke(session);
            mapSession.setId(id);
        } catch (Exception e) {
            logger.error("Cannot set id", e);
        }
    }

    /**
     * Builds a key with the same 34-character prefix as a random UUID and varies its last two hex
     * digits. It tries up to 256 suffixes, starting after the UUID's own value, and returns the
     * first key whose partition owner is the local member. For example, an ending of ff gives
     * suffix 255, so the first candidate is (255+1)%256 = 0, written as 00. If no suffix
     * qualifies, the unmodified UUID is returned.
     */
    private String findKey() {
        final Member self = hazelcastInstance.getCluster().getLocalMember();
        String uuid = UUID.randomUUID().toString();
        int suffix = Integer.parseInt(uuid.substring(34,36),16);
        String prefix = uuid.substring(0,34);
        for (int attempt=0; attempt<256; attempt++){
            suffix=(suffix+1)%256;
            // Pads values below 16 with a zero so the key keeps the UUID length; for example, 10
            // becomes 0a.
            String key = prefix + (suffix < 16 ? "0" : "") + Integer.toString(suffix, 16);
            if(hazelcastInstance.getPartitionService().getPartition(key).getOwner().equals(self)) {
                return key;
            }
        }
        return uuid;
    }

    /**
     * Save the session changes
     */
    @Override
    public void save(DistributedSession session) {
        // ensure that our service is started and not stopping !
        if (hazelcastInstance.getLifecycleService().isRunning()) {
            // The wrapper is unwrapped before saving because the delegate only works with its own
            // session objects. When the instance is not running, the changes are not written.
            internalSessionRepository.save(session.getDelegate());
        }
    }

    /**
     * Get the session with the given Id
     *
     * @param id the session id
     *
     * @return the {@link DistributedSession} or null if not found
     */
    @Override
    public DistributedSession getSession(String id) {
        final DistributedSession distributedSession;
        // The delegate returns null for an unknown id, and that null is passed straight back
        // unwrapped.
        final ExpiringSession session = (ExpiringSession) internalSessionRepository.getSession(id);

        if (session != null) {
            distributedSession = new DistributedSession(session);
        } else {
            distributedSession = null;
        }

        return distributedSession;
    }

    /**
     * Delete the session with the given Id
     *
     * @param id the session id
     */
    @Override
    public void delete(String id) {
        internalSessionRepository.delete(id);
    }

    /**
     *
     * Session wrapping an {@link ExpiringSession}, only forwarding attribute changes when needed.
     *
     *
     */
    public static class DistributedSession implements ExpiringSession {
        /**
         * All session state lives in the delegate; the wrapper holds no data of its own.
         */
        private ExpiringSession delegate;

        public DistributedSession(ExpiringSession delegate) {
            this.delegate = delegate;
        }

        public ExpiringSession getDelegate() {
            return delegate;
        }

        @Override
        public String getId() {
            return delegate.getId();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getAttribute(String attributeName) {
            return (T) delegate.getAttribute(attributeName);
        }

        @Override
        public Set<String> getAttributeNames() {
            return delegate.getAttributeNames();
        }

        @Override
        public void setAttribute(String attributeName, Object attributeValue) {
            // force update of a non immutable class
            final Object oldValue = delegate.getAttribute(attributeName);
            // The write happens when the value goes from null to non-null, when it differs from
            // the old value (including a change to null), or when the old value's class is not in
            // IMMUTABLE_CLASSES. That last case re-sets equal mutable objects, so a change made in
            // place reaches the delegate again before the next save. Setting null over null, or an
            // equal value of an immutable class, is skipped.
            if ((oldValue == null && attributeValue != null) || (oldValue != null && !oldValue.equals(attributeValue)) ||
                (oldValue != null && !HttpSessionSynchronizerFilter.IMMUTABLE_CLASSES.contains(oldValue.getClass().getName()))) {
                delegate.setAttribute(attributeName, attributeValue);
            }
        }

        @Override
        public void removeAttribute(String attributeName) {
            // Removing an attribute that is absent or null does not touch the delegate, so no
            // change is recorded.
            if(delegate.getAttribute(attributeName) != null) {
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
