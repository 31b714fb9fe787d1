/* Stand-in of the platform: a content session bound to a platform user and a content language. */
package org.selveno.services.content;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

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

    /** Saves; the operation type tells the platform's listeners what made the changes. */
    default void save(int operationType) throws RepositoryException {
        save();
    }

    /** Identifiers of copied nodes by those of their sources, kept for the session's life. */
    Map<String, String> getUuidMapping();

    SelvenoUser getUser();

    /** The locale whose values are read where the session's locale has none. */
    Locale getFallbackLocale();

    void setFallbackLocale(Locale fallbackLocale);

    /**
     * The node of the session's user, or null for a system session without a user or a guest. As on the platform,
     * user nodes are in the live workspace too: a live session copies the user's node there when it is missing.
     */
    default JCRUserNode getUserNode() throws RepositoryException {
        if (getUser() == null) {
            return null;
        }
        String path = getUser().getLocalPath();
        if (!nodeExists(path) && !"default".equals(getWorkspace().getName())) {
            String copied = nodeExists("/users") ? path : "/users";
            try {
                getWorkspace().clone("default", copied, copied, false);
            } catch (javax.jcr.PathNotFoundException e) {
                return null;
            }
        }
        return nodeExists(path) ? (JCRUserNode) getNode(path) : null;
    }

    /** Checks the node out when it is versioned and checked in. */
    default void checkout(Node node) throws RepositoryException {
        if (!node.isCheckedOut()) {
            getWorkspace().getVersionManager().checkout(node.getPath());
        }
    }

    /** Whether this is a system session (opened by the platform, not for a request's user). */
    boolean isSystem();

    /** The session of the provider: the stand-in's one provider is the repository, whose session this is. */
    default Session getProviderSession(JCRStoreProvider provider) {
        return this;
    }

    /** The date that a preview shows content at; null: now (the stand-in previews no other date). */
    default Calendar getPreviewDate() {
        return null;
    }
}
