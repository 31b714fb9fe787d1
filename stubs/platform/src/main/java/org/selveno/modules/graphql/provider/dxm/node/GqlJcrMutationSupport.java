/* Stand-in of the platform's GraphQL provider module: helpers of the node mutations. */
package org.selveno.modules.graphql.provider.dxm.node;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public final class GqlJcrMutationSupport {

    private GqlJcrMutationSupport() {
    }

    /** The node at that path (starting with "/") or of that identifier. */
    public static JCRNodeWrapper getNodeFromPathOrId(JCRSessionWrapper session, String pathOrId)
            throws RepositoryException {
        return pathOrId.startsWith("/") ? session.getNode(pathOrId) : session.getNodeByIdentifier(pathOrId);
    }
}
