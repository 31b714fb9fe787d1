package org.selveno.modules.elasticsearch.indexer;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.PropertyType;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.elasticsearch.ESSettings;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class generates a JSON mapping from a JCR node type definition, so it can be indexed in ElasticSearch.
 */
public class JSONMappingGenerator {

    private static final Logger logger = LoggerFactory.getLogger(JSONMappingGenerator.class);

    public static final String STORE = "store";
    public static final String ANALYZER = "analyzer";
    public static final String INCLUDE_IN_ALL = "include_in_all";
    public static final String TYPE = "type";
    public static final String STRING = "string";
    public static final String INDEX = "index";
    public static final String ALL_SUGGEST = "all_suggest";
    public static final String I18N = "i18n";

    private final ESSettings settings;

    /**
     * Cache of generated mappings, keyed by node type name.
     */
    private final Map<String, JSONMapping> mappings = new HashMap<>(37);

    public JSONMappingGenerator(ESSettings settings) {
        this.settings = settings;
    }

    /**
     * Generate a JSONMapping for a nodetype definition
     *
     * @param nodeType a node type definition
     * @param regenerateIfExists flag indicating if the JSONMapping should be regenerated if it already exists or not.
     *                           If it's false and the mapping has just been created then it'll be readily available
     *                           on the next call for this JCR node type definition.
     * @return a JSON mapping.
     */
    public JSONMapping convert(ExtendedNodeType nodeType, boolean regenerateIfExists) {
        String nodeTypeName = nodeType.getName();
        JSONMapping jsonMapping = mappings.get(nodeTypeName);
        if (!regenerateIfExists && jsonMapping != null) {
            return jsonMapping;
        }

        try {
            final Map<String, ExtendedPropertyDefinition> allProps = nodeType.getPropertyDefinitionsAsMap();
            final JSONObject mapping = new JSONObject();
            final JSONObject mappedType = new JSONObject();

            final JSONObject all = new JSONObject();
            all.put("enabled", true);
            all.put(ANALYZER, I18N);

            final JSONObject source = new JSONObject();
            source.put("enabled", settings.isSourceFieldEnabled());

            final JSONObject properties = new JSONObject();
            for (Map.Entry<String, ExtendedPropertyDefinition> prop : allProps.entrySet()) {
                final ExtendedPropertyDefinition propertyDefinition = prop.getValue();
                if (settings.acceptProperty(propertyDefinition)) {
                    final JSONObject field = new JSONObject();
                    // Binary extracted text is mapped as a stored string and copied into
                    // all_suggest. It reaches this point only because acceptProperty lets
                    // j:extractedText through whatever its type.
                    if (propertyDefinition.getName().equals("j:extractedText") && propertyDefinition.getRequiredType() == PropertyType.BINARY) {
                        field.put(STORE, true);
                        field.put(TYPE, STRING);
                        field.put("copy_to", ALL_SUGGEST);
                    } else {
                        // Fields are not stored by default. Only full-text strings and extracted
                        // text are stored.
                        field.put(STORE, false);
                        final String type = getPropertyType(propertyDefinition.getRequiredType());
                        // getPropertyType returns null for other types, so such a field keeps only
                        // store=false.
                        if (StringUtils.isNotEmpty(type)) {
                            final boolean isText = propertyDefinition.getRequiredType() == PropertyType.STRING;
                            field.put(TYPE, type);
                            if (isText) {
                                if (propertyDefinition.isInternationalized()) {
                                    field.put(ANALYZER, I18N);
                                }
                                // Strings that are not full-text searchable are indexed as exact
                                // values and kept out of _all.
                                if (!propertyDefinition.isFullTextSearchable()) {
                                    field.put(INDEX, "not_analyzed");
                                    field.put(INCLUDE_IN_ALL, false);
                                } else {
                                    field.put("copy_to", ALL_SUGGEST);
                                    field.put(STORE, true);
                                }
                            }
                            // 0 means the property is not indexed
                            if (propertyDefinition.getIndex() == 0) {
                                field.put(INDEX, "no");
                                field.put(INCLUDE_IN_ALL, false);
                            }
                            // Boosts of 1.0 or less are left out.
                            if (propertyDefinition.getScoreboost() > 1.0) {
                                field.put("boost", propertyDefinition.getScoreboost());
                            }
                        }
                    }
                    properties.put(propertyDefinition.getName(), field);
                }
            }

            // Added to every type after the declared properties, so they replace any declared
            // property with the same name.
            for (String systemProp : settings.getSystemProperties()) {
                final JSONObject field = new JSONObject();
                field.put(TYPE, STRING);
                field.put(INCLUDE_IN_ALL, false);
                field.put(INDEX, "not_analyzed");
                field.put(STORE, "true");
                properties.put(systemProp, field);
            }

            // The file name is mapped only for resource types, analyzed with word_only and copied
            // into the suggestions.
            if (nodeType.isNodeType("jnt:resource")) {
                final JSONObject field = new JSONObject();
                field.put(TYPE, STRING);
                field.put(ANALYZER, "word_only");
                field.put("copy_to", ALL_SUGGEST);
                properties.put(ESSettings.FILE_NAME_KEY, field);
            }

            // The field that every copy_to above refers to.
            final JSONObject all_suggest = new JSONObject();
            all_suggest.put(TYPE, STRING);
            all_suggest.put(ANALYZER, "simple");
            all_suggest.put(INCLUDE_IN_ALL, false);
            properties.put(ALL_SUGGEST, all_suggest);

            mappedType.put("_all", all);
            mappedType.put("_source", source);
            mappedType.put("properties", properties);
            // Result shape: {"<type>": {"_all": ..., "_source": ..., "properties": ...}}.
            mapping.put(nodeTypeName, mappedType);
            jsonMapping = new JSONMapping(mapping.toString(), nodeTypeName);
            mappings.put(nodeTypeName, jsonMapping);
            return jsonMapping;
        } catch (JSONException e) {
            // Returns an uncached mapping whose mapping string is null.
            logger.warn("Couldn't generate JSON mapping for node type {}. Cause: {}", nodeTypeName, e);
            return new JSONMapping(null, nodeTypeName);
        }
    }

    private String getPropertyType(int type) {
        switch (type) {
            case PropertyType.STRING:
                return STRING;
            case PropertyType.DATE:
                return "date";
            default:
                return null;
        }
    }

    /**
     * Retrieve the JSONMapping associated with an already processed node type.
     *
     * @param typeName the name of the node type
     * @return the JSONMapping associated with this node type, if it has already been converted, or null.
     */
    public JSONMapping get(String typeName) {
        // Null when the type was never converted or its conversion failed.
        return mappings.get(typeName);
    }

    /**
     * Test if a JSON mapping for a node type has already been generated.
     *
     * @param typeName the name of the node type
     * @return true is a JSONMapping has already been generated for this type, false otherwise.
     */
    public boolean knowsAbout(String typeName) {
        return mappings.containsKey(typeName);
    }

}
