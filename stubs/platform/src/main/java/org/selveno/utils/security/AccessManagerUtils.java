/* Stand-in of the platform: its permission caches. The stand-in keeps none (roles are read at each check), so the flushes have nothing to drop. */
package org.selveno.utils.security;

public final class AccessManagerUtils {

    private AccessManagerUtils() {
    }

    public static void flushPrivilegesInRoles() {
        // no cache of the roles' privileges
    }

    public static void flushMatchingPermissions() {
        // no cache of permission matches
    }
}
