/* Stand-in of the platform: its checked exception. */
package org.selveno.exceptions;

public class SelvenoException extends Exception {

    private static final long serialVersionUID = 1L;

    public SelvenoException(String message, Throwable cause) {
        super(message, cause);
    }
}
