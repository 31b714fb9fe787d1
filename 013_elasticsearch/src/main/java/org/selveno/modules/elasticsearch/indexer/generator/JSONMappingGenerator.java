/*
 * Builds the Elasticsearch mapping as nested JSONObjects. convert starts the top level from the
 * shared system fields, jfs:all and the builder's own fields. When sub-nodes are indexed, it adds
 * a nested jfs:nodes level: the same system fields plus title, description, keywords, tags and one
 * field for each mapped property. Each helper returns a new object, so no field mapping is shared
 * between fields or between calls. The builder is called once per level, with a flag that tells it
 * which level it is filling.
 */
package org.selveno.modules.elasticsearch.indexer.generator;

import java.util.Set;

import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.selveno.modules.elasticsearch.service.impl.AbstractIndexBuilder;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;

/**
 * Builds the mapping of an index: the system fields of the main resource documents and, in the nested jfs:nodes
 * documents, those of each node with its mapped properties.
 */
public final class JSONMappingGenerator {

    private JSONMappingGenerator() {
    }

    /**
     * The mapping of the given properties; with subNodes, the nested jfs:nodes documents (where the properties go)
     * are mapped too. The builder adds its own fields to both levels.
     */
    public static JSONObject convert(Set<ExtendedPropertyDefinition> properties, boolean subNodes, AbstractIndexBuilder builder)
            throws JSONException, NoSuchNodeTypeException {
        JSONObject main = getSystemFieldsMapping();
        // jfs:readable is mapped only at the top level; the nested entries never get it.
        main.put("jfs:readable", getFieldMapping("boolean", null, null));
        addAllMapping(main);
        // The builder runs after the built-in fields, so a key it puts with the same name replaces
        // that field's mapping, because JSONObject.put overwrites.
        builder.populateCustomMappingProperties(main, true);
        if (subNodes) {
            JSONObject nodes = getSystemFieldsMapping();
            // jfs:aclRef exists only in the nested entries.
            nodes.put("jfs:aclRef", getFieldMapping("keyword", null, null));
            addAllMapping(nodes);
            for (String field : new String[] {"jfs:title", "jfs:description", "jfs:keywords"}) {
                nodes.put(field, getTextMapping());
            }
            nodes.put("jfs:tags", getFieldMapping("keyword", null, null));
            for (ExtendedPropertyDefinition property : properties) {
                String type = Utils.getFieldType(property);
                String field = Utils.getPropertyFieldName(property.getName());
                // A property is skipped when Utils gives it no field type, or when its field name
                // is already present. So a property cannot replace a system or title field, and
                // when two definitions give the same field name, only the first one in the set's
                // iteration order is mapped.
                if (type == null || nodes.has(field)) {
                    continue;
                }
                if ("text".equals(type)) {
                    // A text property indexed as keyword becomes a plain keyword field, with no
                    // i18n analysis and no sub-field.
                    nodes.put(field, Utils.isIndexedAsKeyword(property) ? getFieldMapping("keyword", null, null) : getTextMapping());
                } else {
                    nodes.put(field, getFieldMapping(type, null, null));
                }
            }
            // The builder's nested fields come after the property fields, so they can replace
            // them.
            builder.populateCustomMappingProperties(nodes, false);
            // The nested type keeps each node's fields together in its own entry, so a condition
            // on jfs:nodes matches fields of one and the same node.
            main.put("jfs:nodes", new JSONObject().put("type", "nested").put("properties", nodes));
        }
        // The result has the form {"properties": {..., "jfs:nodes": {"type": "nested",
        // "properties": {...}}}}.
        return new JSONObject().put("properties", main);
    }

    /** One field: its type, and its analyzer and whether it is stored when given. */
    public static JSONObject getFieldMapping(String type, String analyzer, Boolean store) throws JSONException {
        // A null analyzer or a null store leaves that key out, so Elasticsearch's default for the
        // type applies.
        JSONObject mapping = new JSONObject().put("type", type);
        if (analyzer != null) {
            mapping.put("analyzer", analyzer);
        }
        if (store != null) {
            mapping.put("store", store);
        }
        return mapping;
    }

    /** Adds jfs:all, the text of a node: analysed in the index's language (i18n) and plainly (simple). */
    public static void addAllMapping(JSONObject properties) throws JSONException {
        // The base jfs:all field uses the default analyzer; the sub-fields jfs:all.i18n and
        // jfs:all.simple index the same text with the index's i18n analyzer and the simple
        // analyzer.
        properties.put("jfs:all", new JSONObject().put("type", "text").put("fields", new JSONObject()
                .put("i18n", getFieldMapping("text", "i18n", null)).put("simple", getFieldMapping("text", "simple", null))));
    }

    private static JSONObject getTextMapping() throws JSONException {
        // Analysed with the i18n analyzer from the index settings, with an unanalysed copy in the
        // sub-field <field>.keyword.
        return new JSONObject().put("type", "text").put("analyzer", "i18n")
                .put("fields", new JSONObject().put("keyword", getFieldMapping("keyword", null, null)));
    }

    private static JSONObject getPathMapping() throws JSONException {
        // The whole path is stored as one keyword. The path_hierarchy sub-field also indexes each
        // of its prefixes: /sites/acme/home gives /sites, /sites/acme and /sites/acme/home.
        return getFieldMapping("keyword", null, true)
                .put("fields", new JSONObject().put("path_hierarchy", getFieldMapping("text", "path_hierarchy", null)));
    }

    /**
     * The same set is used at both levels, so both levels have id, type, site, paths, ACL, authors
     * and dates.
     */
    private static JSONObject getSystemFieldsMapping() throws JSONException {
        JSONObject properties = new JSONObject();
        // These three are keywords that are also stored.
        for (String field : new String[] {"jfs:id", "jfs:nodeType", "jfs:originSite"}) {
            properties.put(field, getFieldMapping("keyword", null, true));
        }
        properties.put("jfs:nodePath", getPathMapping());
        properties.put("jfs:parentPath", getPathMapping());
        for (String field : new String[] {"jfs:acl", "jfs:createdBy", "jfs:lastModifiedBy", "jfs:lastPublishedBy", "jfs:contentType"}) {
            properties.put(field, getFieldMapping("keyword", null, null));
        }
        for (String field : new String[] {"jfs:created", "jfs:lastModified", "jfs:lastPublished"}) {
            // The created, modified and published dates are date fields that are also stored.
            properties.put(field, getFieldMapping("date", null, true));
        }
        return properties;
    }
}
