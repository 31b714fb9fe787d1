package org.selveno.modules.elasticsearch.indexer.generator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;

/**
 * Who may read what: the workspaces a role reads (its jcr:read_&lt;workspace&gt; permissions), and the principals
 * that read a node through the roles granted on it and its ancestors.
 */
public final class ACLProcessor {

    private static final String READ_PERMISSION = "jcr:read_";

    private ACLProcessor() {
    }

    public static Set<String> getWorkspaceNamesWithReadAccess(JCRNodeWrapper role) throws RepositoryException {
        Set<String> workspaces = new HashSet<>();
        if (role.hasProperty("j:permissionNames")) {
            for (Value permission : role.getProperty("j:permissionNames").getValues()) {
                if (permission.getString().startsWith(READ_PERMISSION)) {
                    workspaces.add(permission.getString().substring(READ_PERMISSION.length()));
                }
            }
        }
        return workspaces;
    }

    /**
     * The paths of the users and groups (u:name is /users/name, g:name /groups/name) that hold a reader role on the
     * node, the nearest entry deciding for each principal and role.
     */
    public static Set<String> getReaderPaths(JCRNodeWrapper node, Predicate<String> readerRole) throws RepositoryException {
        Set<String> readers = new HashSet<>();
        for (Map.Entry<String, List<String[]>> entry : node.getAclEntries().entrySet()) {
            Set<String> decided = new HashSet<>();
            for (String[] row : entry.getValue()) {
                if (readerRole.test(row[2]) && decided.add(row[2]) && "GRANT".equals(row[1])) {
                    String principal = entry.getKey();
                    readers.add((principal.startsWith("u:") ? "/users/" : "/groups/") + principal.substring(2));
                }
            }
        }
        return readers;
    }
}
