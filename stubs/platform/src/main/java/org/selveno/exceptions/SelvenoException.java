/* Stand-in of the platform: its checked exception. */
package org.selveno.exceptions;

public class SelvenoException extends Exception {

    public SelvenoException(String message) {
        super(message);
    }
}
