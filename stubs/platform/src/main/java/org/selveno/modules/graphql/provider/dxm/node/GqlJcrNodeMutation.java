/* Stand-in of the platform's GraphQL provider module: the changes to one node (type JCRNodeMutation). */
package org.selveno.modules.graphql.provider.dxm.node;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import org.selveno.services.content.JCRNodeWrapper;

@GraphQLName("JCRNodeMutation")
public class GqlJcrNodeMutation {

    private final JCRNodeWrapper node;

    public GqlJcrNodeMutation(JCRNodeWrapper node) {
        this.node = node;
    }

    public GqlJcrNode getNode() {
        return new GqlJcrNode(node);
    }

    @GraphQLField
    @GraphQLName("uuid")
    @GraphQLNonNull
    public String getUuid() throws javax.jcr.RepositoryException {
        return node.getIdentifier();
    }
}
