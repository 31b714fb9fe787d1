/* Stand-in of the platform: publication state and publication of nodes, over the default and live workspaces. */
package org.selveno.services.content;

import java.util.Collection;
import java.util.Objects;

import javax.jcr.RepositoryException;

public class ComplexPublicationService {

    /** The publication state of a node. */
    public static class AggregatedPublicationInfo {

        private final int publicationStatus;

        public AggregatedPublicationInfo(int publicationStatus) {
            this.publicationStatus = publicationStatus;
        }

        public int getPublicationStatus() {
            return publicationStatus;
        }
    }

    /**
     * PUBLISHED when the node is in live as last modified in default, MODIFIED when it changed since, NOT_PUBLISHED
     * when live lacks it.
     */
    public AggregatedPublicationInfo getAggregatedPublicationInfo(String nodeIdentifier, Collection<String> languages,
            boolean references, boolean subNodes, JCRSessionWrapper session) throws RepositoryException {
        String editModified = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "default",
                edit -> lastModified(edit, nodeIdentifier));
        String liveModified = JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live",
                live -> lastModified(live, nodeIdentifier));
        if (liveModified == null) {
            return new AggregatedPublicationInfo(PublicationInfo.NOT_PUBLISHED);
        }
        return new AggregatedPublicationInfo(Objects.equals(editModified, liveModified) ? PublicationInfo.PUBLISHED
                : PublicationInfo.MODIFIED);
    }

    private static String lastModified(JCRSessionWrapper session, String identifier) throws RepositoryException {
        try {
            JCRNodeWrapper node = session.getNodeByIdentifier(identifier);
            return node.hasProperty("jcr:lastModified") ? node.getProperty("jcr:lastModified").getString() : "";
        } catch (javax.jcr.ItemNotFoundException e) {
            return null;
        }
    }

    /** Publishes the nodes of those identifiers with their subtrees. */
    public void publish(Collection<String> nodeIdentifiers, Collection<String> languages, JCRSessionWrapper session)
            throws RepositoryException {
        for (String identifier : nodeIdentifiers) {
            JCRPublicationService.getInstance().publishByMainId(identifier, "default", "live", null, true, null);
        }
    }
}
