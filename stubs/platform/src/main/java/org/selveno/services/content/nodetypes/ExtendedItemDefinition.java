/* Stand-in of the platform: an item definition of a node type. */
package org.selveno.services.content.nodetypes;

import javax.jcr.nodetype.ItemDefinition;

public interface ExtendedItemDefinition extends ItemDefinition {
}
