/*
 * Adds a field to the GraphQL node type. It exposes the local-site view of a node only when the
 * node carries the locmix:localizedCopy mixin.
 */
package org.selveno.modules.localsite.graphql;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.node.GqlJcrNode;

@GraphQLTypeExtension(GqlJcrNode.class)
public class LocalSiteJCRNodeExtensions {

    private GqlJcrNode source;

    public LocalSiteJCRNodeExtensions(GqlJcrNode source) {
        this.source = source;
    }

    @GraphQLField
    @GraphQLDescription("Local Site Manager API")
    public LocalizedCopyNode asLocalizedNode() throws RepositoryException {
        // Other nodes get null, so clients can use this field to test whether a node is a
        // localized copy.
        if (source.getNode().isNodeType("locmix:localizedCopy")) {
            return new LocalizedCopyNode(source.getNode());
        } else {
            return null;
        }
    }

}
