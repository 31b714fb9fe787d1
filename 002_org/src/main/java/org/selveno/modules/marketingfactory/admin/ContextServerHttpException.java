package org.selveno.modules.marketingfactory.admin;

import java.io.IOException;

/**
 * Thrown when Apache Unomi answers a request with a status other than 2xx
 */
public class ContextServerHttpException extends IOException {
    private final int statusCode;

    public ContextServerHttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
