/*
 * Stand-in of the platform: its registry of privileges, which the platform keeps in the repository's security
 * package. A privilege is named "<prefix>:<name>_<workspace>", e.g. jcr:read_live.
 */
package org.apache.jackrabbit.core.security;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;

public class SelvenoPrivilegeRegistry {

    private final NamespaceRegistry namespaceRegistry;

    public SelvenoPrivilegeRegistry(NamespaceRegistry namespaceRegistry) {
        this.namespaceRegistry = namespaceRegistry;
    }

    /** The prefixed name of an expanded one ({uri}name), in the workspace. */
    public String getPrivilegeName(String expandedName, String workspace) throws RepositoryException {
        String name = expandedName;
        if (expandedName.startsWith("{")) {
            String uri = expandedName.substring(1, expandedName.indexOf('}'));
            try {
                name = namespaceRegistry.getPrefix(uri) + ":" + expandedName.substring(expandedName.indexOf('}') + 1);
            } catch (NamespaceException e) {
                name = expandedName.substring(expandedName.indexOf('}') + 1);
            }
        }
        return workspace == null ? name : name + "_" + workspace;
    }
}
