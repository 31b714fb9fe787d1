/* Stand-in of the platform's GraphQL provider module: the HTTP request behind a GraphQL execution. */
package org.selveno.modules.graphql.provider.dxm.util;

import javax.servlet.http.HttpServletRequest;

import graphql.GraphQLContext;

public final class ContextUtil {

    private ContextUtil() {
    }

    public static HttpServletRequest getHttpServletRequest(GraphQLContext context) {
        return context.get(HttpServletRequest.class);
    }
}
