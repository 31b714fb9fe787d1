/* Stand-in of the platform: a node type as the modules see it (a Jackrabbit node type behind JCRWrapping). */
package org.selveno.services.content.nodetypes;

import javax.jcr.nodetype.NodeType;

public interface ExtendedNodeType extends NodeType {

    @Override
    ExtendedPropertyDefinition[] getPropertyDefinitions();
}
