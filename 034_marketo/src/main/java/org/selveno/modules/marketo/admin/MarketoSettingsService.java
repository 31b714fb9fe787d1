package org.selveno.modules.marketo.admin;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.render.RenderContext;

/**
 * The sites' Marketo settings, kept per site key so that a site's access token lasts between calls, and read again
 * from the repository on each call; the module's licence and admin settings.
 */
public class MarketoSettingsService {

    public static final String LICENSE_FEATURE = "org.selveno.marketo";

    private final Map<String, MarketoSettings> settings = new ConcurrentHashMap<>();
    private String proxyServletPath;
    private String rbBaseName;
    private Collection<String> supportedLocales;

    /** Whether the platform's licence allows the Marketo features. */
    public boolean isAllowedByLicense(RenderContext renderContext) {
        return LicenseCheckerService.Stub.isAllowed(LICENSE_FEATURE);
    }

    /** The site's settings, or null when the site has none. */
    public MarketoSettings getSettings(String siteKey) {
        MarketoSettings siteSettings = settings.get(siteKey);
        try {
            if (siteSettings == null) {
                siteSettings = new MarketoSettings(siteKey);
            }
        } catch (IOException e) {
            return null;
        }
        if (!siteSettings.load()) {
            settings.remove(siteKey);
            return null;
        }
        settings.put(siteKey, siteSettings);
        return siteSettings;
    }

    public String getProxyServletPath() {
        return proxyServletPath;
    }

    public void setProxyServletPath(String proxyServletPath) {
        this.proxyServletPath = proxyServletPath;
    }

    public String getRbBaseName() {
        return rbBaseName;
    }

    public void setRbBaseName(String rbBaseName) {
        this.rbBaseName = rbBaseName;
    }

    public Collection<String> getSupportedLocales() {
        return supportedLocales;
    }

    public void setSupportedLocales(Collection<String> supportedLocales) {
        this.supportedLocales = supportedLocales;
    }
}
