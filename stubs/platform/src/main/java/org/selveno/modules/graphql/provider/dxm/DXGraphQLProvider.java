/* Stand-in of the platform's GraphQL provider module: the roots of the schema that extensions extend. */
package org.selveno.modules.graphql.provider.dxm;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrMutation;
import org.selveno.modules.graphql.provider.dxm.node.GqlJcrQuery;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;

public final class DXGraphQLProvider {

    private DXGraphQLProvider() {
    }

    @GraphQLName("Query")
    public static class Query {

        /** The content of a workspace, "default" (the default) or "live". */
        @GraphQLField
        @GraphQLName("jcr")
        public static GqlJcrQuery getJcr(@GraphQLName("workspace") String workspace) {
            return new GqlJcrQuery(workspace == null ? "default" : workspace);
        }
    }

    @GraphQLName("Mutation")
    public static class Mutation {

        /** Changes to the content of a workspace, EDIT (the default) or LIVE. */
        @GraphQLField
        @GraphQLName("jcr")
        public static GqlJcrMutation getJcr(@GraphQLName("workspace") NodeQueryExtensions.Workspace workspace) {
            return new GqlJcrMutation(workspace);
        }
    }
}
