package org.selveno.modules.marketingfactory.admin;

/**
 * Thrown if the Apache Unomi server is not compatible with this WEM module
 */
public class UnomiVersionException extends Exception {
    /**
     * Leaves the message null.
     */
    public UnomiVersionException() {
    }

    public UnomiVersionException(String message) {
        super(message);
    }
}
