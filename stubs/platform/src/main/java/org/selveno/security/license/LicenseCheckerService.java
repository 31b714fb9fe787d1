/* Stand-in of the platform's licence service: it holds no licence, so every feature is refused. */
package org.selveno.security.license;

public interface LicenseCheckerService {

    final class Stub {

        private Stub() {
        }

        public static boolean isAllowed(String featureId) {
            return false;
        }
    }
}
