/*
 * Stand-in of the platform: the servlet filter chain in front of its servlet. It runs the modules' servlet filters
 * (javax.servlet.Filter beans of their Spring contexts and Filter services of OSGi) in their Spring order. A filter
 * service that names a session store (property selveno.session.store) joins only when the setting of that name
 * chooses it; the Spring variants of the session stores are chosen by the same setting, as the modules' profile.
 * After them, once the request's user is signed in (as the platform authenticates before them), run the modules'
 * AbstractServletFilter services whose URL patterns and dispatcher types match the request, in ascending order.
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
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;
import org.selveno.bin.filters.AbstractServletFilter;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

final class HostFilters implements Filter {

    static final String STORE = "selveno.session.store";

    private final List<Filter> moduleFilters;
    private final ServiceTracker<Filter, Filter> services;
    private final ServiceTracker<AbstractServletFilter, AbstractServletFilter> servletFilters;

    HostFilters(List<Filter> moduleFilters, BundleContext platform, String store) throws InvalidSyntaxException {
        this.moduleFilters = moduleFilters;
        String chosen = store.isEmpty() ? "" : "(" + STORE + "=" + store + ")";
        services = new ServiceTracker<>(platform, FrameworkUtil.createFilter("(&(objectClass=" + Filter.class.getName()
                + ")(|(!(" + STORE + "=*))" + chosen + "))"), null);
        services.open(true);
        servletFilters = new ServiceTracker<>(platform, AbstractServletFilter.class, null);
        servletFilters.open(true);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // the filters are set up by their modules
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain servlet)
            throws IOException, ServletException {
        List<Filter> filters = new ArrayList<>(moduleFilters);
        filters.addAll(services.getTracked().values());
        AnnotationAwareOrderComparator.sort(filters);
        run(filters, request, response, (req, resp) -> signedIn((HttpServletRequest) req, resp, servlet));
    }

    private void signedIn(HttpServletRequest request, ServletResponse response, FilterChain servlet)
            throws IOException, ServletException {
        SelvenoUser user = PlatformServlet.authenticate(request, (javax.servlet.http.HttpServletResponse) response);
        if (user == null) {
            // the servlet refuses the credentials
            servlet.doFilter(request, response);
            return;
        }
        String path = request.getRequestURI().substring(request.getContextPath().length());
        List<AbstractServletFilter> filters = new ArrayList<>();
        for (AbstractServletFilter filter : servletFilters.getTracked().values()) {
            if (filter.matches(path, request.getDispatcherType().name())) {
                filters.add(filter);
            }
        }
        filters.sort(Comparator.comparingDouble(AbstractServletFilter::getOrder));
        JCRSessionFactory.getInstance().setCurrentUser(user);
        try {
            run(filters, request, response, servlet);
        } finally {
            JCRSessionFactory.getInstance().closeAllSessions();
        }
    }

    private static void run(List<? extends Filter> filters, ServletRequest request, ServletResponse response,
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
        servletFilters.close();
    }
}
