/* Stand-in of the platform: one entry of a property's choice list (its label, its properties, its value). */
package org.selveno.services.content.nodetypes.initializers;

import java.util.Map;

import javax.jcr.Value;

public class ChoiceListValue {

    private final String displayName;
    private final Map<String, Object> properties;
    private final Value value;

    public ChoiceListValue(String displayName, Map<String, Object> properties, Value value) {
        this.displayName = displayName;
        this.properties = properties;
        this.value = value;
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
