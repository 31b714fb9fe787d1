/* Stand-in of the platform's GraphQL provider module: a failure shown to the client, with extensions of its own. */
package org.selveno.modules.graphql.provider.dxm;

import java.util.Map;

public class BaseGqlClientException extends DataFetchingException {

    private final Map<String, Object> extensions;

    public BaseGqlClientException(String message, Throwable cause, Map<String, Object> extensions) {
        super(message, cause);
        this.extensions = extensions;
    }

    /** What the error's "extensions" hold in the answer. */
    public Map<String, Object> getExtensions() {
        return extensions;
    }
}
