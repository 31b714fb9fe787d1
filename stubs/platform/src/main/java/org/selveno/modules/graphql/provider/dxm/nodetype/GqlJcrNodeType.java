/* Stand-in of the platform's GraphQL provider: a node type as a GraphQL object. */
package org.selveno.modules.graphql.provider.dxm.nodetype;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.services.content.nodetypes.ExtendedNodeType;

@GraphQLName("JCRNodeType")
public class GqlJcrNodeType {

    private final ExtendedNodeType nodeType;

    public GqlJcrNodeType(ExtendedNodeType nodeType) {
        this.nodeType = nodeType;
    }

    @GraphQLField
    @GraphQLNonNull
    public String getName() {
        return nodeType.getName();
    }
}
