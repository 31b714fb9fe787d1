/*
 * Stand-in of the platform: its settings (selveno.properties, each entry overridable by a system property) and its
 * web application.
 */
package org.selveno.settings;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

public class SettingsBean implements org.selveno.api.settings.SettingsBean {

    private static SettingsBean instance;

    private final Properties settings;
    private ServletContext servletContext;

    public SettingsBean(Properties settings) {
        this.settings = settings;
        instance = this;
    }

    public static SettingsBean getInstance() {
        return instance;
    }

    /** The stand-in is a single server, which also runs the background processing. */
    public boolean isProcessingServer() {
        return true;
    }

    /** The folder of the platform's own files (its karaf/etc configuration among them). */
    public String getSelvenoVarDiskPath() {
        return settings.getProperty("selveno.var.disk.path");
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /** A server that only receives remote publications (setting distantPublicationServerMode). */
    public boolean isDistantPublicationServerMode() {
        return Boolean.parseBoolean(settings.getProperty("distantPublicationServerMode"));
    }

    /** The folder of the platform's configuration files. */
    public String getSelvenoEtcDiskPath() {
        return getSelvenoVarDiskPath() + "/etc";
    }

    public boolean isClusterActivated() {
        return Boolean.parseBoolean(settings.getProperty("cluster.activated"));
    }

    public Locale getDefaultLocale() {
        return Locale.ENGLISH;
    }

    /** The setting's value, or null when it is not set. */
    public String getProperty(String key) {
        return settings.getProperty(key);
    }

    /** The port that URLs to sites use instead of the request's, or 0 for the request's. */
    public int getSiteURLPortOverride() {
        return Integer.parseInt(settings.getProperty("siteURLPortOverride", "0"));
    }

    /** Development mode (setting developmentMode, off by default). */
    public boolean isDevelopmentMode() {
        return Boolean.parseBoolean(settings.getProperty("developmentMode", "false"));
    }

    /** The language of new content (setting defaultLanguageCode, "en" when unset). */
    public String getDefaultLanguageCode() {
        return settings.getProperty("defaultLanguageCode", "en");
    }
}
