/* Stand-in of the platform: its checked exception. */
package org.selveno.exceptions;

public class SelvenoException extends Exception {

    private static final long serialVersionUID = 1L;

    public SelvenoException(String message, Throwable cause) {
        super(message, cause);
    }

    /** A failure with a message for the user, a message for the log, and its error and user codes. */
    public SelvenoException(String message, String userErrorMessage, int errorCode, int userErrorCode) {
        super(message);
    }
}
