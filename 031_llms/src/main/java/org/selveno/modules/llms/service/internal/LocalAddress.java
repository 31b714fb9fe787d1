package org.selveno.modules.llms.service.internal;

import javax.servlet.http.HttpServletRequest;

/**
 * The local HTTP origin of this server, for fetches the module makes against
 * itself rather than through its public address.
 */
public final class LocalAddress {

    private LocalAddress() {
    }

    /** The local HTTP origin, built from the current request's local port (8080 when unknown). */
    public static String of(HttpServletRequest request) {
        // A null request, or one reporting no positive local port, falls back to 8080; the origin
        // is always plain http on loopback.
        int port = request != null && request.getLocalPort() > 0 ? request.getLocalPort() : 8080;
        return "http://127.0.0.1:" + port;
    }
}
