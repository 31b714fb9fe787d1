/* Stand-in of the platform: publication state and publication of nodes, over the default and live workspaces. */
package org.selveno.services.content;

import java.util.Collection;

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
     * The publication status of the node as the handed session's workspace has it, compared with live
     * (JCRPublicationService.getStatus; without subNodes, of its own values alone): a node read in live is published.
     */
    public AggregatedPublicationInfo getAggregatedPublicationInfo(String nodeIdentifier, Collection<String> languages,
            boolean references, boolean subNodes, JCRSessionWrapper session) throws RepositoryException {
        return new AggregatedPublicationInfo(JCRTemplate.getInstance().doExecuteWithSystemSession(null,
                session.getWorkspace().getName(), handed -> JCRPublicationService.getInstance().getStatus(
                        handed.getNodeByIdentifier(nodeIdentifier), subNodes)));
    }

    /** Publishes the nodes of those identifiers with their subtrees. */
    public void publish(Collection<String> nodeIdentifiers, Collection<String> languages, JCRSessionWrapper session)
            throws RepositoryException {
        for (String identifier : nodeIdentifiers) {
            JCRPublicationService.getInstance().publishByMainId(identifier, "default", "live", null, true, null);
        }
    }
}
