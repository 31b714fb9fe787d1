/*
 * Holds the shared names for the augmented search module: JCR node types and settings paths,
 * Elasticsearch mapping keywords, search document field keys, facet and sort options, parameter
 * names, event topics and paging defaults. Most field keys are built at class load by joining the
 * "jgql:" prefix and dotted sub-paths onto earlier constants, so changing one base constant
 * changes every key derived from it. A static block fills four lookup collections once, when the
 * class is first loaded. Nothing here holds per-request state, and the private constructor keeps
 * the class from being instantiated.
 */
package org.selveno.modules.augmentedsearch;

import javax.jcr.PropertyType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure constant holder; every member is static, so code reads the values through the class name.
 */
public class ESConstants {

    /**
     * Node type of the settings node whose path is ES_SETTINGS_PATH below.
     */
    public static final String ES_SETTINGS_NODETYPE = "jnt:augmentedSearchSettings";

    public static final String INDEXED_SITE_NODETYPE = "jmix:augmentedSearchIndexableSite";

    /**
     * Index naming pieces: a prefix, a version marker and a double-underscore separator, kept as
     * separate strings rather than one fixed name.
     */
    public static final String INDEX_NAME_PREFIX = "selveno_as";
    public static final String INDEX_VERSION_PREFIX = "_v3";
    public static final String INDEX_NAME_SEPARATOR = "__";

    public static final String PATH_DELIMITER = "/";

    public static final String STORED_SCRIPT_NAME = "updateSelvenoNode";

    public static final String ES_SETTINGS_NAME = "augmented-search-settings";
    public static final String SETTINGS_NAME = "settings";
    /**
     * Evaluates to "/settings".
     */
    public static final String SETTINGS_PATH = PATH_DELIMITER + SETTINGS_NAME;
    /**
     * Evaluates to "/settings/augmented-search-settings", a child named ES_SETTINGS_NAME under
     * SETTINGS_PATH.
     */
    public static final String ES_SETTINGS_PATH = PATH_DELIMITER + SETTINGS_NAME + PATH_DELIMITER + ES_SETTINGS_NAME;

    public static final String FEATURE = "org.selveno.search-provider-elasticsearch";
    public static final String ES_CONNECTION_ID_PROP = "j:esConnectionId";
    public static final String SETTINGS_NODETYPE = "jnt:globalSettings";
    /**
     * Filter template in LDAP filter syntax with one %s slot; String.format(ES_CONNECTOR_FILTER,
     * "es1") yields "(&(databaseType=ELASTICSEARCH)(databaseId=es1))", matching only on both
     * attributes together.
     */
    public static final String ES_CONNECTOR_FILTER = "(&(databaseType=ELASTICSEARCH)(databaseId=%s))";

    /**
     * Scroll settings: each scroll page asks for 1000 hits, and 60000 is the scroll timeout value.
     */
    public static final int SCROLL_TIMEOUT = 60000;
    public static final int SCROLL_PAGE_SIZE = 1000;
    public static final String ENABLED = "enabled";
    /**
     * Elasticsearch mapping keywords and the names of field types and analyzers used when mappings
     * are built; they must match the mapping JSON spelling exactly.
     */
    public static final String STORE = "store";
    public static final String ANALYZER = "analyzer";
    public static final String WORD_ONLY = "word_only";
    public static final String PATH_HIERARCHY = "path_hierarchy";
    public static final String SIMPLE = "simple";
    public static final String INCLUDE_IN_ALL = "include_in_all";
    public static final String TYPE = "type";
    public static final String TEXT = "text";
    public static final String BOOLEAN = "boolean";
    public static final String DATE = "date";
    public static final String NESTED = "nested";
    public static final String OBJECT = "object";
    public static final String INDEX = "index";
    public static final String I18N = "i18n";
    public static final String COPY_TO = "copy_to";
    public static final String KEYWORD = "keyword";
    public static final String WORD_DELIMITED = "word_delimited";
    public static final String LONG = "long";
    /**
     * Reserved Elasticsearch field name, distinct from the module's own ALL_KEY ("jgql:all").
     */
    public static final String ALL = "_all";
    public static final String PROPERTIES = "properties";
    public static final String BOOST = "boost";

    public static final String FIELDS = "fields";

    /**
     * Prefix shared by the module's own document fields, so they cannot clash with raw JCR names
     * such as "jcr:title"; for example PARENT_PATH_KEY becomes "jgql:parentPath".
     */
    public static final String SELVENO_GRAPHQL_PREFIX = "jgql:";
    public static final String PARENT_PATH_KEY = SELVENO_GRAPHQL_PREFIX + "parentPath";
    public static final String NODE_PATH_KEY = SELVENO_GRAPHQL_PREFIX + "nodePath";
    public static final String NODE_NAME_KEY = SELVENO_GRAPHQL_PREFIX + "systemName";
    public static final String NODE_TYPE_KEY = SELVENO_GRAPHQL_PREFIX + "nodeType";
    public static final String NODE_CATEGORIES = SELVENO_GRAPHQL_PREFIX + "categories";
    public static final String ORIGIN_SITE_KEY = SELVENO_GRAPHQL_PREFIX + "originSite";
    public static final String ACL_KEY = SELVENO_GRAPHQL_PREFIX + "acl";
    public static final String ACL_REFKEY = SELVENO_GRAPHQL_PREFIX + "aclRef";
    public static final String ACL_ALL = SELVENO_GRAPHQL_PREFIX + "all";
    public static final String MIME_TYPE_KEY = SELVENO_GRAPHQL_PREFIX + "mimeType";
    public static final String CONTENT_LENGTH_KEY = SELVENO_GRAPHQL_PREFIX + "contentLength";
    public static final String LANGUAGE_KEY = SELVENO_GRAPHQL_PREFIX + "language";
    public static final String DESCRIPTION_KEY = SELVENO_GRAPHQL_PREFIX + "description";
    public static final String TAGS_KEY = SELVENO_GRAPHQL_PREFIX + "tags";
    public static final String KEYWORDS_KEY = SELVENO_GRAPHQL_PREFIX + "keywords";
    public static final String RESOURCE_URL_KEY = SELVENO_GRAPHQL_PREFIX + "url";
    public static final String DISPLAYABLE_NAME = SELVENO_GRAPHQL_PREFIX + "displayableName";
    public static final String TITLE_KEY = SELVENO_GRAPHQL_PREFIX + "title";
    public static final String NODE_ID_KEY = SELVENO_GRAPHQL_PREFIX + "id";
    public static final String ROLES_KEY = SELVENO_GRAPHQL_PREFIX + "roles";
    public static final String WORKSPACE_KEY = SELVENO_GRAPHQL_PREFIX + "workspace";
    public static final String PROVIDER_KEY = SELVENO_GRAPHQL_PREFIX + "provider";
    public static final String TYPE_KEY = SELVENO_GRAPHQL_PREFIX + "content";
    public static final String FILE_NAME_KEY = SELVENO_GRAPHQL_PREFIX + "fileName";
    /**
     * Dotted sub-field paths of the file name field, "jgql:fileName.keyword" and
     * "jgql:fileName.word_delimited"; they must use the KEYWORD and WORD_DELIMITED spellings
     * above.
     */
    public static final String FILE_NAME_KEYWORD_KEY = SELVENO_GRAPHQL_PREFIX + "fileName.keyword";
    public static final String FILE_NAME_WORD_DELIMITED_KEY = SELVENO_GRAPHQL_PREFIX + "fileName.word_delimited";
    public static final String FILE_TYPE_KEY = SELVENO_GRAPHQL_PREFIX + "file";

    // Nested nodes
    public static final String NESTED_NODES_KEY = SELVENO_GRAPHQL_PREFIX + "nodes";
    public static final String REFERENCER = SELVENO_GRAPHQL_PREFIX + "referencer";
    public static final String REFERENCER_PARENT_PATH = SELVENO_GRAPHQL_PREFIX + "referencerParentPath";
    public static final String READABLE_KEY = SELVENO_GRAPHQL_PREFIX + "readable";
    public static final String GLOBAL_ALL_KEY = SELVENO_GRAPHQL_PREFIX + "globalAll";
    /**
     * Same string as ACL_ALL, "jgql:all"; ALL_KEY_SIMPLE on the next line is another alias for it.
     */
    public static final String ALL_KEY = SELVENO_GRAPHQL_PREFIX + "all";
    public static final String ALL_KEY_SIMPLE = ALL_KEY;
    /**
     * Evaluates to "jgql:all.i18n".
     */
    public static final String ALL_KEY_I18N = ALL_KEY + "." + I18N;
    /**
     * Both parts carry the prefix, so this is "jgql:globalAll.jgql:all", and GLOBAL_ALL_I18N is
     * "jgql:globalAll.jgql:all.i18n".
     */
    public static final String GLOBAL_ALL_SIMPLE = GLOBAL_ALL_KEY + "." + ALL_KEY_SIMPLE;
    public static final String GLOBAL_ALL_I18N = GLOBAL_ALL_KEY + "." + ALL_KEY_I18N;

    /**
     * Paths inside the nested nodes field, each "jgql:nodes." plus a top-level key, e.g.
     * "jgql:nodes.jgql:path" style; NESTED_ALL_KEY is "jgql:nodes.jgql:all.i18n".
     */
    public static final String NESTED_ALL_KEY = NESTED_NODES_KEY + "." + ALL_KEY_I18N;
    public static final String NESTED_NODE_PATH_KEY = NESTED_NODES_KEY + "." + NODE_PATH_KEY;
    public static final String NESTED_PARENT_PATH_KEY = NESTED_NODES_KEY + "." + PARENT_PATH_KEY;
    public static final String NESTED_NODE_ID_KEY = NESTED_NODES_KEY + "." + NODE_ID_KEY;
    public static final String NESTED_REFERENCER = NESTED_NODES_KEY + "." + REFERENCER;
    public static final String NESTED_REFERENCER_PARENT_PATH = NESTED_NODES_KEY + "." + REFERENCER_PARENT_PATH;

    public static final String CREATED_KEY = SELVENO_GRAPHQL_PREFIX + "created";
    public static final String CREATED_BY_KEY = SELVENO_GRAPHQL_PREFIX + "createdBy";
    public static final String LAST_MODIFIED_KEY = SELVENO_GRAPHQL_PREFIX + "lastModified";
    public static final String LAST_MODIFIED_BY_KEY = SELVENO_GRAPHQL_PREFIX + "lastModifiedBy";
    public static final String LAST_PUBLISHED_KEY = SELVENO_GRAPHQL_PREFIX + "lastPublished";
    public static final String LAST_PUBLISHED_BY_KEY = SELVENO_GRAPHQL_PREFIX + "lastPublishedBy";
    /**
     * Nested counterparts of the ACL and roles keys, "jgql:nodes.jgql:acl" and
     * "jgql:nodes.jgql:roles".
     */
    public static final String NESTED_ACL_KEY = NESTED_NODES_KEY + "." + ACL_KEY;
    public static final String NESTED_ROLES_KEY = NESTED_NODES_KEY + "." + ROLES_KEY;

    public static final String CATEGORIES_KEY = SELVENO_GRAPHQL_PREFIX + "categorized";
    public static final String NESTED_CATEGORIES_KEY = NESTED_NODES_KEY + "." + CATEGORIES_KEY;

    public static final String FILE_DETECTION_KEY = SELVENO_GRAPHQL_PREFIX + "file_language_detection";

    /**
     * Separator between levels of a category path, distinct from the "/" used for node paths.
     */
    public static final String CATEGORY_PATH_DELIMITER = ">";

    /**
     * Pairs each index kind with its lowercase name; getType returns "file" for FILE and "content"
     * for CONTENT.
     */
    public enum IndexType {
        FILE("file"), CONTENT("content");

        private String type;

        IndexType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * The two kinds of Elasticsearch configuration the module distinguishes.
     */
    public enum ESConfigurationType {
        MAPPING,
        SETTINGS
    }


	/**
	 * Maps JCR PropertyType codes to Elasticsearch field type names; only DATE, DOUBLE, LONG,
	 * STRING and BOOLEAN are present, so get returns null for any other code, such as BINARY.
	 */
	public static final Map<Integer, String> SUPPORTED_PROPERTY_TYPES_AND_NAMES;
    /**
     * Three version-related JCR property names singled out among reference properties.
     */
    public static final Set<String> UNSUPPORTED_REFERENCE_PROPERTY_NAMES;
	/**
	 * Fourteen field keys grouped as keyword system properties; membership is by exact string, so
	 * the dotted sub-paths above are not included.
	 */
	public static final Set<String> KEYWORD_SYSTEM_PROPERTIES;
    /**
     * Eleven entries that rename JCR properties to module field keys, e.g. "jcr:title" to
     * "jgql:title" and "jcr:primaryType" to "jgql:nodeType"; unlisted properties give null.
     */
    public static final Map<String, String> KNOWN_PROPERTY_TO_FIELD_MAPPINGS;

    static {
        SUPPORTED_PROPERTY_TYPES_AND_NAMES = new HashMap<Integer, String>(5);
        SUPPORTED_PROPERTY_TYPES_AND_NAMES.put(PropertyType.DATE, DATE);
        SUPPORTED_PROPERTY_TYPES_AND_NAMES.put(PropertyType.DOUBLE, "double");
        SUPPORTED_PROPERTY_TYPES_AND_NAMES.put(PropertyType.LONG, LONG);
        SUPPORTED_PROPERTY_TYPES_AND_NAMES.put(PropertyType.STRING, TEXT);
        SUPPORTED_PROPERTY_TYPES_AND_NAMES.put(PropertyType.BOOLEAN, BOOLEAN);

        UNSUPPORTED_REFERENCE_PROPERTY_NAMES = new HashSet<>(3);
        UNSUPPORTED_REFERENCE_PROPERTY_NAMES.add("jcr:predecessors");
        UNSUPPORTED_REFERENCE_PROPERTY_NAMES.add("jcr:baseVersion");
        UNSUPPORTED_REFERENCE_PROPERTY_NAMES.add("jcr:versionHistory");

        KEYWORD_SYSTEM_PROPERTIES = new HashSet<>();
        KEYWORD_SYSTEM_PROPERTIES.add(NODE_NAME_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(ORIGIN_SITE_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(ACL_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(ACL_REFKEY);
        KEYWORD_SYSTEM_PROPERTIES.add(LANGUAGE_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(RESOURCE_URL_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(DISPLAYABLE_NAME);
        KEYWORD_SYSTEM_PROPERTIES.add(NODE_ID_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(ROLES_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(WORKSPACE_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(NODE_TYPE_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(TAGS_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(KEYWORDS_KEY);
        KEYWORD_SYSTEM_PROPERTIES.add(PROVIDER_KEY);

        KNOWN_PROPERTY_TO_FIELD_MAPPINGS = new HashMap<>();
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:primaryType", NODE_TYPE_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:created", CREATED_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:createdBy", CREATED_BY_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:lastModified", LAST_MODIFIED_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:lastModifiedBy", LAST_MODIFIED_BY_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("j:lastPublished", LAST_PUBLISHED_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("j:lastPublishedBy", LAST_PUBLISHED_BY_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:title", TITLE_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("jcr:description", DESCRIPTION_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("j:tagList", TAGS_KEY);
        KNOWN_PROPERTY_TO_FIELD_MAPPINGS.put("j:keywords", KEYWORDS_KEY);
    }

    /**
     * Facet settings: property names read from a facet node and the accepted values for operator
     * and sort.
     */
    public static final int MAX_SIZE = 5000;
    public static final String OPERATOR_OR = "OR";
    public static final String OPERATOR_AND = "AND";
    public static final String OPERATOR_FILTER = "filter";
    public static final String OPERATOR_SWITCH = "switch";
    public static final String SEARCH_FACET_NODE_NAME = "searchFacets";
    public static final String NODE_TYPE_PROPERTY_NAME = "nodeTypePropertyName";
    public static final String OPERATOR_PROPERTY_NAME = "operator";
    public static final String MAX_SIZE_PROPERTY_NAME = "maxSize";
    public static final String SORT_PROPERTY_NAME = "sort";
    public static final String SORT_TYPE_NB_DOC_ASC = "nbDocAsc";
    public static final String SORT_TYPE_ALPHA_ASC = "alphaAsc";
    public static final String SORT_TYPE_ALPHA_DESC = "alphaDesc";

    /**
     * Fourteen fields, holding both the prefixed mime type key and raw "jcr:mimeType";
     * Arrays.asList gives a fixed-size list, so add or remove throws UnsupportedOperationException
     * while set is allowed.
     */
    public static final List<String> REQUIRED_FIELDS = Arrays.asList(MIME_TYPE_KEY, "jcr:mimeType",
            CREATED_KEY, CREATED_BY_KEY, LAST_MODIFIED_KEY, LAST_MODIFIED_BY_KEY, NODE_NAME_KEY, DISPLAYABLE_NAME, NODE_ID_KEY, WORKSPACE_KEY,
            LANGUAGE_KEY, NODE_PATH_KEY, NODE_TYPE_KEY, ORIGIN_SITE_KEY);

    public static final String GRANT = "GRANT";
    
    public static final String READ_RIGHTS_PREFIX = "jcr:read_";
    /**
     * Length of "jcr:read_" is 9, so substring(READ_RIGHTS_PREFIX_LENGTH) on "jcr:read_x" leaves
     * "x"; keep it in step with the prefix, as it is computed from it.
     */
    public static final int READ_RIGHTS_PREFIX_LENGTH = READ_RIGHTS_PREFIX.length();
    public static final String ALL_RIGHTS_PREFIX = "jcr:all_";
    /**
     * "jcr:all_" is 8 characters long.
     */
    public static final int ALL_RIGHTS_PREFIX_LENGTH = ALL_RIGHTS_PREFIX.length();

    /**
     * Parameter names as plain strings, without the "jgql:" prefix, so they must match the
     * receiving side's spelling exactly.
     */
    public static final String PARAM_NODES                        = "nested_nodes_to_add";
    public static final String PARAM_NESTED_NODE_ID               = "nested_node_id_to_remove";
    public static final String PARAM_ACLS                         = "acls";
    public static final String PARAM_REFERENCER_PARENT_PATHS      = "referencerParentPaths";
    public static final String PARAM_PATHS                        = "paths";
    public static final String PARAM_ALL                          = "all";

    /**
     * Event topic in slash-separated form and the event type names sent under it; one type also
     * marks a configuration change that needs a reindex.
     */
    public static final String EVENT_TOPIC                          = "org/selveno/modules/augmented-search";
    public static final String EVENT_TYPE_CONFIG_UPDATED            = "configurationUpdated";
    public static final String EVENT_TYPE_TRANSPORT_CLIENT_SERVICE_AVAILABLE    = "transportClientServiceAvailable";
    public static final String EVENT_TYPE_CONFIG_UPDATED_REQUIRE_REINDEX = "configurationUpdatedRequireReindex";

    /**
     * Paging defaults: 25 results starting at offset 0.
     */
    public static final int DEFAULT_RESULTS_COUNT = 25;
    public static final int DEFAULT_OFFSET = 0;

    // Prevents utility class instantiation.
    private ESConstants() {
        // Throwing as well, not only keeping the constructor private, means a reflective call also
        // fails.
        throw new IllegalStateException("Utility class");
    }
}
