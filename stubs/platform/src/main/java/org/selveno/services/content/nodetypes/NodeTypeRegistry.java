/* Stand-in of the platform: the node types registered in the content repository. */
package org.selveno.services.content.nodetypes;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;

public class NodeTypeRegistry {

    private static final NodeTypeRegistry INSTANCE = new NodeTypeRegistry();
    private JCRSessionWrapper typesSession;

    public static NodeTypeRegistry getInstance() {
        return INSTANCE;
    }

    public boolean hasNodeType(String name) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(
                    (JCRSessionWrapper session) -> session.getWorkspace().getNodeTypeManager().hasNodeType(name));
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registered node type of that name (read in a session that stays open, as the type keeps using it). */
    public synchronized ExtendedNodeType getNodeType(String name) throws NoSuchNodeTypeException {
        try {
            if (typesSession == null) {
                typesSession = JCRSessionFactory.getInstance().login(null, "default", null);
            }
            return (ExtendedNodeType) typesSession.getWorkspace().getNodeTypeManager().getNodeType(name);
        } catch (NoSuchNodeTypeException e) {
            throw e;
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registered node type of that name; the stand-in's node types all come from the CND of the repository. */
    public ExtendedNodeType getNodeType(String name, boolean checkPermissions) throws NoSuchNodeTypeException {
        return getNodeType(name);
    }
}
