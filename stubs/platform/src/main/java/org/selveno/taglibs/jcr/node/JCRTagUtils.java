/* Stand-in of the platform: the node helpers of its JSP tag library. */
package org.selveno.taglibs.jcr.node;

import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.PublicationInfo;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;

public final class JCRTagUtils {

    private JCRTagUtils() {
    }

    /** Whether the node (in the language) differs from its live copy, or has none. */
    public static boolean needPublication(JCRNodeWrapper node, String language, boolean includeSubNodes,
            boolean checkParent, boolean checkWorkflow) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", live ->
                    JCRPublicationService.getInstance().getStatus(node, live, java.util.Set.of(language))
                            != PublicationInfo.PUBLISHED);
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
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
}
