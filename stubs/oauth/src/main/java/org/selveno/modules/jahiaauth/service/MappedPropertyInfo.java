/* Stand-in of the platform's sign-in mapping module (absent here): a mapped property's value type and format. */
package org.selveno.modules.jahiaauth.service;

public class MappedPropertyInfo {

    private final String valueType;
    private final String format;

    public MappedPropertyInfo(String valueType, String format) {
        this.valueType = valueType;
        this.format = format;
    }

    public String getValueType() {
        return valueType;
    }

    public String getFormat() {
        return format;
    }
}
