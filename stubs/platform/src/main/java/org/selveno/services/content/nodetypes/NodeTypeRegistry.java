/* Stand-in of the platform: the node types registered in the content repository. */
package org.selveno.services.content.nodetypes;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;

public class NodeTypeRegistry {

    private static final NodeTypeRegistry INSTANCE = new NodeTypeRegistry();

    public static NodeTypeRegistry getInstance() {
        return INSTANCE;
    }

    public ExtendedNodeType getNodeType(String name) throws RepositoryException {
        return JCRTemplate.getInstance().doExecuteWithSystemSession((JCRSessionWrapper session) ->
                (ExtendedNodeType) session.getWorkspace().getNodeTypeManager().getNodeType(name));
    }

    public boolean hasNodeType(String name) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(
                    (JCRSessionWrapper session) -> session.getWorkspace().getNodeTypeManager().hasNodeType(name));
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
