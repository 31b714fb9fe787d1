/* Stand-in of the platform: reads and stores factory configurations (pid, name) through ConfigurationAdmin. */
package org.selveno.services.modulemanager.spi;

import java.io.IOException;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.selveno.osgi.BundleUtils;

public class ConfigService {

    private ConfigurationAdmin configurationAdmin() {
        return BundleUtils.getOsgiService(ConfigurationAdmin.class, null);
    }

    /** The configuration factoryPid-identifier; an empty one when it does not exist yet. */
    public Config getConfig(String pid, String identifier) throws IOException {
        Configuration configuration = configurationAdmin().getFactoryConfiguration(pid, identifier, "?");
        Map<String, String> properties = new LinkedHashMap<>();
        Dictionary<String, Object> dictionary = configuration.getProperties();
        if (dictionary != null) {
            for (String key : Collections.list(dictionary.keys())) {
                if (!key.startsWith("service.") && !key.startsWith("felix.")) {
                    properties.put(key, String.valueOf(dictionary.get(key)));
                }
            }
        }
        return new Config(pid, identifier, properties);
    }

    public void storeConfig(Config config) throws IOException {
        Configuration configuration = configurationAdmin().getFactoryConfiguration(config.getPid(), config.getIdentifier(), "?");
        configuration.update(new Hashtable<>(config.getRawProperties()));
    }
}
