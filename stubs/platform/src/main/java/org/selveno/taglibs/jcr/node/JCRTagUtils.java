/* Stand-in of the platform: the node helpers of its JSP tag library. */
package org.selveno.taglibs.jcr.node;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.PublicationInfo;
import org.selveno.services.content.JCRNodeWrapper;

public final class JCRTagUtils {

    private JCRTagUtils() {
    }

    /** The nodes of the given type below node, at any depth. */
    public static NodeIterator getDescendantNodes(JCRNodeWrapper node, String type) throws RepositoryException {
        return JCRContentUtils.getDescendantNodes(node, type);
    }

    public static boolean isNodeType(JCRNodeWrapper node, String type) {
        try {
            return node != null && node.isNodeType(type);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when live lacks the node or holds an older state of it than the edit workspace. */
    public static boolean needPublication(JCRNodeWrapper node, String languages, boolean includesReferences,
            boolean includesSubnodes, boolean checkForUnpublication) {
        try {
            return new ComplexPublicationService().getAggregatedPublicationInfo(node.getIdentifier(), null,
                    includesReferences, includesSubnodes, node.getSession()).getPublicationStatus() != PublicationInfo.PUBLISHED;
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
