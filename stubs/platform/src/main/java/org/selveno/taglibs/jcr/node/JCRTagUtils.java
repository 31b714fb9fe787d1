/* Stand-in of the platform: the node helpers of its JSP tag library. */
package org.selveno.taglibs.jcr.node;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;

public final class JCRTagUtils {

    private JCRTagUtils() {
    }

    /** The nodes of the given type below node, at any depth. */
    public static NodeIterator getDescendantNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        return JCRContentUtils.getDescendantNodes(node, type);
    }
}
