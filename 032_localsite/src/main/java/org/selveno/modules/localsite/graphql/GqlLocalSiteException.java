/*
 * Exposes a local-site failure to GraphQL clients. It reuses the cause's message and passes the
 * given extension entries through with the error.
 */
package org.selveno.modules.localsite.graphql;

import java.util.Map;

import org.selveno.modules.graphql.provider.dxm.BaseGqlClientException;

public class GqlLocalSiteException extends BaseGqlClientException {
    public GqlLocalSiteException(Exception cause, Map<String, Object> extensions) {
        super(cause.getMessage(), cause, extensions);
    }
}
