/* Stand-in of the platform: a content session bound to a platform user and a content language. */
package org.selveno.services.content;

import java.util.Locale;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.usermanager.SelvenoUser;

public interface JCRSessionWrapper extends Session {

    @Override
    JCRNodeWrapper getNode(String absPath) throws RepositoryException;

    @Override
    JCRNodeWrapper getNodeByIdentifier(String id) throws RepositoryException;

    @Override
    JCRNodeWrapper getNodeByUUID(String uuid) throws RepositoryException;

    @Override
    JCRWorkspaceWrapper getWorkspace();

    Locale getLocale();

    SelvenoUser getUser();

    /** The node of the session's user, read in this session. */
    default JCRUserNode getUserNode() throws RepositoryException {
        return (JCRUserNode) getNode(getUser().getLocalPath());
    }

    /** Checks the node out when it is versioned and checked in. */
    default void checkout(Node node) throws RepositoryException {
        if (!node.isCheckedOut()) {
            getWorkspace().getVersionManager().checkout(node.getPath());
        }
    }

    /** Saves; the platform's operation type (which listeners see) is not kept by the stand-in. */
    default void save(int operationType) throws RepositoryException {
        save();
    }
    /** Whether this is a system session (opened by the platform, not for a request's user). */
    boolean isSystem();
}
