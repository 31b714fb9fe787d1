/* Stand-in of the platform: a node type as the modules see it (a Jackrabbit node type behind JCRWrapping). */
package org.selveno.services.content.nodetypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;
import javax.jcr.nodetype.PropertyDefinition;

public interface ExtendedNodeType extends NodeType {

    @Override
    ExtendedNodeType[] getSupertypes();

    /** The types that inherit from this one, directly or not. */
    default List<ExtendedNodeType> getSubtypesAsList() {
        List<ExtendedNodeType> subtypes = new ArrayList<>();
        for (NodeTypeIterator it = getSubtypes(); it.hasNext();) {
            subtypes.add((ExtendedNodeType) it.nextNodeType());
        }
        return subtypes;
    }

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

    /** The name without its prefix. */
    default String getLocalName() {
        return getName().substring(getName().indexOf(':') + 1);
    }

    /** The property definitions by name, inherited ones included. */
    default Map<String, ExtendedPropertyDefinition> getPropertyDefinitionsAsMap() {
        Map<String, ExtendedPropertyDefinition> definitions = new LinkedHashMap<>();
        for (ExtendedPropertyDefinition definition : getPropertyDefinitions()) {
            definitions.put(definition.getName(), definition);
        }
        return definitions;
    }
}
