/* Stand-in of the platform: a view (template) of a node type, as a module provides it. */
package org.selveno.services.render;

public interface View extends Comparable<View> {

    String getKey();

    String getDisplayName();

    /** The module that ships the view. */
    default org.selveno.data.templates.SelvenoTemplatesPackage getModule() {
        return null;
    }

    @Override
    default int compareTo(View other) {
        return getKey().compareTo(other.getKey());
    }
}
