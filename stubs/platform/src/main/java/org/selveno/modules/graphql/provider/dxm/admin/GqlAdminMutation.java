/*
 * Stand-in of the platform's GraphQL provider module: Mutation.admin, the root of administration mutations. Its
 * fields come from the extensions (@GraphQLTypeExtension(GqlAdminMutation.class)); the root is offered when one extends it.
 */
package org.selveno.modules.graphql.provider.dxm.admin;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;

@GraphQLName("AdminMutation")
public class GqlAdminMutation {

    @GraphQLTypeExtension(DXGraphQLProvider.Mutation.class)
    public static class Root {

        private Root() {
        }

        @GraphQLField
        @GraphQLName("admin")
        public static GqlAdminMutation getAdmin() {
            return new GqlAdminMutation();
        }
    }
}
