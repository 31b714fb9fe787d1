/* Stand-in of the platform: OSGi services looked up from code that is not a component. */
package org.selveno.osgi;

import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public final class BundleUtils {

    private static BundleContext context;

    private BundleUtils() {
    }

    /** Set by the host once the framework runs. */
    public static void setContext(BundleContext bundleContext) {
        context = bundleContext;
    }

    /** The service of that type (matching the LDAP filter when it is not null), or null. */
    public static <T> T getOsgiService(Class<T> type, String filter) {
        try {
            Collection<ServiceReference<T>> references = context.getServiceReferences(type, filter);
            return references.isEmpty() ? null : context.getService(references.iterator().next());
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
