/* Stand-in of the platform's GraphQL provider module: the changes to one node (type JCRNodeMutation). */
package org.selveno.modules.graphql.provider.dxm.node;

import java.util.List;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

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
    @GraphQLName("addMixins")
    public boolean addMixins(@GraphQLName("mixins") @GraphQLNonNull List<String> mixins) {
        try {
            for (String mixin : mixins) {
                node.addMixin(mixin);
            }
            node.getSession().save();
            return true;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("delete")
    public boolean delete() {
        try {
            JCRSessionWrapper session = node.getSession();
            node.remove();
            session.save();
            return true;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("mutateProperty")
    @GraphQLNonNull
    public GqlJcrMutation.PropertyMutation mutateProperty(@GraphQLName("name") @GraphQLNonNull String name) {
        return new GqlJcrMutation.PropertyMutation(node, name);
    }
}
