/* Stand-in of the platform's GraphQL provider module: the workspaces as queries and mutations name them. */
package org.selveno.modules.graphql.provider.dxm.node;

import graphql.annotations.annotationTypes.GraphQLName;

public final class NodeQueryExtensions {

    private NodeQueryExtensions() {
    }

    @GraphQLName("Workspace")
    public enum Workspace {
        EDIT("default"), LIVE("live");

        private final String value;

        Workspace(String value) {
            this.value = value;
        }

        /** The repository's name of the workspace. */
        public String getValue() {
            return value;
        }
    }
}
