/* Stand-in of the platform: a value of a choice list, made from its string. */
package org.selveno.services.content.nodetypes;

import org.apache.jackrabbit.value.StringValue;

public class ValueImpl extends StringValue {

    private static final long serialVersionUID = 1L;

    public ValueImpl(String value, int type, boolean isConstraint) {
        super(value);
    }
}
