/* Stand-in of the platform's GraphQL provider module: a content node in the schema (type JCRNode). */
package org.selveno.modules.graphql.provider.dxm.node;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.services.content.JCRNodeWrapper;

@GraphQLName("JCRNode")
public class GqlJcrNode {

    private final JCRNodeWrapper node;

    public GqlJcrNode(JCRNodeWrapper node) {
        this.node = node;
    }

    public JCRNodeWrapper getNode() {
        return node;
    }

    @GraphQLField
    @GraphQLName("path")
    @GraphQLNonNull
    public String getPath() {
        return node.getPath();
    }
}
