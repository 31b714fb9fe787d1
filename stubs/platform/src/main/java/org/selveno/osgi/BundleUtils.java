/*
 * Stand-in of the platform: OSGi services looked up in the host's framework, and facts of the modules' bundles (a
 * module's id is its bundle's symbolic name).
 */
package org.selveno.osgi;

import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public final class BundleUtils {

    private static BundleContext context;

    private BundleUtils() {
    }

    /** Set by the host when its framework starts. */
    public static void setContext(BundleContext bundleContext) {
        context = bundleContext;
    }

    /** A service of that type matching the filter (null for any), or null when none is registered. */
    public static <T> T getOsgiService(Class<T> type, String filter) {
        try {
            Collection<ServiceReference<T>> references = context.getServiceReferences(type, filter);
            return references.isEmpty() ? null : context.getService(references.iterator().next());
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A service registered under that class name, or null. */
    public static Object getOsgiService(String className) {
        ServiceReference<?> reference = context.getServiceReference(className);
        return reference == null ? null : context.getService(reference);
    }

    public static String getModuleId(Bundle bundle) {
        return bundle.getSymbolicName();
    }

    public static String getModuleVersion(Bundle bundle) {
        return bundle.getVersion().toString();
    }

    /**
     * A module of the host: a bundle of a jar outside the Maven repository (libraries are bundles of its jars, each at
     * artifactId/version/artifactId-version*.jar there).
     */
    public static boolean isSelvenoModuleBundle(Bundle bundle) {
        return bundle.getBundleId() != 0 && !bundle.getLocation().matches(".*/([^/]+)/([^/]+)/\\1-\\2[^/]*\\.jar");
    }

    public static String getDisplayName(Bundle bundle) {
        return bundle.getSymbolicName() + " [" + bundle.getBundleId() + "]";
    }
}
