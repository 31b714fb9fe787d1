/* Stand-in of the platform's GraphQL provider module: the HTTP request and response behind a GraphQL execution. */
package org.selveno.modules.graphql.provider.dxm.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import graphql.GraphQLContext;

public final class ContextUtil {

    private ContextUtil() {
    }

    /** The request of the GraphQLContext, or of the older generation's context object (getContext()). */
    public static HttpServletRequest getHttpServletRequest(Object context) {
        if (context instanceof graphql.servlet.GraphQLContext) {
            return ((graphql.servlet.GraphQLContext) context).getRequest().orElse(null);
        }
        return context instanceof GraphQLContext ? ((GraphQLContext) context).get(HttpServletRequest.class) : null;
    }

    /** The response the query answers on, when the context holds one (key "response"). */
    public static HttpServletResponse getHttpServletResponse(Object context) {
        if (context instanceof Map) {
            Object response = ((Map<?, ?>) context).get("response");
            return response instanceof HttpServletResponse ? (HttpServletResponse) response : null;
        }
        return null;
    }
}
