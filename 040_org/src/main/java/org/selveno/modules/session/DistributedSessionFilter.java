/*
 * Wraps each request in the session repository filter, whose inner chain runs the synchronizer
 * filter and then the real chain, so the synchronizer sees the request with the repository-backed
 * session. OSGi binds the three references before calling the activate method. That method builds
 * the cookie serializer from the configuration and the Hazelcast instance, puts a cookie strategy
 * over it, and sets up the repository filter. doFilter depends on that activation having run, and
 * the servlet init and destroy hooks do nothing.
 */
package org.selveno.modules.session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.selveno.settings.SettingsBean;
import org.springframework.core.Ordered;
import org.springframework.session.web.http.CookieHttpSessionStrategy;
import org.springframework.session.web.http.SessionRepositoryFilter;

/**
 * The servlet filter of the distributed sessions (OSGi variant), put by the platform in front of its servlet when the
 * "hazelcast" session store is chosen: the session repository filter over {@link DistributedSessionRepository}, with
 * the session cookie of {@link DistributedSessionConf}, then the {@link HttpSessionSynchronizerFilter}.
 */
@Component(service = Filter.class, immediate = true, property = "selveno.session.store=hazelcast")
public class DistributedSessionFilter implements Filter, Ordered {

    /**
     * Built at construction, unlike the other parts, and shared by every request the filter
     * serves.
     */
    private final HttpSessionSynchronizerFilter synchronizerFilter = new HttpSessionSynchronizerFilter();
    private DistributedSessionRepository repository;
    private DistributedSessionConf conf;
    private HazelcastInstanceManager hazelcastInstanceManager;
    /**
     * Null until the activate method runs, and doFilter uses it without a check.
     */
    private SessionRepositoryFilter<DistributedSessionRepository.DistributedSession> sessionRepositoryFilter;

    @Reference
    public void setRepository(DistributedSessionRepository repository) {
        this.repository = repository;
    }

    @Reference
    public void setDistributedSessionConf(DistributedSessionConf conf) {
        this.conf = conf;
    }

    @Reference
    public void setHazelcastInstanceManager(HazelcastInstanceManager hazelcastInstanceManager) {
        this.hazelcastInstanceManager = hazelcastInstanceManager;
    }

    @Activate
    public void init() {
        // Every setter is called before cookieSerializer.init() below, so that call runs with the
        // full configuration.
        SelvenoCookieSerializer cookieSerializer = new SelvenoCookieSerializer();
        // The references default to mandatory, so activation waits until the manager is bound and
        // this call can reach it.
        cookieSerializer.setHazelcastInstance(hazelcastInstanceManager.getHazelcastInstance());
        cookieSerializer.setCookieName(conf.getCookieName());
        cookieSerializer.setCookiePath(conf.getCookiePath());
        cookieSerializer.setCookieMaxAge(conf.getCookieMaxAge());
        cookieSerializer.setUseHttpOnlyCookie(conf.isUseHttpOnlyCookie());
        cookieSerializer.setUseSecureCookie(conf.getUseSecureCookie());
        cookieSerializer.setJvmRoute(conf.getJvmRoute());
        cookieSerializer.setDomainNamePattern(conf.getDomainNamePattern());
        cookieSerializer.init();
        CookieHttpSessionStrategy httpSessionStrategy = new CookieHttpSessionStrategy();
        httpSessionStrategy.setCookieSerializer(cookieSerializer);
        // The repository filter loads and saves sessions through the bound repository, and it
        // reads and writes the session id through the cookie strategy.
        sessionRepositoryFilter = new SessionRepositoryFilter<>(repository);
        sessionRepositoryFilter.setHttpSessionStrategy(httpSessionStrategy);
        // The servlet context comes from the settings singleton, so it must be available by the
        // time the component activates.
        sessionRepositoryFilter.setServletContext(SettingsBean.getInstance().getServletContext());
    }

    /**
     * The container's init hook is left empty because all setup happens in the activate method,
     * which runs once the references are bound.
     */
    @Override
    public void init(FilterConfig filterConfig) {
        // set up on activation
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The lambda is the chain given to the repository filter: when that filter proceeds, the
        // synchronizer gets the wrapped request and response and then calls the real chain, so the
        // repository filter stays the outer one.
        sessionRepositoryFilter.doFilter(request, response,
                (sessionRequest, sessionResponse) -> synchronizerFilter.doFilter(sessionRequest, sessionResponse, chain));
    }

    @Override
    public int getOrder() {
        // Reports the same order value as a stock repository filter.
        return SessionRepositoryFilter.DEFAULT_ORDER;
    }

    @Override
    public void destroy() {
        // nothing held
    }
}
