package org.selveno.modules.forge.migration;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.utils.security.AccessManagerUtils;

/** Helpers to read and write the permissions granted to a role. */
final class RolePermissions {

    static final String ROLES_PATH = "/roles";
    static final String PERMISSION_NAMES = "j:permissionNames";
    static final String PERMISSIONS = "j:permissions";

    private RolePermissions() {
    }

    static String rolePath(String roleName) {
        // The name is not checked, so a name containing a slash yields a deeper path.
        return ROLES_PATH + "/" + roleName;
    }

    /** The permissions granted to {@code role}, which must use the {@code j:permissionNames} property. */
    static String[] names(JCRNodeWrapper role) throws RepositoryException {
        // getProperty throws when the property is missing, so callers check hasProperty first.
        JCRValueWrapper[] values = role.getProperty(PERMISSION_NAMES).getValues();
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].getString();
        }
        return names;
    }

    /** Saves the session and flushes Selveno's permission caches so the change is enforced at once. */
    static void saveAndFlush(JCRSessionWrapper session) throws RepositoryException {
        session.save();
        // Both flushes come after the save, so the caches reload the saved role rather than the
        // previous one.
        AccessManagerUtils.flushPrivilegesInRoles();
        AccessManagerUtils.flushMatchingPermissions();
    }
}
