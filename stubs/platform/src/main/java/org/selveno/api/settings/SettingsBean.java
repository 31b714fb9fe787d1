/* Stand-in of the platform: the settings as an OSGi service. */
package org.selveno.api.settings;

public interface SettingsBean {

    boolean isProcessingServer();

    boolean isDevelopmentMode();
}
