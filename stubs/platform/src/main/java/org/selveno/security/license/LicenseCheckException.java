/* Stand-in of the platform: thrown when a licensed feature is refused. */
package org.selveno.security.license;

public class LicenseCheckException extends Exception {

    public LicenseCheckException(String message) {
        super(message);
    }
}
