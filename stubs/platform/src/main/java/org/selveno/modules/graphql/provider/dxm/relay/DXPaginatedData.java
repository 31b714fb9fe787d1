/* Stand-in of the platform's GraphQL provider module: a page of a relay connection. */
package org.selveno.modules.graphql.provider.dxm.relay;

import graphql.annotations.connection.PaginatedData;

public interface DXPaginatedData<T> extends PaginatedData<T> {
}
