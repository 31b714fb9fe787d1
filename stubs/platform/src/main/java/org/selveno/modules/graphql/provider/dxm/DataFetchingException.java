/* Stand-in of the platform's GraphQL provider module: a failure while fetching a field. */
package org.selveno.modules.graphql.provider.dxm;

public class DataFetchingException extends RuntimeException {

    public DataFetchingException(String message) {
        super(message);
    }

    public DataFetchingException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataFetchingException(Throwable cause) {
        super(cause);
    }
}
