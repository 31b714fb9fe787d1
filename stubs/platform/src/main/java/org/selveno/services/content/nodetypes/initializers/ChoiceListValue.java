/* Stand-in of the platform: one entry of a property's choice list (its label, its properties, its value). */
package org.selveno.services.content.nodetypes.initializers;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Value;

import org.apache.jackrabbit.value.StringValue;

public class ChoiceListValue implements Comparable<ChoiceListValue> {

    private final String displayName;
    private final Map<String, Object> properties;
    private final Value value;

    public ChoiceListValue(String displayName, Map<String, Object> properties, Value value) {
        this.displayName = displayName;
        this.properties = properties;
        this.value = value;
    }

    /** An entry whose value is the string given (none when null). */
    public ChoiceListValue(String displayName, String value) {
        this(displayName, new HashMap<>(), value != null ? new StringValue(value) : null);
    }

    /** Entries sort by their labels. */
    @Override
    public int compareTo(ChoiceListValue other) {
        return displayName.compareTo(other.displayName);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public Value getValue() {
        return value;
    }
}
