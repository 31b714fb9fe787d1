/*
 * Checks whether the current user, through a live-workspace session in the given language, holds a
 * named permission on the node with the given identifier.
 */
package org.selveno.modules.forms.elasticsearch.util;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;

public class PermissionChecker {

    /**
     * Private so that the class is used only through its static method.
     */
    private PermissionChecker() {

    }

    public static Boolean checkPermission(String permission, String nodeId, Locale language) throws RepositoryException {
        JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("live", language);
        return session.getNodeByIdentifier(nodeId).hasPermission(permission);
    }
}
