package org.selveno.modules.augmentedsearch.indexer.builder;

import java.util.ArrayList;
import java.util.List;

import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESConfigService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content-specific index builder, with language-specific index settings.
 */

@Component(service = ContentIndexBuilder.class)
public class ContentIndexBuilder extends AbstractIndexBuilder {
    private static final Logger logger = LoggerFactory.getLogger(ContentIndexBuilder.class);

    /**
     * Keeps the bundle context in the inherited field, for use by the base class.
     */
    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    @Reference(service = ESSettingsService.class)
    public void setEsSettingsService(ESSettingsService esSettingsService) {
        super.setEsSettingsService(esSettingsService);
    }

    /**
     * Same pattern as the settings service: the binding is declared here and storage is left to
     * the base class.
     */
    @Override
    @Reference(service = ESConfig.class)
    public void setEsConfig(ESConfig esConfig) {
        super.setEsConfig(esConfig);
    }

    /**
     * A mapping from the configuration service takes precedence. A missing service, a null result,
     * or any exception while loading falls back to the bundled /mapping.json resource. Exceptions
     * are logged, never rethrown.
     */
    @Override
    public JSONObject readMapping() {
        JSONObject result = null;
        try {
            ESConfigService service = getOsgiConfigService();
            result = service == null ? null : service.getMappings();
        } catch (Exception e){
            logger.error("Error while loading external mapping configuration, {}. Ignoring custom configuration.", e.getMessage());
        }
        return result != null ? result : getDefaultConfigResource("/mapping.json");
    }

    /**
     * Build the index Settings for an index living on a localized node.
     * Includes the settings.json file if any, plus the language-specific settings if provided.
     * Also adapts the settings according to the installed plugins on ES server.
     * @param index the index info for which index settings should be built
     * @return JSON object for index settings
     * @throws JSONException
     * @throws ESNotConfiguredException
     */
    @Override
    protected JSONObject buildIndexSettings(IndexInfo index) throws JSONException, ESNotConfiguredException {
        // Settings are layered in order: base index settings first, then the settings file, then
        // either the language and plugin specifics or the plain variant.
        JSONObject settingsJson = this.configureIndexSettings();

        // retrieve the plugins installed on ES connection
        List<String> installedPlugins = new ArrayList<>();
        try{
            // If Elasticsearch is not connected, the plugin list stays empty. The
            // language-specific branch below can then never be taken.
            installedPlugins = esSettingsService.getElasticsearchConnectionInstalledPlugins();
        }catch (ESNotConnectedException e){
            logger.error("Unable to get ES connection installed plugins from settings service.");
        }
        logger.info("Creating index settings with plugins {} for index {}", installedPlugins, index.toString());

        // read the file containing the settings
        String language = index.getQualifier(); // also called qualifier
        JSONObject settingsFromFile = readSettings();
        JSONObject settingsForLanguage = readSettingsForLanguage(language);

        // When no settings are found, the merge is skipped and the base settings are used
        // unchanged.
        if (settingsFromFile != null) {
            settingsJson = Utils.mergeJSONObjects(settingsJson, settingsFromFile);
        }

        // 1. if there are settings specific for the language available, AND plugins required for this configuration exist, then add them.
        if (settingsForLanguage != null && installedPlugins.contains(settingsForLanguage.getString("requires"))) {
            updateSettingsWithPluginsAndLanguageSpecifics(language, settingsJson, settingsForLanguage);
        } else {  // 2. otherwise, apply the settings without plugins or language specifics
            updateSettingsWithoutPluginsOrLanguageSpecifics(language, settingsJson);
        }

        return settingsJson;
    }

    /**
     * Same fallback rule as readMapping: configured settings first, otherwise the bundled
     * /settings.json.
     */
    private JSONObject readSettings() {
        JSONObject result = null;
        try {
            ESConfigService service = getOsgiConfigService();
            result = service == null ? null : service.getSettings();
        } catch (Exception e){
            logger.error("Error while loading external settings configuration, {}. Ignoring custom configuration.", e.getMessage());
        }
        return result != null ? result : getDefaultConfigResource("/settings.json");
    }

    /**
     * The fallback resource name is built from the language, so "en" looks for
     * "/settings_en.json". Any failure is logged and treated as no custom configuration.
     */
    private JSONObject readSettingsForLanguage(String language) {
        JSONObject result = null;
        try {
            ESConfigService service = getOsgiConfigService();
            result = service == null ? null : service.getSettingsForLanguage(language);
        } catch (Exception e){
            logger.error("Error while loading external settings configuration for language {}, {}. Ignoring custom configuration.", language, e.getMessage());
        }
        return result != null ? result : getDefaultConfigResource(String.format("/settings_%s.json", language));

    }


}
