/*
 * Stand-in of the platform: the module servlets (the whiteboard). A javax.servlet.Servlet registered in OSGi with an
 * "alias" property answers /modules{alias} and the paths below it; it sees /modules{alias} as its servlet path and
 * the rest as its path info.
 */
package org.selveno.host;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

class ModuleServlets extends ServiceTracker<Servlet, Servlet> {

    private final ServletContext servletContext;

    ModuleServlets(BundleContext context, ServletContext servletContext) {
        super(context, Servlet.class, null);
        this.servletContext = servletContext;
        open();
    }

    @Override
    public Servlet addingService(ServiceReference<Servlet> reference) {
        Servlet servlet = super.addingService(reference);
        String alias = String.valueOf(reference.getProperty("alias"));
        try {
            servlet.init(new ServletConfig() {
                public String getServletName() {
                    return alias;
                }

                public ServletContext getServletContext() {
                    return servletContext;
                }

                public String getInitParameter(String name) {
                    return null;
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            });
        } catch (ServletException e) {
            throw new IllegalStateException("Servlet " + alias + " failed to start", e);
        }
        return servlet;
    }

    /** Hands the request to the servlet whose alias starts its path; false when there is none. */
    boolean serve(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        for (Map.Entry<ServiceReference<Servlet>, Servlet> entry : getTracked().entrySet()) {
            String alias = String.valueOf(entry.getKey().getProperty("alias"));
            if (path.equals(alias) || path.startsWith(alias + "/")) {
                entry.getValue().service(new HttpServletRequestWrapper(req) {
                    @Override
                    public String getServletPath() {
                        return "/modules" + alias;
                    }

                    @Override
                    public String getPathInfo() {
                        return path.length() > alias.length() ? path.substring(alias.length()) : null;
                    }
                }, resp);
                return true;
            }
        }
        return false;
    }
}
