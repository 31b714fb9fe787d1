/*
 * Supplies context server settings per site key or for all sites, and fixes the accepted Unomi
 * version range.
 */
package org.selveno.modules.jexperience.admin;

import java.util.Collection;

import org.osgi.framework.VersionRange;

public interface JExperienceConfigFactory {

    /**
     * Includes 2.0.0 and excludes 3.0.0.
     */
    public static final VersionRange UNOMI_VERSION_RANGE = new VersionRange("[2.0.0,3.0.0)");

    ContextServerSettings getSettings(String siteKey);

    Collection<ContextServerSettings> getAllSettings();

    void refreshAll();

}
