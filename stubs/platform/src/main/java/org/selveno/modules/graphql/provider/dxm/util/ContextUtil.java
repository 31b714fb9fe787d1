/* Stand-in of the platform's GraphQL provider: the HTTP request of a query's context. */
package org.selveno.modules.graphql.provider.dxm.util;

import javax.servlet.http.HttpServletRequest;

public final class ContextUtil {

    private ContextUtil() {
    }

    public static HttpServletRequest getHttpServletRequest(Object context) {
        return context instanceof HttpServletRequest ? (HttpServletRequest) context : null;
    }
}
