package org.selveno.modules.augmentedsearch.indexer.builder;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONMappingGenerator;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESConfigService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.SpringContextSingleton;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.textextraction.TextExtractionService;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files-specific index builder.
 * the main-resource is jnt:file node itself
 */
@Component(service = FileIndexBuilder.class)
public class FileIndexBuilder extends AbstractIndexBuilder {
    private static final Logger logger = LoggerFactory.getLogger(FileIndexBuilder.class);

    /**
     * Besides storing the bundle context, activation fetches the TextExtractionService from the
     * Spring context by bean name. It is not obtained through an OSGi reference.
     */
    @Activate
    public void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;

        // Setup TextExtractionService
        TextExtractionService textExtractionService = (TextExtractionService) SpringContextSingleton
                .getBean("org.selveno.services.textextraction.TextExtractionService");
        setTextExtractionService(textExtractionService);
    }

    @Override
    @Reference(service = ESSettingsService.class)
    public void setEsSettingsService(ESSettingsService esSettingsService) {
        super.setEsSettingsService(esSettingsService);
    }

    @Override
    @Reference(service = ESConfig.class)
    public void setEsConfig(ESConfig esConfig) {
        super.setEsConfig(esConfig);
    }


    /**
     * The main-resources for file indexing are jnt:file nodes
     * @return Set<String>
     * @throws ESNotConfiguredException
     */
    @Override
    public Set<String> getIndexedMainResourceNodeTypes() throws ESNotConfiguredException {
        // A new set is returned on each call, holding only jnt:file. For file indexes the file
        // node itself is the main resource.
        Set<String> mainResources = new LinkedHashSet<>();
        mainResources.add("jnt:file");

        return mainResources;
    }



    /**
     * Generates the JSON mapping from the file mapped node types and properties of <code>esConfig</code>.
     * @param index the index info for which index mapping should be built
     * @return JSONObject mapping
     */
    @Override
    protected JSONObject buildIndexMapping(IndexInfo index) {
        // The mapping is generated only from the configured file node types and properties, not
        // from a mapping file.
        JSONObject mappings ;
        try {
            Set<ExtendedPropertyDefinition> propertyDefinitions = getEsConfig().getFileMappedNodeTypesAndProperties();
            mappings = JSONMappingGenerator.convert(propertyDefinitions, this);
        } catch (NoSuchNodeTypeException | ESNotConfiguredException | JSONException e) {
            // Any failure to read the definitions or convert them is rethrown unchecked, naming
            // the index type, so index creation stops rather than using a partial mapping.
            throw new SelvenoRuntimeException("Augmented Search was unable to create mapping for type " + index.getIndexType().getType(), e);
        }

        return mappings;
    }

    @Override
    protected Set<ExtendedPropertyDefinition> getAcceptedMappedNodeTypes() throws ESNotConfiguredException {
        // Uses the same definitions as buildIndexMapping, so accepted node types match the fields
        // in the mapping.
        return getEsConfig().getFileMappedNodeTypesAndProperties();
    }


    /**
     * Returns the file JSON mapping definition from the config service.
     * If the config service provides none, then we must load the default file mapping configuration file.
     * @return JSONObject mapping (or null)
     */
    @Override
    public JSONObject readMapping() {
        JSONObject mapping = null;
        try {
            ESConfigService service = getOsgiConfigService();
            // Calls getFileMappings only when the concrete service class declares it. Otherwise
            // the mapping stays null and the default resource is used.
            boolean hasFileMappingsFn = service != null && hasMethod(service.getClass(), "getFileMappings"); // only call it if the config service implementation declares it
            mapping = hasFileMappingsFn ? service.getFileMappings() : null;
        } catch (Exception e){
            logger.error("Error while loading external mapping configuration, {}. Ignoring custom configuration.", e.getMessage());
        }
        // A null or failed lookup falls back to the bundled /file-mapping.json resource.
        return mapping != null ? mapping : getDefaultConfigResource("/file-mapping.json");
    }

    /**
     * For file indexes, we do not discriminate by language, so we simply merge current settings with default and file-specific settings if any.
     * @param index the IndexInfo referencing the node
     * @return JSON object for index settings
     * @throws JSONException
     * @throws ESNotConfiguredException
     */
    @Override
    protected JSONObject buildIndexSettings(IndexInfo index) throws JSONException, ESNotConfiguredException {
        JSONObject settingsJson = this.configureIndexSettings();

        // read the file-specific settings
        JSONObject settingsFile = readSettings();
        // The file settings are merged unconditionally; there is no per-language settings lookup
        // or plugin check for files.
        settingsJson = Utils.mergeJSONObjects(settingsJson, settingsFile);

        // A null language is passed because file indexes are not split by language.
        updateSettingsWithoutPluginsOrLanguageSpecifics(null, settingsJson);

        return settingsJson;
    }

    private JSONObject readSettings() {
        JSONObject mapping = null;
        try {
            ESConfigService service = getOsgiConfigService();
            // Same declared-method check as readMapping. A missing getFileSettings falls back to
            // the bundled /file-settings.json.
            boolean hasFileSettingsFn = service != null && hasMethod(service.getClass(), "getFileSettings");// only call it if the config service implementation declares it
            mapping = hasFileSettingsFn ? service.getFileSettings() : null;
        } catch (Exception e){
            logger.error("Error while loading external settings configuration, {}. Ignoring custom configuration.", e.getMessage());
        }
        return mapping != null ? mapping : getDefaultConfigResource("/file-settings.json");
    }

    /**
     * Only methods declared directly on the given class are inspected (getDeclaredMethods), not
     * inherited ones. Any overload with the same name counts as a match.
     */
    private boolean hasMethod(Class<?> clazz, String methodName) {
        for(Method method : clazz.getDeclaredMethods()) {
            if(methodName.equals(method.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getWriteIndexName(String language) {
        // The language argument is ignored. Every language writes through one write alias built
        // from the indices prefix and the FILE index type.
        return IndexInfo.getWriteAlias(getIndicesPrefix(), ESConstants.IndexType.FILE.getType());
    }

    @Override
    public boolean includeSubNodes() {
        // File documents stop at the jnt:file node; nodes below it are not processed further.
        return false;
    }

}
