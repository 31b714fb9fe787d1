/* Stand-in of the platform: the rules' fact for a node that a save added to the content repository. */
package org.selveno.services.content.rules;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public class AddedNodeFact {

    private final JCRNodeWrapper node;

    public AddedNodeFact(JCRNodeWrapper node) {
        this.node = node;
    }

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
