/*
 * Builds the Redis-backed HTTP session setup. The session repository strips everything from the
 * first dot onward in an incoming session id before the lookup. The session filter is the real
 * Spring Session filter only when the license allows the distributed sessions feature. The setters
 * forward each setting to the parent and also keep a local copy, because sessionRepository reads
 * those copies when it builds the repository. The injected ServletContext is kept the same way so
 * the session event listener adapter can be given it.
 */
package org.springframework.session.data.redis;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.modules.session.DistributedSessionUtils;
import org.selveno.security.license.LicenseCheckerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.session.ExpiringSession;
import org.springframework.session.MapSession;
import org.springframework.session.SessionRepository;
import org.springframework.session.data.redis.config.annotation.web.http.RedisHttpSessionConfiguration;
import org.springframework.session.web.http.SessionEventHttpSessionListenerAdapter;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.util.StringUtils;

/**
 * An enhanced RedisHttpSessionConfiguration that supports retrieving a session even if the session id has appended
 * information (like worker information)
 */

@Configuration
@EnableScheduling
public class SelvenoRedisHttpSessionConfiguration extends RedisHttpSessionConfiguration {

    private ServletContext servletContext;

    /**
     * These are the defaults when no setter is called; sessionRepository applies them to the
     * repository it creates.
     */
    private Integer maxInactiveIntervalInSeconds = MapSession.DEFAULT_MAX_INACTIVE_INTERVAL_SECONDS;
    private String redisNamespace = "";
    private RedisFlushMode redisFlushMode = RedisFlushMode.ON_SAVE;

    @Override
    @Bean
    public SessionEventHttpSessionListenerAdapter sessionEventHttpSessionListenerAdapter() {
        // Override version to pass our ServletContext to the adapter
        SessionEventHttpSessionListenerAdapter listener = super.sessionEventHttpSessionListenerAdapter();
        // This depends on setServletContext having run before the bean method. Since injection is
        // optional, the field can still be null here and null is passed on.
        listener.setServletContext(servletContext);
        return listener;
    }

    @Override
    @Autowired(required = false)
    public void setServletContext(ServletContext servletContext) {
        // Override version to assign our own ServletContext field
        super.setServletContext(servletContext);
        this.servletContext = servletContext;
    }

    private RedisSerializer<Object> defaultRedisSerializer;

    @Bean
    public RedisOperationsSessionRepository sessionRepository(RedisOperations<Object, Object> sessionRedisTemplate,
            ApplicationEventPublisher applicationEventPublisher) {
        RedisOperationsSessionRepository sessionRepository = new RedisOperationsSessionRepository(sessionRedisTemplate) {
            @Override
            public RedisOperationsSessionRepository.RedisSession getSession(String sessionId) {
                // check if the session id contains some extra data (like worker information)
                // and remove it before trying to retrieve the session by id
                if (sessionId != null && sessionId.contains(".")) {
                    // Only the part before the first dot is kept, so "abc123.worker1.x" becomes
                    // "abc123". Null ids and ids without a dot go to the lookup unchanged.
                    sessionId = sessionId.substring(0, sessionId.indexOf("."));
                }
                return super.getSession(sessionId);
            }
        };
        sessionRepository.setApplicationEventPublisher(applicationEventPublisher);
        sessionRepository.setDefaultMaxInactiveInterval(maxInactiveIntervalInSeconds);
        // With no injected serializer this call is skipped, leaving the repository's own default
        // in place.
        if (defaultRedisSerializer != null) {
            sessionRepository.setDefaultSerializer(defaultRedisSerializer);
        }
        // The local method prefers the value from setRedisNamespace, then the
        // spring.session.redis.namespace system property. If the result is blank, no key namespace
        // is set here.
        String redisNamespace = getRedisNamespace();
        if (StringUtils.hasText(redisNamespace)) {
            sessionRepository.setRedisKeyNamespace(redisNamespace);
        }
        sessionRepository.setRedisFlushMode(redisFlushMode);
        return sessionRepository;
    }

    /**
     * This copy, not the parent's, is what sessionRepository applies to the repository.
     */
    public void setMaxInactiveIntervalInSeconds(int maxInactiveIntervalInSeconds) {
        super.setMaxInactiveIntervalInSeconds(maxInactiveIntervalInSeconds);
        this.maxInactiveIntervalInSeconds = maxInactiveIntervalInSeconds;
    }

    public void setRedisNamespace(String namespace) {
        super.setRedisNamespace(namespace);
        this.redisNamespace = namespace;
    }

    public void setRedisFlushMode(RedisFlushMode redisFlushMode) {
        super.setRedisFlushMode(redisFlushMode);
        this.redisFlushMode = redisFlushMode;
    }

    @Override
    @Autowired(required = false)
    @Qualifier("springSessionDefaultRedisSerializer")
    public void setDefaultRedisSerializer(RedisSerializer<Object> defaultRedisSerializer) {
        super.setDefaultRedisSerializer(defaultRedisSerializer);
        this.defaultRedisSerializer = defaultRedisSerializer;
    }

    /**
     * StringUtils.hasText treats null, empty and whitespace-only strings as blank, so a namespace
     * of " " falls through to the system property.
     */
    private String getRedisNamespace() {
        if (StringUtils.hasText(this.redisNamespace)) {
            return this.redisNamespace;
        }
        return System.getProperty("spring.session.redis.namespace", "");
    }


    /**
     * Returns the session repository filter when distributed sessions are allowed by the license,
     * otherwise a PassThroughSessionRepositoryFilter.
     */
    @Override
    public <S extends ExpiringSession> SessionRepositoryFilter<? extends ExpiringSession> springSessionRepositoryFilter(
       SessionRepository<S> sessionRepository) {

        // When the feature is not allowed, the pass-through filter is returned instead. Requests
        // then skip Spring Session and are never looked up in Redis.
        boolean allowedByLicense = LicenseCheckerService.Stub.isAllowed(DistributedSessionUtils.LICENSE_FEATURE);

        return allowedByLicense
                ? super.springSessionRepositoryFilter(sessionRepository)
                : new PassThroughSessionRepositoryFilter<S>(sessionRepository);

    }


    /**
     * This filter only passes requests on to the chain
     * @param <S> the session type
     */
    private static class PassThroughSessionRepositoryFilter<S extends ExpiringSession> extends SessionRepositoryFilter<S> {
        public PassThroughSessionRepositoryFilter(SessionRepository<S> sessionRepository) {
            super(sessionRepository);
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                        FilterChain filterChain) throws ServletException, IOException {
            // The request and response go on unwrapped, so the repository given to the constructor
            // is never consulted for them.
            filterChain.doFilter(request, response);
        }
    }
}
