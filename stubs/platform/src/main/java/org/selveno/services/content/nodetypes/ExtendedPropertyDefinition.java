/* Stand-in of the platform: a property definition, as handed to choice-list initializers. */
package org.selveno.services.content.nodetypes;

import javax.jcr.nodetype.PropertyDefinition;

public interface ExtendedPropertyDefinition extends PropertyDefinition {
}
