/* Stand-in of the platform: facts of the modules' bundles. A module's id is its bundle's symbolic name. */
package org.selveno.osgi;

import org.osgi.framework.Bundle;

public final class BundleUtils {

    private BundleUtils() {
    }

    public static String getModuleId(Bundle bundle) {
        return bundle.getSymbolicName();
    }

    public static String getModuleVersion(Bundle bundle) {
        return bundle.getVersion().toString();
    }
}
