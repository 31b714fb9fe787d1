/* Stand-in of the platform: the rules' fact for a property that a save set (added or changed) on a node. */
package org.selveno.services.content.rules;

import org.selveno.services.content.JCRNodeWrapper;

public class ChangedPropertyFact {

    private final JCRNodeWrapper node;
    private final String name;

    public ChangedPropertyFact(JCRNodeWrapper node, String name) {
        this.node = node;
        this.name = name;
    }

    public JCRNodeWrapper getNode() {
        return node;
    }

    public String getName() {
        return name;
    }
}
