/*
 * Stand-in of the platform's GraphQL provider module: Query.admin, the root of administration queries. Its fields
 * come from the extensions (@GraphQLTypeExtension(GqlAdminQuery.class)); the root is offered when one extends it.
 */
package org.selveno.modules.graphql.provider.dxm.admin;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLName("AdminQuery")
public class GqlAdminQuery {

    @GraphQLTypeExtension(DXGraphQLProvider.Query.class)
    public static class Root {

        private Root() {
        }

        @GraphQLField
        @GraphQLName("admin")
        public static GqlAdminQuery getAdmin() {
            return new GqlAdminQuery();
        }
    }
}
