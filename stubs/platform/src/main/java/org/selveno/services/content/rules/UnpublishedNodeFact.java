/* Stand-in of the platform: the rules' fact for a node taken out of the live workspace that the edit workspace keeps. */
package org.selveno.services.content.rules;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public class UnpublishedNodeFact {

    private final JCRNodeWrapper node;

    public UnpublishedNodeFact(JCRNodeWrapper node) {
        this.node = node;
    }

    /** The node in the edit workspace. */
    public JCRNodeWrapper getNode() {
        return node;
    }

    public String getIdentifier() throws RepositoryException {
        return node.getIdentifier();
    }

    public String getPath() {
        return node.getPath();
    }
}
