package org.selveno.modules.jexperience.admin;

import java.io.IOException;

/**
 * The context server answered an HTTP error status (400 or more); its status turns to ERROR.
 */
public class ContextServerHttpException extends IOException {

    private final int statusCode;

    public ContextServerHttpException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public ContextServerHttpException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
