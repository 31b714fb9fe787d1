/* Stand-in of the platform's sign-in mapping module (absent here): one mapped value and what it is. */
package org.selveno.modules.jahiaauth.service;

public class MappedProperty {

    private final MappedPropertyInfo info;
    private final Object value;

    public MappedProperty(MappedPropertyInfo info, Object value) {
        this.info = info;
        this.value = value;
    }

    public MappedPropertyInfo getInfo() {
        return info;
    }

    public Object getValue() {
        return value;
    }
}
