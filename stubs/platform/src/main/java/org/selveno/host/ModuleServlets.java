/*
 * Stand-in of the platform: the servlets that modules register as OSGi services (javax.servlet.Servlet) with an
 * "alias" property, served at /modules/<alias> as the platform's HTTP whiteboard does.
 */
package org.selveno.host;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

class ModuleServlets extends ServiceTracker<Servlet, Servlet> {

    private final ServletConfig config;

    ModuleServlets(BundleContext context, ServletConfig config) {
        super(context, Servlet.class, null);
        this.config = config;
    }

    @Override
    public Servlet addingService(ServiceReference<Servlet> reference) {
        Servlet servlet = super.addingService(reference);
        try {
            servlet.init(config);
        } catch (ServletException e) {
            throw new IllegalStateException(e);
        }
        return servlet;
    }

    @Override
    public void removedService(ServiceReference<Servlet> reference, Servlet servlet) {
        servlet.destroy();
        super.removedService(reference, servlet);
    }

    /** The servlet whose alias is the path, or a parent of it, or null. */
    Servlet servlet(String path) {
        ServiceReference<Servlet>[] references = getServiceReferences();
        for (int i = 0; references != null && i < references.length; i++) {
            Object alias = references[i].getProperty("alias");
            if (alias != null && path != null && (path.equals(alias) || path.startsWith(alias + "/"))) {
                return getService(references[i]);
            }
        }
        return null;
    }
}
