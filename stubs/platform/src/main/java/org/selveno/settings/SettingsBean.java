/* Stand-in of the platform: its settings (selveno.properties, each entry overridable by a system property). */
package org.selveno.settings;

import java.util.Properties;

public class SettingsBean {

    private static SettingsBean instance;

    private final Properties settings;

    public SettingsBean(Properties settings) {
        this.settings = settings;
        instance = this;
    }

    public static SettingsBean getInstance() {
        return instance;
    }

    /** A server that only receives remote publications (setting distantPublicationServerMode). */
    public boolean isDistantPublicationServerMode() {
        return Boolean.parseBoolean(settings.getProperty("distantPublicationServerMode"));
    }

    /** The setting's value, or null when it is not set. */
    public String getProperty(String key) {
        return settings.getProperty(key);
    }

    /** The port that URLs to sites use instead of the request's, or 0 for the request's. */
    public int getSiteURLPortOverride() {
        return Integer.parseInt(settings.getProperty("siteURLPortOverride", "0"));
    }
}
