/* Stand-in of the platform: the node types known to the content repository (the platform's and the modules'). */
package org.selveno.services.content.nodetypes;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRTemplate;

public final class NodeTypeRegistry {

    private static final NodeTypeRegistry INSTANCE = new NodeTypeRegistry();

    public static NodeTypeRegistry getInstance() {
        return INSTANCE;
    }

    public boolean hasNodeType(String name) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(
                    session -> session.getWorkspace().getNodeTypeManager().hasNodeType(name));
        } catch (RepositoryException e) {
            return false;
        }
    }
}
