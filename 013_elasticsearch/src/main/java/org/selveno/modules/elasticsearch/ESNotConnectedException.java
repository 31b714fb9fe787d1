package org.selveno.modules.elasticsearch;

/**
 * Checked exception thrown when no Elasticsearch client is available: the connection is not configured, or its
 * connector service is not registered.
 */
public class ESNotConnectedException extends Exception {

    private static final long serialVersionUID = -1190377255373620442L;

    public ESNotConnectedException(String message) {
        super(message);
    }
}
