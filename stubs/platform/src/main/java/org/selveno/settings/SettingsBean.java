/* Stand-in of the platform: its settings (selveno.properties) as the modules read them, and the web application. */
package org.selveno.settings;

import java.util.Properties;

import javax.servlet.ServletContext;

public class SettingsBean {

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
}
