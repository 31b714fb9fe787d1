/* Stand-in of the platform's GraphQL provider module: a failure shown to the client, with extensions of its own. */
package org.selveno.modules.graphql.provider.dxm;

import java.util.Map;

import graphql.ErrorType;

public class BaseGqlClientException extends DataFetchingException {

    private final Map<String, Object> extensions;
    private ErrorType errorType;

    public BaseGqlClientException(String message, Throwable cause, Map<String, Object> extensions) {
        super(message, cause);
        this.extensions = extensions;
    }

    /** A failure of the client's input, of that GraphQL error type. */
    public BaseGqlClientException(String message, ErrorType errorType) {
        this(message, null, null);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /** What the error's "extensions" hold in the answer. */
    public Map<String, Object> getExtensions() {
        return extensions;
    }
}
