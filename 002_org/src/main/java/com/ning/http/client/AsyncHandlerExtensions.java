/*
 * Declares eight void callback hooks for connection, pooling, request, retry, DNS and TLS events;
 * only onSendRequest takes an argument, typed as Object.
 */
package com.ning.http.client;

public interface AsyncHandlerExtensions {

    void onOpenConnection();

    void onConnectionOpen();

    void onPoolConnection();

    void onConnectionPooled();

    void onSendRequest(Object request);

    void onRetry();

    void onDnsResolved();

    void onSslHandshakeCompleted();
}
