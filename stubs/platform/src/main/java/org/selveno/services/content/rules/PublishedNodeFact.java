/* Stand-in of the platform: the rules' fact for a node that a publication brought into the live workspace. */
package org.selveno.services.content.rules;

import org.selveno.services.content.JCRNodeWrapper;

public class PublishedNodeFact {

    private final JCRNodeWrapper node;

    public PublishedNodeFact(JCRNodeWrapper node) {
        this.node = node;
    }

    /** The node as the live workspace holds it. */
    public JCRNodeWrapper getNode() {
        return node;
    }

    public String getPath() {
        return node.getPath();
    }
}
