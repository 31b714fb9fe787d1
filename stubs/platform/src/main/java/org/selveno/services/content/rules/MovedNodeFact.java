/* Stand-in of the platform: the rules' fact for a node that a save moved (or renamed) in the content repository. */
package org.selveno.services.content.rules;

import org.selveno.services.content.JCRNodeWrapper;

public class MovedNodeFact extends AddedNodeFact {

    private final String originalPath;

    public MovedNodeFact(JCRNodeWrapper node, String originalPath) {
        super(node);
        this.originalPath = originalPath;
    }

    /** Where the node was before the move. */
    public String getOriginalPath() {
        return originalPath;
    }
}
