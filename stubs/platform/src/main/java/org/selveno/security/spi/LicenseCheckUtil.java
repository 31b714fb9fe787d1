/* Stand-in of the platform's licence check: it holds no licence, so every feature is refused. */
package org.selveno.security.spi;

import org.selveno.security.license.LicenseCheckerService;

public final class LicenseCheckUtil {

    private LicenseCheckUtil() {
    }

    public static boolean isAllowed(String featureId) {
        return LicenseCheckerService.Stub.isAllowed(featureId);
    }
}
