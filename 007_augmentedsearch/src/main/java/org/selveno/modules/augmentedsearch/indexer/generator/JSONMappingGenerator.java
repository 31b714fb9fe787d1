/*
 * Builds the Elasticsearch index mapping, as a JSON object, for a set of JCR property definitions.
 * convert first fills a root "properties" object with fixed system fields, then one field per
 * property definition, then whatever the IndexBuilder adds. When the builder includes sub-nodes,
 * the same steps run again with mainResource false, and the result is nested under jgql:nodes. The
 * configured mapping from the builder is then merged over the generated one. A shared pathMapping,
 * built once in a static block, is reused for every path-like field, and getFieldMapping is the
 * helper that makes the simple type/analyzer/store entries.
 */
package org.selveno.modules.augmentedsearch.indexer.generator;

import java.util.Set;

import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.lang.StringUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.indexer.builder.IndexBuilder;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the JSON mapping for Elasticsearch indexing based on JCR property definitions.
 * 
 * 
 */
public final class JSONMappingGenerator {

    private static final Logger logger = LoggerFactory.getLogger(JSONMappingGenerator.class);

    /**
     * Make the constructor private so that this class cannot be
     * instantiated.
     **/
    private JSONMappingGenerator() {
        // Throwing here also blocks instantiation through reflection, not just through normal
        // calls.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Both of these keys get the shared pathMapping rather than a plain keyword field.
     */
    private static final String[] PATH_SYSTEM_PROPERTIES = new String[] { "jgql:parentPath", "jgql:nodePath" };

    // static mapping
    // - we store this mapping for re-use
    // - its is used for simple path type fields
    private static final JSONObject pathMapping;
    
    static {
        try {
        	// Gives a stored keyword field plus a path_hierarchy text sub-field:
        	// {"type":"keyword","store":true,"fields":{"path_hierarchy":{"type":"text","analyzer":"path_hierarchy"}}}.
        	pathMapping = getFieldMapping("keyword", null, true);
            JSONObject fields = new JSONObject();
            fields.put("path_hierarchy", getFieldMapping("text", "path_hierarchy", null));
            pathMapping.put("fields", fields);
        } catch (JSONException e) {
            // A failure here is rethrown unchecked, so loading the class fails and the class
            // cannot be used.
            throw new SelvenoRuntimeException(e);
        }
    }

    /**
     * Converts a set of ExtendedPropertyDefinition to an index mapping (JSON format).
     * 
     * @param propertyDefinitions
     *            the property definitions to map
     * @param indexBuilder
     *            the index builder providing custom and configured mappings
     * @return a Selveno mapping to ES (JSON format)
     * @throws NoSuchNodeTypeException 
     * @throws JSONException 
     */
    public static JSONObject convert(final Set<ExtendedPropertyDefinition> propertyDefinitions, final IndexBuilder indexBuilder) throws JSONException, NoSuchNodeTypeException {

        final JSONObject rootMapping = new JSONObject();

        // first root mapping
        populateProperties(rootMapping, propertyDefinitions, indexBuilder, true);

        // then subnode mapping
        if (indexBuilder.includeSubNodes()) {
            final JSONObject nodes = new JSONObject();
            // Sub-nodes reuse the same definitions but with mainResource false, so they get the
            // referencer fields instead of jgql:readable.
            populateProperties(nodes, propertyDefinitions, indexBuilder, false);
            // add the nodes declaration in the root one
            nodes.put("type", "nested");
            // populateProperties has already put a "properties" object on the root, so this lookup
            // cannot miss.
            rootMapping.getJSONObject("properties").put("jgql:nodes", nodes);
        }

        try {
            final JSONObject configMapping = indexBuilder.readMapping();
            // Values from the configured mapping are merged with the generated ones; how conflicts
            // resolve depends on Utils.mergeJSONObjects.
            return Utils.mergeJSONObjects(rootMapping, configMapping);
        } catch (JSONException e) {
            // A JSONException while reading or merging is only logged, and the generated mapping
            // is returned unmerged; other exceptions from readMapping propagate.
            logger.error("Failed to merge JSON mappings: {}", e.getMessage());
        }

        return rootMapping;
    }

    // generates the "properties" mapping
    private static JSONObject populateProperties(final JSONObject root, final Set<ExtendedPropertyDefinition> propertyDefinitions, IndexBuilder indexBuilder, boolean mainResource) throws JSONException, NoSuchNodeTypeException {
        // Order matters: later puts replace earlier ones on the same key, so node properties can
        // override system fields and custom mappings override both.
        final JSONObject propsJson = new JSONObject();
        addSystemProperties(propsJson, mainResource);
        if (propertyDefinitions != null) {
            addNodeProperties(propsJson, propertyDefinitions);
        }
        indexBuilder.populateCustomMappingProperties(propsJson, mainResource);
        // Returns the root itself, since put returns the object it was called on; convert ignores
        // the value.
        return root.put("properties", propsJson);
    }

    // jcr mandatory properties
    private static void addSystemProperties(final JSONObject properties, boolean mainResource) throws JSONException, NoSuchNodeTypeException {

        for (final String systemProp : ESConstants.KEYWORD_SYSTEM_PROPERTIES) {
            // Each keyword system property gets a stored keyword field:
            // {"type":"keyword","store":true}.
            properties.put(systemProp, getFieldMapping("keyword", null, true));
        }

        for (final String pathKey : PATH_SYSTEM_PROPERTIES) {
            // The same pathMapping object is placed under each key.
            properties.put(pathKey, pathMapping);
        }
        
        // jcr:title property
        final ExtendedNodeType mixTitleNodeType = NodeTypeRegistry.getInstance().getNodeType("mix:title");
        // The title field follows whatever the mix:title definition of jcr:title maps to; if
        // mix:title is not registered, NoSuchNodeTypeException propagates to convert.
        properties.put("jgql:title", createFieldForProperty(mixTitleNodeType.getPropertyDefinition("jcr:title")));

        // common properties
        properties.put("jgql:description", getFieldMapping("text", "i18n", true));
        properties.put("jgql:mimeType", getFieldMapping("text", "word_delimited", true));
        properties.put("jgql:created", getFieldMapping("date", null, true));
        properties.put("jgql:createdBy", getFieldMapping("keyword", null, true));
        properties.put("jgql:lastModified", getFieldMapping("date", null, true));
        properties.put("jgql:lastModifiedBy", getFieldMapping("keyword", null, true));
        properties.put("jgql:lastPublished", getFieldMapping("date", null, true));
        properties.put("jgql:lastPublishedBy", getFieldMapping("keyword", null, true));
        
        // Only the main resource gets jgql:readable; nested sub-nodes get jgql:referencer and a
        // path-mapped jgql:referencerParentPath instead.
        if (mainResource) {
        // selveno properties
        properties.put("jgql:readable", getFieldMapping("boolean", null, false));
        
        } else {
            properties.put("jgql:referencer", getFieldMapping("keyword", null, false));
            properties.put("jgql:referencerParentPath", pathMapping);
        }
        
        // Add the all mapping
        addAllMapping(properties);
    }

    /**
     * jgql:all is an unstored text field with i18n and simple analyzed sub-fields, added for both
     * root and sub-node mappings.
     */
    public static void addAllMapping(JSONObject properties) throws JSONException {
        final JSONObject allCustom = getFieldMapping("text", null, false);
        final JSONObject fields = new JSONObject();
        fields.put("i18n", getFieldMapping("text", "i18n", false));
        fields.put("simple", getFieldMapping("text", "simple", false));
        allCustom.put("fields", fields);
        properties.put("jgql:all", allCustom);
    }

    // creates mapping for declared types according to JCR nodetype configuration
    // NB: this method is used both for for root & subnodes mapping
    private static void addNodeProperties(final JSONObject properties, final Set<ExtendedPropertyDefinition> propertyDefinitions) throws JSONException {
        for (final ExtendedPropertyDefinition propertyDefinition : propertyDefinitions) {
            // The field key is derived from the JCR property name, so all per-property entries
            // below use this key.
            String propertyKey = Utils.getPropertyFieldName(propertyDefinition.getName());
            if (Utils.isCategory(propertyDefinition)) {
                // Category properties get three fields in place of a single mapped field.
                mappingForCategoryProperty(properties, propertyKey);
            } else {
                JSONObject field = createFieldForProperty(propertyDefinition);
                // A null field means the property type is not indexed, so no key is written.
                if (field != null) {
                    properties.put(propertyKey, field);
                }
            }
        }
    }

    private static void mappingForCategoryProperty(JSONObject properties, String propertyKey) throws JSONException {
        // For a field key k, this writes k_path (text, category_path_analyzer), k_keyword (stored
        // keyword) and k as a nested object whose title and path values are copied into k_keyword
        // and k_path.
        properties.put(propertyKey + "_path", new JSONObject(
                "{" +
                        "\"type\":  \"text\"," +
                        "\"store\": \"true\"," +
                        "\"analyzer\": \"category_path_analyzer\"," +
                        "\"fielddata\": \"true\"" +
                        "}"));

        properties.put(propertyKey + "_keyword", new JSONObject()
                .put("store", true)
                .put("type", "keyword")
        );

        properties.put(propertyKey, new JSONObject(
                "{" +
                        "          \"type\": \"nested\"," +
                        "          \"properties\": {" +
                        "            \"uuid\": {" +
                        "              \"type\": \"keyword\"" +
                        "            }," +
                        "            \"key\": {" +
                        "              \"type\": \"keyword\"" +
                        "            }," +
                        "            \"title\": {" +
                        "              \"type\": \"keyword\"," +
                        "              \"copy_to\":[" +
                        "                 \"" + propertyKey + "_keyword\"]" +
                        "            }," +
                        "            \"path\": {" +
                        "              \"type\": \"text\"," +
                        "              \"copy_to\":[" +
                        "                 \"" + propertyKey + "_path\"]" +
                        "            }" +
                        "          }" +
                        "        }"));


    }

    // generate mapping from JCR property definition
    private static JSONObject createFieldForProperty(final ExtendedPropertyDefinition propertyDefinition) throws JSONException {
        JSONObject field = new JSONObject();

        // An empty or null type from Utils.getFieldType marks the property as not indexed.
        final String type = Utils.getFieldType(propertyDefinition);
        if (StringUtils.isEmpty(type)) {
            // if the property is not mapped we return null here (attribute not to be indexed)
            return null;
        }
        field.put("store", true);
        field.put("type", type);
        if ("text".equals(type)) {
            // Keyword-indexed text becomes a keyword field with no analyzer; other text uses the
            // definition's analyzer, or i18n when that is blank.
            if (Utils.isIndexedAsKeyword(propertyDefinition)) {
                field.put("type", "keyword");
            } else {
                field.put("analyzer", StringUtils.isNotBlank(propertyDefinition.getAnalyzer()) ? propertyDefinition.getAnalyzer() : "i18n");
            }
            // skip for constraints
            if (propertyDefinition.getValueConstraints().length == 0) {
                final JSONObject fields = new JSONObject();
                fields.put("keyword", getFieldMapping("keyword", null, null));
                field.put("fields", fields);
            }
        }
        return field;
    }

    /**
     * Null analyzer or store leaves that key out, so getFieldMapping("date", null, true) gives
     * {"type":"date","store":true}.
     */
    public static JSONObject getFieldMapping(String type, String analyzer, Boolean store) throws JSONException {
        final JSONObject field = new JSONObject();
        field.put("type", type);
        if (analyzer != null) {
            field.put("analyzer", analyzer);
        }
        if (store != null) {
            field.put("store", store);
        }
        return field;
    }
}
