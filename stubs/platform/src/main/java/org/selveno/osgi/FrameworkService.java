/* Stand-in of the platform: the host's OSGi framework. */
package org.selveno.osgi;

import org.osgi.framework.BundleContext;

public final class FrameworkService {

    private static BundleContext bundleContext;

    private FrameworkService() {
    }

    /** Set by the host when its framework starts. */
    public static void setBundleContext(BundleContext context) {
        bundleContext = context;
    }

    public static BundleContext getBundleContext() {
        return bundleContext;
    }
}
