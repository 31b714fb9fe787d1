/*
 * Exposes read-only GraphQL fields about one site's tracker and context-server setup, for a site
 * key fixed when the object is built. The allowed tracker origins come from the inherited
 * readConfig. The public URLs and the cookie name come from the settings that the injected config
 * factory returns for that site. The module version is read from the OSGi bundle that holds this
 * class.
 */
package org.selveno.modules.jexperience.graphql.api.config;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.osgi.framework.FrameworkUtil;

public class GqljExperienceConfigQuery extends GqljExperienceConfig {
    private final String siteKey;

    /**
     * Set by field injection from the OSGi service registry, not by the constructor. Both
     * settings-based fields read it.
     */
    @Inject
    @GraphQLOsgiService
    private JExperienceConfigFactory contextServerServiceSettings;

    public GqljExperienceConfigQuery(String siteKey) {
        this.siteKey = siteKey;
    }

    @GraphQLField
    @GraphQLDescription("Get the tracker allowed origins")
    public Set<String> getTrackerOriginConfig() {
        return readConfig(siteKey);
    }

    @GraphQLField
    @GraphQLDescription("Get context server public URLs")
    public List<String> getContextServerPublicUrls() {
        ContextServerSettings serverSettings = contextServerServiceSettings.getSettings(siteKey);
        // When the factory has no settings for this site, the field is null rather than an error.
        // The cookie-name field below follows the same rule.
        if (serverSettings != null) {
            return serverSettings.getContextServerPublicUrls();
        }
        return null;
    }

    @GraphQLField
    @GraphQLDescription("Get module version")
    public String getModuleVersion() {
        // The bundle is resolved from this class on every call, so the version reported is that of
        // the bundle that loaded it.
        return WemUtils.getModuleVersion(FrameworkUtil.getBundle(GqljExperienceConfigQuery.class).getBundleContext());
    }

    @GraphQLField
    @GraphQLDescription("Get cookie name")
    public String getContextServerCookieName() {
        ContextServerSettings serverSettings = contextServerServiceSettings.getSettings(siteKey);
        if (serverSettings == null) {
            return null;
        }
        return serverSettings.getContextServerCookieName();
    }
}
