/* Stand-in of the platform's GraphQL provider module: turns a field's DXPaginatedData into a relay connection. */
package org.selveno.modules.graphql.provider.dxm.relay;

import graphql.annotations.connection.PaginatedData;
import graphql.annotations.connection.PaginatedDataConnectionFetcher;
import graphql.schema.DataFetcher;

public class DXPaginatedDataConnectionFetcher<T> extends PaginatedDataConnectionFetcher<T> {

    public DXPaginatedDataConnectionFetcher(DataFetcher<PaginatedData<T>> paginationDataFetcher) {
        super(paginationDataFetcher);
    }
}
