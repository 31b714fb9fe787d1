package org.selveno.modules.formfactory.elasticsearch.util;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;

public class PermissionChecker {
    /**
     * Static helpers only.
     */
    private PermissionChecker() {
    }

    /**
     * Helper method which checks user permission level on a given node identified.
     *
     * @param permission {String} permission to check
     * @param nodeId     {String} node identifier
     * @param language   {Locale} user's language
     * @return whether the current JCR user has the given permission on this node.
     * @throws RepositoryException
     */
    public static Boolean checkPermission(String permission, String nodeId, Locale language)
            throws RepositoryException {
        // Always reads the "live" workspace, so permissions on the published node apply.
        JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("live", language);
        // A missing or unreadable node throws rather than returning false.
        return session.getNodeByIdentifier(nodeId).hasPermission(permission);
    }
}
