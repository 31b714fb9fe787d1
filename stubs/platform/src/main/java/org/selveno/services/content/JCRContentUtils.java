/* Stand-in of the platform: content helpers. */
package org.selveno.services.content;

import java.util.Arrays;
import java.util.Collection;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Query;

public final class JCRContentUtils {

    private JCRContentUtils() {
    }

    /** The closest ancestor of node that is of the given type, or null. */
    public static JCRNodeWrapper getParentOfType(JCRNodeWrapper node, String type) throws RepositoryException {
        JCRNodeWrapper parent = node;
        while (parent.getDepth() > 0) {
            parent = (JCRNodeWrapper) parent.getParent();
            if (parent.isNodeType(type)) {
                return parent;
            }
        }
        return null;
    }

    /** Whether the node is of one of the types. */
    public static boolean isNodeType(JCRNodeWrapper node, Collection<String> types) throws RepositoryException {
        for (String type : types) {
            if (node.isNodeType(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNodeType(JCRNodeWrapper node, String... types) throws RepositoryException {
        return isNodeType(node, Arrays.asList(types));
    }

    /** The name, or the name followed by -1, -2 … that no child of parent has yet. */
    public static String findAvailableNodeName(JCRNodeWrapper parent, String name) throws RepositoryException {
        String available = name;
        for (int i = 1; parent.hasNode(available); i++) {
            available = name + "-" + i;
        }
        return available;
    }

    /** The nodes of the given type below node, at any depth. */
    public static NodeIterator getDescendantNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        return node.getSession().getWorkspace().getQueryManager().createQuery("SELECT * FROM [" + type
                + "] WHERE ISDESCENDANTNODE('" + node.getPath().replace("'", "''") + "')", Query.JCR_SQL2)
                .execute().getNodes();
    }
}
