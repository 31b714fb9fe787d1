package org.selveno.modules.elasticsearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.PropertyType;

/**
 * Names shared by the indexing and the search sides: the connector filter, the fields of the documents and the
 * property types that are mapped.
 */
public final class ESConstants {

    /** OSGi filter of the connector service of one connection (formatted with its database id). */
    public static final String ES_CONNECTOR_FILTER = "(&(databaseType=ELASTICSEARCH)(databaseId=%s))";

    /** The one mapping type of every index. */
    public static final String DOCUMENT_TYPE = "content";

    /** Properties indexed under a field of their own name rather than their property name. */
    public static final Map<String, String> KNOWN_PROPERTY_TO_FIELD_MAPPINGS;

    /** The JCR property types that are indexed, with the Elasticsearch field type of each. */
    public static final Map<Integer, String> SUPPORTED_PROPERTY_TYPES_AND_NAMES;

    /** The stored fields that a search reads back for each hit. */
    public static final List<String> REQUIRED_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "jfs:id", "jfs:nodePath", "jfs:nodeType", "jfs:originSite", "jfs:lastModified", "jfs:created"));

    /** System fields that are keywords already, so facets and exact matches use them as they are. */
    public static final Set<String> KEYWORD_SYSTEM_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "jfs:nodeType", "jfs:createdBy", "jfs:lastModifiedBy", "jfs:lastPublishedBy", "jfs:tags", "jfs:contentType")));

    static {
        Map<String, String> fields = new HashMap<>();
        fields.put("jcr:title", "jfs:title");
        fields.put("jcr:description", "jfs:description");
        fields.put("j:tagList", "jfs:tags");
        fields.put("j:keywords", "jfs:keywords");
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS = Collections.unmodifiableMap(fields);

        Map<Integer, String> types = new HashMap<>();
        types.put(PropertyType.STRING, "text");
        types.put(PropertyType.DATE, "date");
        types.put(PropertyType.LONG, "long");
        types.put(PropertyType.DOUBLE, "double");
        types.put(PropertyType.DECIMAL, "double");
        types.put(PropertyType.BOOLEAN, "boolean");
        SUPPORTED_PROPERTY_TYPES_AND_NAMES = Collections.unmodifiableMap(types);
    }

    private ESConstants() {
    }
}
