/*
 * Stand-in of the platform: a property definition, with the platform's indexing settings of the CND (indexed, but for
 * a property that the repository maintains, as jcr:uuid; no analyzer).
 */
package org.selveno.services.content.nodetypes;

import java.util.Locale;

import javax.jcr.nodetype.PropertyDefinition;

public interface ExtendedPropertyDefinition extends PropertyDefinition, ExtendedItemDefinition {

    @Override
    ExtendedNodeType getDeclaringNodeType();

    /** How the property is indexed; 0 is not indexed: a protected property, which the repository maintains. */
    default int getIndex() {
        return isProtected() ? 0 : 1;
    }

    /** The editor's selector of the property (none: 0). */
    default int getSelector() {
        return 0;
    }

    default String getAnalyzer() {
        return null;
    }

    /** The label of the property: the stand-in has no resource bundles of node types, so its name. */
    default String getLabel(Locale locale, ExtendedNodeType nodeType) {
        return getName();
    }

    /** The options of the editor's selector (e.g. the root of a category picker); the stand-in's CND sets none. */
    default java.util.Map<String, String> getSelectorOptions() {
        return new java.util.HashMap<>();
    }

    /** Whether the values are paths of a hierarchy (categories): the stand-in's CND marks none. */
    default boolean isHierarchical() {
        return false;
    }
}
