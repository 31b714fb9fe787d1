/* Stand-in of the platform's GraphQL provider module: node lookups in one workspace, in the current user's session. */
package org.selveno.modules.graphql.provider.dxm.node;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;

@GraphQLName("JCRQuery")
public class GqlJcrQuery {

    private final String workspace;

    public GqlJcrQuery(String workspace) {
        this.workspace = workspace;
    }

    @GraphQLField
    @GraphQLName("nodeByPath")
    @GraphQLNonNull
    public GqlJcrNode getNodeByPath(@GraphQLName("path") @GraphQLNonNull String path) {
        try {
            return new GqlJcrNode(session().getNode(path));
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLField
    @GraphQLName("nodeById")
    @GraphQLNonNull
    public GqlJcrNode getNodeById(@GraphQLName("uuid") @GraphQLNonNull String uuid) {
        try {
            return new GqlJcrNode(session().getNodeByIdentifier(uuid));
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    private JCRSessionWrapper session() throws RepositoryException {
        return JCRSessionFactory.getInstance().getCurrentUserSession(workspace, null);
    }
}
