/* Stand-in of the platform: one OSGi configuration (a factory configuration's pid and name) as structured values. */
package org.selveno.services.modulemanager.spi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.selveno.services.modulemanager.util.PropertiesValues;

public class Config {

    private final String pid;
    private final String identifier;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public Config(String pid, String identifier, Map<String, String> properties) {
        this.pid = pid;
        this.identifier = identifier;
        this.properties.putAll(properties);
    }

    public String getPid() {
        return pid;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Map<String, String> getRawProperties() {
        return properties;
    }

    public PropertiesValues getValues() {
        return new PropertiesValues(properties, "");
    }
}
