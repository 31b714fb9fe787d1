/*
 * Stand-in of the platform: the servlet filter chain in front of its servlet. It runs the modules' servlet filters
 * (AbstractServletFilter services of OSGi) whose URL patterns and dispatcher types match the request, in ascending
 * order, for the user the request signs in (as the platform authenticates before the modules' filters run).
 */
package org.selveno.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.bin.filters.AbstractServletFilter;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;

final class HostFilters implements Filter {

    private final ServiceTracker<AbstractServletFilter, AbstractServletFilter> services;

    HostFilters(BundleContext platform) {
        services = new ServiceTracker<>(platform, AbstractServletFilter.class, null);
        services.open(true);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // the filters are set up by their modules
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain servlet)
            throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        SelvenoUser user = PlatformServlet.authenticate(http);
        if (user == null) {
            // the servlet refuses the credentials
            servlet.doFilter(request, response);
            return;
        }
        JCRSessionFactory.getInstance().setCurrentUser(user);
        String path = http.getRequestURI().substring(http.getContextPath().length());
        List<AbstractServletFilter> filters = new ArrayList<>();
        for (AbstractServletFilter filter : services.getTracked().values()) {
            if (filter.matches(path, request.getDispatcherType().name())) {
                filters.add(filter);
            }
        }
        filters.sort(Comparator.comparingDouble(AbstractServletFilter::getOrder));
        try {
            run(filters, request, response, servlet);
        } finally {
            JCRSessionFactory.getInstance().closeAllSessions();
        }
    }

    private static void run(List<AbstractServletFilter> filters, ServletRequest request, ServletResponse response,
            FilterChain servlet) throws IOException, ServletException {
        new FilterChain() {
            private int next;

            @Override
            public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
                if (next < filters.size()) {
                    filters.get(next++).doFilter(req, resp, this);
                } else {
                    servlet.doFilter(req, resp);
                }
            }
        }.doFilter(request, response);
    }

    @Override
    public void destroy() {
        services.close();
    }
}
