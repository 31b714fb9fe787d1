/*
 * Stand-in of the platform's GraphQL provider module: changes to the content of one workspace, in the current
 * user's session, each saved as it is made.
 */
package org.selveno.modules.graphql.provider.dxm.node;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;

@GraphQLName("JCRMutation")
public class GqlJcrMutation {

    /** The types of property values. */
    @GraphQLName("JCRPropertyType")
    public enum PropertyTypeName {
        STRING, BINARY, LONG, DOUBLE, DATE, BOOLEAN, NAME, PATH, REFERENCE, WEAKREFERENCE, URI, DECIMAL
    }

    private final String workspace;

    public GqlJcrMutation(NodeQueryExtensions.Workspace workspace) {
        this.workspace = workspace == null ? "default" : workspace.getValue();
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

    /** Changes to one property of a node. */
    @GraphQLName("JCRPropertyMutation")
    public static class PropertyMutation {

        private final JCRNodeWrapper node;
        private final String name;

        PropertyMutation(JCRNodeWrapper node, String name) {
            this.node = node;
            this.name = name;
        }

        @GraphQLField
        @GraphQLName("setValue")
        public boolean setValue(@GraphQLName("type") PropertyTypeName type,
                @GraphQLName("value") @GraphQLNonNull String value) {
            try {
                int jcrType = PropertyType.STRING;
                for (int i = PropertyType.STRING; type != null && i <= PropertyType.DECIMAL; i++) {
                    if (PropertyType.nameFromValue(i).equalsIgnoreCase(type.name())) {
                        jcrType = i;
                    }
                }
                node.setProperty(name, value, jcrType);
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
                node.getProperty(name).remove();
                node.getSession().save();
                return true;
            } catch (RepositoryException e) {
                throw new DataFetchingException(e);
            }
        }
    }
}
