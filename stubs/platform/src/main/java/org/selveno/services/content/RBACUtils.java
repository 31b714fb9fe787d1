/* Stand-in of the platform: role-based access helpers. */
package org.selveno.services.content;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public final class RBACUtils {

    private RBACUtils() {
    }

    /**
     * Adds the permission node to the role's j:permissions (weak references), unsaved; false when the role already
     * has it.
     */
    public static boolean grantPermissionToRole(String permissionPath, String rolePath, JCRSessionWrapper session)
            throws RepositoryException {
        JCRNodeWrapper role = session.getNode(rolePath);
        String permission = session.getNode(permissionPath).getIdentifier();
        List<Value> values = new ArrayList<>();
        if (role.hasProperty("j:permissions")) {
            for (Value value : role.getProperty("j:permissions").getValues()) {
                if (value.getString().equals(permission)) {
                    return false;
                }
                values.add(value);
            }
        }
        values.add(session.getValueFactory().createValue(permission, PropertyType.WEAKREFERENCE));
        role.setProperty("j:permissions", values.toArray(new Value[0]));
        return true;
    }
}
