package org.selveno.modules.augmentedsearch;

/**
 * Thrown when no Elasticsearch connection can be used: none configured, not answering, or not licensed.
 */
public class ESNotConnectedException extends Exception {
    private static final long serialVersionUID = -2675303214125633512L;

    public ESNotConnectedException(String message) {
        super(message);
    }
}
