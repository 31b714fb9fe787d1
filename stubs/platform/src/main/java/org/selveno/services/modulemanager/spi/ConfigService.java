/*
 * Stand-in of the platform: reads and writes OSGi configurations (an OSGi service). A configuration with an
 * identifier is the factory configuration "<pid>~<identifier>" of ConfigurationAdmin.
 */
package org.selveno.services.modulemanager.spi;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class ConfigService {

    private final ConfigurationAdmin configurationAdmin;

    public ConfigService(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    /** The configuration as it stands, with no properties when it does not exist yet. */
    public Config getConfig(String pid, String identifier) throws IOException {
        Map<String, String> properties = new HashMap<>();
        Configuration existing = find(pid, identifier);
        Dictionary<String, Object> stored = existing == null ? null : existing.getProperties();
        for (Enumeration<String> keys = stored == null ? null : stored.keys(); keys != null && keys.hasMoreElements();) {
            String key = keys.nextElement();
            if (!key.startsWith("service.") && !key.startsWith("felix.")) {
                properties.put(key, String.valueOf(stored.get(key)));
            }
        }
        return new Config(pid, identifier, properties);
    }

    public void storeConfig(Config config) throws IOException {
        Configuration configuration = config.getIdentifier() == null
                ? configurationAdmin.getConfiguration(config.getPid(), "?")
                : configurationAdmin.getFactoryConfiguration(config.getPid(), config.getIdentifier(), "?");
        configuration.update(new Hashtable<>(config.getRawProperties()));
    }

    public void deleteConfig(Config config) throws IOException {
        Configuration existing = find(config.getPid(), config.getIdentifier());
        if (existing != null) {
            existing.delete();
        }
    }

    private Configuration find(String pid, String identifier) throws IOException {
        String servicePid = identifier == null ? pid : pid + "~" + identifier;
        try {
            Configuration[] found = configurationAdmin.listConfigurations(
                    "(" + Constants.SERVICE_PID + "=" + servicePid.replaceAll("([\\\\*()])", "\\\\$1") + ")");
            return found == null ? null : found[0];
        } catch (InvalidSyntaxException e) {
            throw new IOException(e);
        }
    }
}
