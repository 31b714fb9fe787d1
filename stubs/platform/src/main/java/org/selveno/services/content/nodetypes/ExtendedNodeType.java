/* Stand-in of the platform: a node type as the modules see it (a Jackrabbit node type behind JCRWrapping). */
package org.selveno.services.content.nodetypes;

import java.util.Locale;

import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

public interface ExtendedNodeType extends NodeType {

    @Override
    ExtendedPropertyDefinition[] getDeclaredPropertyDefinitions();

    @Override
    ExtendedPropertyDefinition[] getPropertyDefinitions();

    /** The definition of the named property, declared or inherited, or null. */
    default ExtendedPropertyDefinition getPropertyDefinition(String name) {
        for (ExtendedPropertyDefinition definition : getPropertyDefinitions()) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return null;
    }

    /** The label of the type: the stand-in has no resource bundles of node types, so its name. */
    default String getLabel(Locale locale) {
        return getName();
    }
}
