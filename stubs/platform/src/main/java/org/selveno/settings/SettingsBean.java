/* Stand-in of the platform: its settings, read from selveno.properties (a system property overrides a key). */
package org.selveno.settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SettingsBean {

    private static final SettingsBean INSTANCE = new SettingsBean();

    private final Properties properties = new Properties();

    private SettingsBean() {
        try (InputStream in = SettingsBean.class.getResourceAsStream("/selveno.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String key : properties.stringPropertyNames()) {
            properties.setProperty(key, System.getProperty(key, properties.getProperty(key)));
        }
    }

    public static SettingsBean getInstance() {
        return INSTANCE;
    }

    /** All the settings. */
    public Properties getPropertiesFile() {
        return properties;
    }

    /** The port that URLs to sites use instead of the request's, or 0 for the request's. */
    public int getSiteURLPortOverride() {
        return Integer.parseInt(properties.getProperty("siteURLPortOverride", "0"));
    }
}
