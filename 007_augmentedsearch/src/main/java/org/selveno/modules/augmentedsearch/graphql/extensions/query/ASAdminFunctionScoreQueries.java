/*
 * Exposes a GraphQL query type whose single field lists the configured function score functions as
 * a paginated connection. Each entry from FunctionScoreConfig is turned into a GqlFunctionScore
 * carrying its id, description and JSON string. The resulting list is handed to PaginationHelper
 * together with the fetching environment, so the request's paging arguments apply to it.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.query;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.connection.GraphQLConnection;
import graphql.schema.DataFetchingEnvironment;

import java.util.stream.Collectors;

import org.selveno.modules.augmentedsearch.graphql.extensions.models.functionscore.GqlFunctionScore;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConfig;
import org.selveno.modules.graphql.provider.dxm.relay.DXPaginatedData;
import org.selveno.modules.graphql.provider.dxm.relay.DXPaginatedDataConnectionFetcher;
import org.selveno.modules.graphql.provider.dxm.relay.PaginationHelper;

@GraphQLName("ASAdminFunctionScoreQueries")
@GraphQLDescription("Function score admin entry point")
public class ASAdminFunctionScoreQueries {

    public ASAdminFunctionScoreQueries() {
    }

    @GraphQLField
    @GraphQLName("functions")
    @GraphQLDescription("List available function score functions")
    @GraphQLConnection(connectionFetcher = DXPaginatedDataConnectionFetcher.class)
    public DXPaginatedData<GqlFunctionScore> getFunctions(DataFetchingEnvironment environment) {
        // The full list is built in memory before pagination, so every request converts all
        // configured functions first.
        return PaginationHelper.paginate(FunctionScoreConfig.getFunctionScores().stream()
            .map(fs -> new GqlFunctionScore(fs.getId(), fs.getDescription(), fs.getJsonStr()))
            .collect(Collectors.toList()), environment);
    }
}
