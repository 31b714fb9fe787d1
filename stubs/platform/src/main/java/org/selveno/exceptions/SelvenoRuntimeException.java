/* Stand-in of the platform: its unchecked exception. */
package org.selveno.exceptions;

public class SelvenoRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SelvenoRuntimeException(String message) {
        super(message);
    }

    public SelvenoRuntimeException(Throwable cause) {
        super(cause);
    }

    public SelvenoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
