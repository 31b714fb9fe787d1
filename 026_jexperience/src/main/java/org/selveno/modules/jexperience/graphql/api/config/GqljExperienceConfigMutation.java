/*
 * Replaces one site's allowed tracker origins and returns the origins read back afterwards. If the
 * site has no values in the tracker scope yet, it first copies the default tracker config and tags
 * the description with the site key. It then clears auto_apply, appends one entry per requested
 * origin and stores the config.
 */
package org.selveno.modules.jexperience.graphql.api.config;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.modulemanager.spi.Config;
import org.selveno.services.modulemanager.util.PropertiesList;
import org.selveno.services.modulemanager.util.PropertiesValues;
import org.json.JSONException;

public class GqljExperienceConfigMutation extends GqljExperienceConfig {

    private final String siteKey;

    public GqljExperienceConfigMutation(String siteKey) {
        this.siteKey = siteKey;
    }

    @GraphQLField
    @GraphQLDescription("Set the tracker allowed origins")
    public Set<String> setTrackerOriginConfig(@GraphQLName("origins") List<String> origins) {
        try {
            Config config = getConfiguration(AUTHORIZATION_CONFIG_PID, TRACKER_CONFIG_IDENTIFIER, siteKey);
            PropertiesValues trackerConfig = config.getValues().getValues(TRACKER_CONFIG_SCOPE);
            // An empty scope means no site-specific values exist yet, so the defaults are copied
            // in; for example, the description Foo becomes Foo [mysite].
            if (trackerConfig.getKeys().isEmpty()) {
                Config defaultConfig = getConfigService().getConfig(AUTHORIZATION_CONFIG_PID, TRACKER_CONFIG_IDENTIFIER);
                PropertiesValues defaultTrackerConfig = defaultConfig.getValues().getValues(TRACKER_CONFIG_SCOPE);
                trackerConfig.updateFromJSON(defaultTrackerConfig.toJSON());
                trackerConfig.setProperty("description", defaultTrackerConfig.getProperty("description") + " [" + siteKey + "]");
            }
            // Removing the list first drops the earlier origins, so the new ones replace them
            // instead of being merged.
            config.getValues().getValues(TRACKER_CONFIG_SCOPE).remove(AUTO_APPLY);
            final PropertiesList autoApply = trackerConfig.getList(AUTO_APPLY);
            origins.forEach(origin -> autoApply.addValues().setProperty(ORIGIN, origin));
            getConfigService().storeConfig(config);
        } catch (IOException | JSONException e) {
            throw new DataFetchingException(e);
        }
        // Reads the origins back through readConfig, which repeats the site lookup and the
        // permission check.
        return readConfig(siteKey);
    }
}
