/*
 * Shared base for site-scoped jExperience configuration fields. It resolves a site's tracker
 * authorization config only after checking that the site exists and that the current user holds
 * canSetupJExperience on the site node, and it reads the allowed tracker origins from that config.
 * Both services are injected as OSGi services, and subclasses reuse the constants to walk the same
 * nested structure: scope, then the auto_apply list, then the entries carrying an origin.
 */
package org.selveno.modules.jexperience.graphql.api.config;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.jcr.RepositoryException;

import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.osgi.annotations.GraphQLOsgiService;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.modulemanager.spi.Config;
import org.selveno.services.modulemanager.spi.ConfigService;
import org.selveno.services.sites.SelvenoSite;
import org.selveno.services.sites.SelvenoSitesService;

public abstract class GqljExperienceConfig {
    /**
     * Keys into the tracker authorization config: the PID, the base identifier, the scope, and the
     * auto_apply list whose entries carry an origin.
     */
    static final String AUTHORIZATION_CONFIG_PID = "org.selveno.bundles.api.authorization";
    static final String TRACKER_CONFIG_IDENTIFIER = "jexperience-tracker";
    static final String TRACKER_CONFIG_SCOPE = "accessPersonalizedContent";
    static final String AUTO_APPLY = "auto_apply";
    static final String ORIGIN = "origin";

    @Inject
    @GraphQLOsgiService
    private ConfigService configService;
    @Inject
    @GraphQLOsgiService
    private SelvenoSitesService sitesService;

    ConfigService getConfigService() {
        return configService;
    }

    /**
     * Returns an empty set when no config comes back for the site, and duplicate origins collapse
     * because the result is a set.
     */
    Set<String> readConfig(String siteKey) {
        Set<String> urls = new HashSet<>();
        Config config = getConfiguration(AUTHORIZATION_CONFIG_PID, TRACKER_CONFIG_IDENTIFIER, siteKey);
        if (config != null) {
            final List<Object> origins = config.getValues().getValues(TRACKER_CONFIG_SCOPE).getList(AUTO_APPLY).getStructuredList();
            // Each list entry is treated as a map, and only the value under its origin key is
            // collected, so an entry holding origin=a and note=b adds just a.
            origins.forEach(entry -> ((Map<String, String>) entry).keySet().stream().filter(candidate -> ORIGIN.equals(candidate)).forEach(key -> urls.add(((Map<String, String>) entry).get(key))));
        }
        return urls;
    }

    /**
     * Throws DataFetchingException when no site has this key or the current user lacks
     * canSetupJExperience on the site node. IO, repository and Selveno exceptions are wrapped the
     * same way.
     */
    Config getConfiguration(String pid, String identifier, String siteKey) {
        try {
            final SelvenoSite selvenoSite = sitesService.getSiteByKey(siteKey);
            if (selvenoSite == null) {
                throw new DataFetchingException(String.format("Site %s not found", siteKey));
            }
            boolean canSetupJExperience = JCRSessionFactory.getInstance().getCurrentUserSession().getNode(selvenoSite.getJCRLocalPath()).hasPermission("canSetupJExperience");
            if (!canSetupJExperience) {
                throw new DataFetchingException("Access denied");
            } else {
                // The identifier is suffixed with the site key, so site mysite reads
                // jexperience-tracker-mysite under the authorization PID.
                return configService.getConfig(pid, identifier + "-" + siteKey);
            }
        } catch (IOException | RepositoryException | SelvenoException e) {
            throw new DataFetchingException(e);
        }
    }
}
