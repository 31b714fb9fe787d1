package org.selveno.modules.contentmanager.license;

import org.selveno.security.license.LicenseCheckerService;

/**
 * Asks the platform's licence service whether the content manager is licensed.
 */
public final class LicenseChecker {

    private static final String FEATURE = "org.selveno.contentManager";

    private LicenseChecker() {
    }

    public static boolean isAllowed() {
        return LicenseCheckerService.Stub.isAllowed(FEATURE);
    }
}
