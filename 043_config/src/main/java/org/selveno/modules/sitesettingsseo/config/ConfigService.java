/*
 * Exposes one boolean setting, read through a single method that implementations supply.
 */
package org.selveno.modules.sitesettingsseo.config;

public interface ConfigService {
    public boolean isMetagTagGenerationEnabled();

}
