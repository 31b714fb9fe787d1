/*
 * Stand-in of the platform: a servlet filter that a module registers as an OSGi service. The host runs it in front
 * of its servlet for the requests whose path matches one of its URL patterns ("/files/*" or an exact path) and whose
 * dispatcher type it names, in ascending order.
 */
package org.selveno.bin.filters;

import java.util.Set;

import javax.servlet.Filter;

public abstract class AbstractServletFilter implements Filter {

    private String filterName;
    private String[] urlPatterns = {"/*"};
    private Set<String> dispatcherTypes = Set.of("REQUEST");
    private float order;

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String[] getUrlPatterns() {
        return urlPatterns;
    }

    public void setUrlPatterns(String[] urlPatterns) {
        this.urlPatterns = urlPatterns;
    }

    public Set<String> getDispatcherTypes() {
        return dispatcherTypes;
    }

    public void setDispatcherTypes(Set<String> dispatcherTypes) {
        this.dispatcherTypes = dispatcherTypes;
    }

    public float getOrder() {
        return order;
    }

    public void setOrder(float order) {
        this.order = order;
    }

    /** Whether the filter applies to a request of that path (below the context path) and dispatcher type. */
    public boolean matches(String path, String dispatcherType) {
        if (!dispatcherTypes.contains(dispatcherType)) {
            return false;
        }
        for (String pattern : urlPatterns) {
            if (pattern.equals("/*") || pattern.equals(path)
                    || pattern.endsWith("/*") && path.startsWith(pattern.substring(0, pattern.length() - 1))) {
                return true;
            }
        }
        return false;
    }
}
