package org.selveno.modules.forge.settings;

/**
 * Resolves and persists per-site Forge settings.
 */
public interface ForgeSettingsService {

    /**
     * Returns the settings stored for the site.
     *
     * @param siteName the site name
     * @return the stored settings
     */
    ForgeSettings get(String siteName);

    /**
     * Saves the settings for the site.
     *
     * @param siteName  the site name
     * @param settings  the settings to save
     */
    void save(String siteName, ForgeSettings settings);

    /**
     * Removes any stored settings for the site.
     *
     * @param siteName the site name
     */
    void delete(String siteName);
}
