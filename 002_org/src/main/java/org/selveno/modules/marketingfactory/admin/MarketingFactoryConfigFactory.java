/*
 * Declares lookup of context server settings by site key or for all sites, a refreshAll operation,
 * and the accepted Unomi version range.
 */
package org.selveno.modules.marketingfactory.admin;

import java.util.Collection;

import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.osgi.framework.VersionRange;

public interface MarketingFactoryConfigFactory {

    // the version range of compatibility like : "[1.3.2 1.6.0[", which means unomi version >= 1.3.2 && < 1.6.0
    public static final VersionRange UNOMI_VERSION_RANGE = new VersionRange("[1.3.2,1.6.0)");

    ContextServerSettings getSettings(String siteKey);

    Collection<ContextServerSettings> getAllSettings();

    void refreshAll();

}
