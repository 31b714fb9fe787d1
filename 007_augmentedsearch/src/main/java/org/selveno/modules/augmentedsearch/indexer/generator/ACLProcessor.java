/*
 * Works out which principals may read a node and which roles appear on it, and which workspaces a
 * role grants read access in. extractACLs reads the node's effective ACL entries and checks each
 * GRANT role's privileges against the jcr:all and jcr:read privilege names cached per workspace in
 * a static map. Principals that pass are resolved through the user and group manager services to
 * repository paths. Separately, the getWorkspaceNamesWithReadAccess overloads scan a role node's
 * j:permissionNames for jcr:read_ or jcr:all_ entries and return the workspace suffixes. All state
 * is static and read-only after class loading.
 */
package org.selveno.modules.augmentedsearch.indexer.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.security.Privilege;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.core.security.SelvenoPrivilegeRegistry;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.selveno.utils.security.AccessManagerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to analyze nodes ACL and their role based mapping to JCR permissions.
 * 
 * 
 */
public class ACLProcessor {

    private static final Logger logger = LoggerFactory.getLogger(ACLProcessor.class);

    /**
     * Only the default and live workspaces have entries; for any other workspace get returns null,
     * which makes hasAtLeastOnePermission false, so no principal is collected there.
     */
    private static final Map<String, List<String>> readPermissionNamesMap = new HashMap<String, List<String>>();

    static {
        // jcr:all and jcr:read privilege names for the 'default' and 'live' workspaces
        readPermissionNamesMap.put("default", Arrays.asList(AccessManagerUtils.getPrivilegeName("{http://www.jcp.org/jcr/1.0}all", "default"),
                AccessManagerUtils.getPrivilegeName("{http://www.jcp.org/jcr/1.0}read", "default")));

        readPermissionNamesMap.put("live", Arrays.asList(AccessManagerUtils.getPrivilegeName("{http://www.jcp.org/jcr/1.0}all", "live"),
                AccessManagerUtils.getPrivilegeName("{http://www.jcp.org/jcr/1.0}read", "live")));
    }

    /**
     * Make the constructor private so that this class cannot be
     * instantiated.
     **/
    private ACLProcessor() {
        // Throwing here also blocks instantiation through reflection, not just through normal
        // calls.
        throw new IllegalStateException("Utility class");
    }

    public static ACLNodeData extractACLs(JCRNodeWrapper node) throws RepositoryException {
        Map<String, Map<String, String>> aclEntries = node.getActualAclEntries();
        // The registry is built from the session's namespace registry so role permissions can be
        // resolved to Privilege objects for this repository.
        SelvenoPrivilegeRegistry privilegeRegistry = new SelvenoPrivilegeRegistry(node.getSession().getWorkspace().getNamespaceRegistry());
        return extractRolesAndAclsGrantingReadPermission(node, privilegeRegistry, aclEntries);
    }

    private static ACLNodeData extractRolesAndAclsGrantingReadPermission(JCRNodeWrapper node, SelvenoPrivilegeRegistry privilegeRegistry,
            Map<String, Map<String, String>> aclEntries) throws RepositoryException {
        String workspace = node.getSession().getWorkspace().getName();
        // The privilege names compared against must belong to the workspace the node's session is
        // in, since names differ per workspace.
        List<String> readPermissionNames = readPermissionNamesMap.get(workspace);
        Set<Map.Entry<String, Map<String, String>>> entries = aclEntries.entrySet();

        SelvenoUserManagerService userManagerService = ServicesRegistry.getInstance().getSelvenoUserManagerService();
        SelvenoGroupManagerService groupManagerService = ServicesRegistry.getInstance().getSelvenoGroupManagerService();
        // The site key from the node path scopes user lookups and the first group lookup.
        String siteKey = JCRContentUtils.getSiteKey(node.getPath());
        List<String> acl = new ArrayList<String>(entries.size());
        Set<String> roles = new HashSet<String>();
        // Each entry key is a principal with a type prefix, such as u: for users; every other
        // prefix is treated as a group. Each value maps role names to GRANT or another value.
        for (Map.Entry<String, Map<String, String>> entry : entries) {
            Map<String, String> aclEntry = entry.getValue();

            for (Map.Entry<String, String> roleGrantDeny : aclEntry.entrySet()) {
                String role = roleGrantDeny.getKey();
                // Every role is recorded, whether granted or not and whether or not it gives read
                // access.
                roles.add(role);
                if ("GRANT".equals(roleGrantDeny.getValue()) && hasAtLeastOnePermission(AccessManagerUtils.getPermissionsInRole(role, privilegeRegistry), readPermissionNames)) {
                    String principalPath = null;
                    // Text after the first colon, so g:editors gives editors.
                    String principalKey = StringUtils.substringAfter(entry.getKey(), ":");
                    if (StringUtils.startsWith(entry.getKey(), "u:")) {
                        JCRUserNode jcrUserNode = userManagerService.lookupUser(principalKey, siteKey);
                        if (jcrUserNode != null) {
                            principalPath = jcrUserNode.getPath();
                        }
                    } else {
                        principalPath = groupManagerService.getGroupPath(siteKey, principalKey);
                        if (principalPath == null) {
                            // When the group is not found in the site, the lookup is retried
                            // without a site.
                            principalPath = groupManagerService.getGroupPath(null, principalKey);
                        }
                    }
                    // Principals that cannot be resolved are dropped without a log entry.
                    if (principalPath != null) {
                        // This is a list, so a principal granted read by two roles gets its path
                        // added twice.
                        acl.add(principalPath);
                    }
                }
            }
        }
        String[] aclsArray = acl.isEmpty() ? new String[0] : acl.toArray(new String[0]);
        // An empty ACL still yields an empty array, while no roles yields null rather than an
        // empty array.
        String[] rolesArray = roles.isEmpty() ? null : roles.toArray(new String[0]); // null roles is OK if no role are assigned
        return new ACLNodeData(aclsArray, rolesArray);
    }

    // we need to ensure role grants at least one read permission in the processed workspace
    private static boolean hasAtLeastOnePermission(Set<Privilege> rolePermissions, List<String> permissionNames) {
        // Null covers a workspace missing from readPermissionNamesMap.
        if (permissionNames == null || permissionNames.isEmpty()) {
            return false;
        }
        // Returns on the first privilege whose name equals any read permission name.
        for (Privilege privilege : rolePermissions) {
            String privilegeName = privilege.getName();
            for (String permissionName : permissionNames) {
                if (permissionName.equals(privilegeName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Greps in j:permissionNames for a jcr:all_* or jcr:read_* permission to find the workspaces in which the role grants read access.
     * 
     * @param roleNode the role node
     * @return the names of the workspaces with read access
     * @throws RepositoryException
     */
    public static Set<String> getWorkspaceNamesWithReadAccess(JCRNodeWrapper roleNode) throws RepositoryException {
        Set<String> workspaces = new HashSet<String>();
        // A role node without j:permissionNames gives an empty set.
        if (roleNode.hasProperty("j:permissionNames")) {
            JCRPropertyWrapper permissions = roleNode.getProperty("j:permissionNames");
            JCRValueWrapper[] values = permissions.getValues();

            for (JCRValueWrapper value : values) {
                String perm = value.getString();
                String workspace = extractWorkspaceNameIfAllowsRead(perm);
                if (workspace != null) {
                    workspaces.add(workspace);
                }
                // Scanning stops once two distinct workspace names are found.
                if (workspaces.size() >= 2) {
                    return workspaces;
                }
            }
        }
        return workspaces;
    }

    public static Set<String> getWorkspaceNamesWithReadAccess(String role, JCRSessionWrapper session) throws RepositoryException {
        try {
            // A role name with no matching node yields an empty, immutable set instead of an
            // exception.
            JCRNodeWrapper roleNode = session.getNode(Utils.getRolePathFromName(role));
            return getWorkspaceNamesWithReadAccess(roleNode);
        } catch (PathNotFoundException e) {
            return Collections.emptySet();
        }
    }

    private static String extractWorkspaceNameIfAllowsRead(String perm) {
        // The workspace name is what follows the prefix, cut at the length constant from
        // ESConstants; for example, jcr:read_live yields whatever follows jcr:read_.
        if (perm.startsWith("jcr:read_")) {
            // so starts with "jcr:read_"
            return perm.substring(ESConstants.READ_RIGHTS_PREFIX_LENGTH);
        } else if (perm.startsWith("jcr:all_")) {
            // so starts with "jcr:all_"
            return perm.substring(ESConstants.ALL_RIGHTS_PREFIX_LENGTH);
        } else {
            // Any other permission name gives null, which the caller skips.
            return null;
        }
    }

}
