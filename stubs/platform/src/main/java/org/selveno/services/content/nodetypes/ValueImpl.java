/* Stand-in of the platform: a value (of a choice list, or to set on a property), made from its string. */
package org.selveno.services.content.nodetypes;

import org.apache.jackrabbit.value.StringValue;

public class ValueImpl extends StringValue {

    private static final long serialVersionUID = 1L;

    public ValueImpl(String value, int type, boolean isConstraint) {
        super(value);
    }

    /** The value as text; a property whose definition has another type (as a weak reference) converts it. */
    public ValueImpl(String value, int type) {
        super(value);
    }
}
