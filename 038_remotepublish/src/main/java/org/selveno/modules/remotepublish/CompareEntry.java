/*
 * Serializable entry type with no instance state; END is a package-level string constant.
 */
package org.selveno.modules.remotepublish;

import java.io.Serializable;

class CompareEntry implements Serializable {

    private static final long serialVersionUID = -280428895681824990L;

    static final String END = "end";

    public CompareEntry() {
        super();
    }

}
