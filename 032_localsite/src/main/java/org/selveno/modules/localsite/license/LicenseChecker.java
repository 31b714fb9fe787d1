/*
 * Gates startup on a license check: start throws a RuntimeException unless
 * LicenseCheckerService.Stub allows the FEATURE key.
 */
package org.selveno.modules.localsite.license;

import org.selveno.security.license.LicenseCheckerService;

public class LicenseChecker {
    private static final String FEATURE = "org.selveno.localSiteManager";

    public void start() {

        // The exception is unchecked, so callers of start need no throws clause to let it abort
        // startup.
        if (!isAllowed()) {
            throw new RuntimeException("License invalid");
        }
    }

    public static boolean isAllowed() {
        return LicenseCheckerService.Stub.isAllowed(FEATURE);
    }
}
