/* Stand-in of the platform: a node type as the modules see it (a Jackrabbit node type behind JCRWrapping). */
package org.selveno.services.content.nodetypes;

import java.util.Map;
import java.util.LinkedHashMap;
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

    /** The name the type is known by in content (the stand-in's types have no other alias than their name). */
    default String getAlias() {
        return getName();
    }

    @Override
    ExtendedNodeType[] getSupertypes();

    /** The registered types that have this one among their supertypes. */
    default java.util.List<ExtendedNodeType> getSubtypesAsList() {
        java.util.List<ExtendedNodeType> subtypes = new java.util.ArrayList<>();
        for (javax.jcr.nodetype.NodeTypeIterator it = getSubtypes(); it.hasNext();) {
            subtypes.add((ExtendedNodeType) it.nextNodeType());
        }
        return subtypes;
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
