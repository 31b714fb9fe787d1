/* Stand-in of the platform: its permission caches. The stand-in keeps none (roles are read at each check), so the flushes have nothing to drop. */
package org.selveno.utils.security;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.core.security.SelvenoPrivilegeRegistry;
import org.selveno.services.content.JCRTemplate;

public final class AccessManagerUtils {

    private AccessManagerUtils() {
    }

    public static void flushPrivilegesInRoles() {
        // no cache of the roles' privileges
    }

    public static void flushMatchingPermissions() {
        // no cache of permission matches
    }

    /** The name of the privilege in the workspace: {http://www.jcp.org/jcr/1.0}read in live is jcr:read_live. */
    public static String getPrivilegeName(String expandedName, String workspace) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> new SelvenoPrivilegeRegistry(
                    session.getWorkspace().getNamespaceRegistry()).getPrivilegeName(expandedName, workspace));
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The privileges a role (/roles/<role>) grants: the names of its j:permissionNames. */
    public static Set<Privilege> getPermissionsInRole(String role, SelvenoPrivilegeRegistry registry) throws RepositoryException {
        Set<Privilege> privileges = new LinkedHashSet<>();
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            if (session.nodeExists("/roles/" + role) && session.getNode("/roles/" + role).hasProperty("j:permissionNames")) {
                for (Value value : session.getNode("/roles/" + role).getProperty("j:permissionNames").getValues()) {
                    privileges.add(privilege(value.getString()));
                }
            }
            return null;
        });
        return privileges;
    }

    private static Privilege privilege(String name) {
        return (Privilege) Proxy.newProxyInstance(AccessManagerUtils.class.getClassLoader(), new Class<?>[] {Privilege.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                            return name;
                        case "equals":
                            return args[0] instanceof Privilege && name.equals(((Privilege) args[0]).getName());
                        case "hashCode":
                            return name.hashCode();
                        case "toString":
                            return name;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
