/*
 * Stand-in of the platform's GraphQL provider module: content writes in one workspace, in the current user's
 * session: mutation { jcr(workspace) { mutateNode(pathOrId) { mutateProperty(name) { setValue(value) } } } }. Each
 * write is saved at once; the property interceptors of the content layer run on it.
 */
package org.selveno.modules.graphql.provider.dxm.node;

import java.util.List;

import javax.jcr.RepositoryException;

import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;

@GraphQLName("JCRMutation")
public class GqlJcrMutation {

    private final String workspace;

    public GqlJcrMutation(String workspace) {
        this.workspace = workspace;
    }

    @GraphQLField
    @GraphQLName("mutateNode")
    @GraphQLNonNull
    public NodeMutation mutateNode(@GraphQLName("pathOrId") @GraphQLNonNull String pathOrId) {
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession(workspace, null);
            return new NodeMutation(pathOrId.startsWith("/") ? session.getNode(pathOrId)
                    : session.getNodeByIdentifier(pathOrId));
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }

    @GraphQLName("JCRNodeMutation")
    public static class NodeMutation {

        private final JCRNodeWrapper node;

        NodeMutation(JCRNodeWrapper node) {
            this.node = node;
        }

        @GraphQLField
        @GraphQLName("mutateProperty")
        @GraphQLNonNull
        public PropertyMutation mutateProperty(@GraphQLName("name") @GraphQLNonNull String name) {
            return new PropertyMutation(node, name);
        }
    }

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
        public boolean setValue(@GraphQLName("value") String value) {
            return write(value);
        }

        @GraphQLField
        @GraphQLName("setValues")
        public boolean setValues(@GraphQLName("values") List<String> values) {
            return write(values.toArray(new String[0]));
        }

        @GraphQLField
        @GraphQLName("delete")
        public boolean delete() {
            return write(null);
        }

        private boolean write(Object value) {
            try {
                if (value instanceof String[]) {
                    node.setProperty(name, (String[]) value);
                } else {
                    node.setProperty(name, (String) value);
                }
                node.getSession().save();
                return true;
            } catch (RepositoryException e) {
                try {
                    node.getSession().refresh(false);
                } catch (RepositoryException ignored) {
                    // the session ends with the request
                }
                throw new DataFetchingException(e.getMessage());
            }
        }
    }
}
