/* Stand-in of the platform: one OSGi configuration as text properties, read from and written back through ConfigService. */
package org.selveno.services.modulemanager.spi;

import java.util.Map;

public class Config {

    private final String pid;
    private final String identifier;
    private final Map<String, String> rawProperties;

    Config(String pid, String identifier, Map<String, String> rawProperties) {
        this.pid = pid;
        this.identifier = identifier;
        this.rawProperties = rawProperties;
    }

    String getPid() {
        return pid;
    }

    String getIdentifier() {
        return identifier;
    }

    /** The properties, to change in place before storeConfig. */
    public Map<String, String> getRawProperties() {
        return rawProperties;
    }
}
