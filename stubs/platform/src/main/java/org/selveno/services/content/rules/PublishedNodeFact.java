/* Stand-in of the platform: the rules' fact for a node that a publication brought to the live workspace. */
package org.selveno.services.content.rules;

import org.selveno.services.content.JCRNodeWrapper;

public class PublishedNodeFact {

    private final JCRNodeWrapper node;

    public PublishedNodeFact(JCRNodeWrapper node) {
        this.node = node;
    }

    /** The published node, in the live workspace. */
    public JCRNodeWrapper getNode() {
        return node;
    }
}
