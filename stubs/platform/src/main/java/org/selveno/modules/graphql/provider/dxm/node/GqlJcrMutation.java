/* Stand-in of the platform's GraphQL provider module: changes to the nodes of one workspace (type JCRMutation). */
package org.selveno.modules.graphql.provider.dxm.node;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRSessionFactory;

@GraphQLName("JCRMutation")
public class GqlJcrMutation {

    private final String workspace;

    public GqlJcrMutation(String workspace) {
        this.workspace = workspace;
    }

    @GraphQLField
    @GraphQLName("mutateNode")
    @GraphQLNonNull
    public GqlJcrNodeMutation mutateNode(@GraphQLName("pathOrId") @GraphQLNonNull String pathOrId) {
        try {
            return new GqlJcrNodeMutation(GqlJcrMutationSupport.getNodeFromPathOrId(
                    JCRSessionFactory.getInstance().getCurrentUserSession(workspace, null), pathOrId));
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }
}
