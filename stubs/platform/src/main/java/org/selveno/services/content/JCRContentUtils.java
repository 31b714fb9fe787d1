/* Stand-in of the platform: content helpers. */
package org.selveno.services.content;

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

    /** The nodes of the given type below node, at any depth. */
    public static NodeIterator getDescendantNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        return node.getSession().getWorkspace().getQueryManager().createQuery("SELECT * FROM [" + type
                + "] WHERE ISDESCENDANTNODE('" + node.getPath().replace("'", "''") + "')", Query.JCR_SQL2)
                .execute().getNodes();
    }
}
