package org.selveno.modules.augmentedsearch.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for the augmented search module.
 * 
 */
public final class Utils {

    /**
     * Path fragment for sites.
     */
    public static final String SITES = "/sites/";

    /**
     * Path fragment for role URLs.
     */
    public static final String ROLES = "/roles/";

    /**
     * Path fragment for categories.
     */
    public static final String CATEGORIES = "/sites/systemsite";

    /**
     * Full path to the categories root.
     */
    public static final String CATEGORIES_ROOT_PATH = "/sites/systemsite/categories";

    /**
     * Pattern to match a category property change path (may be translated).
     */
    public static final Pattern CATEGORY_PROPERTY_CHANGE_REGEXP = Pattern
            .compile("\\/j:translation_[a-zA-Z]{1,2}(_[a-zA-Z]{1,2}){0,1}\\/jcr:title");

    /**
     * This is 7, the offset from the start of "/roles/" to the role name.
     */
    public static final int ROLES_LENGTH = ROLES.length();

    private Utils() {
        super();
    }

    private static String extractFromPath(String path, String prefix, int prefixLength) {
        if (path == null) {
            return null;
        }
        int extractStart = path.indexOf(prefix);
        if (extractStart < 0) {
            return null;
        }
        // indexOf finds the first occurrence of the prefix, so for "/roles/editor/x" the name ends
        // at the next slash and the result is "editor".
        int extractEnd = path.indexOf('/', extractStart + prefixLength);
        int beginIndex = extractStart + prefixLength;
        // With no slash after the name, indexOf returns -1, and the name runs to the end of the
        // path: "/roles/editor" gives "editor". A path ending in the prefix itself, such as
        // "/roles/", gives null.
        if (extractEnd > extractStart) {
            return path.substring(beginIndex, extractEnd);
        }
        return beginIndex < path.length() ? path.substring(beginIndex) : null;
    }

    /**
     * Extract role name from search result path.
     * 
     * @param path
     * @return the extracted role node name
     */
    public static String getRoleNameFromPath(String path) {
        return extractFromPath(path, ROLES, ROLES_LENGTH);
    }

    /**
     * Build role path from role name
     *
     * @param role
     * @return the path to the user role to search
     */
    public static String getRolePathFromName(String role) {
        // Null and empty names give null. Otherwise "editor" becomes "/roles/editor", which
        // getRoleNameFromPath maps back to "editor".
        if (role == null || role.isEmpty())
            return null;
        return ROLES + role;
    }

    /**
     * Retrieves the name of the root JSON field for the specified property name.
     * 
     * @param propertyName
     *            the original JCR property name
     * @return the name of the root JSON field for the specified property name
     */
    public static String getPropertyFieldName(String propertyName) {
        String fieldName = ESConstants.KNOWN_PROPERTY_TO_FIELD_MAPPINGS.get(propertyName);
        // Dots become underscores, so "a.b" maps to "a_b". Elasticsearch reads dots in field names
        // as object paths. Known property names bypass this and use their fixed mapping.
        return fieldName != null ? fieldName : StringUtils.replaceChars(propertyName, '.', '_');
    }

    /**
     * Retrieves the type of the ElasticSearch field for the specified property definition.
     * 
     * @param propertyDefinition
     *            the extended property definition for which to return the Elastic Search field type
     * @return the type of the ElasticSearch field for the specified property definition
     */
    public static String getFieldType(ExtendedPropertyDefinition propertyDefinition) {
        // index 0: property is not indexed
        if (propertyDefinition.getIndex() == 0) {
            return null;
        }

        String type = ESConstants.SUPPORTED_PROPERTY_TYPES_AND_NAMES.get(propertyDefinition.getRequiredType());
        // Weak references have no entry in the supported types map. Without this branch, category
        // properties would get no field type at all.
        if (type == null && PropertyType.WEAKREFERENCE == propertyDefinition.getRequiredType() && isCategory(propertyDefinition)) {
            // here we force category property to always be a keyword so that field type can be aligned even if there are only empty values
            return "keyword";
        }
        return type;
    }

    /**
     * Determines whether the property is a category reference
     * 
     * @param propertyDefinition
     */
    public static boolean isCategory(ExtendedPropertyDefinition propertyDefinition) {
        if (PropertyType.WEAKREFERENCE != propertyDefinition.getRequiredType()) {
            return false;
        }

        if (13 == propertyDefinition.getSelector()) {
            return true;
        }

        if (14 == propertyDefinition.getSelector()) {
            return propertyDefinition.getSelectorOptions().containsKey("nodes")
                    && propertyDefinition.getSelectorOptions().get("nodes").contains("jnt:category");
        }

        if (9 == propertyDefinition.getSelector()) {
            return propertyDefinition.getSelectorOptions().containsKey("type")
                    && propertyDefinition.getSelectorOptions().get("type").equals("category");
        }

        // This is the fallback after the selector checks: a hierarchical property counts as a
        // category when its value constraints include jnt:category.
        return propertyDefinition.isHierarchical()
                && Arrays.asList(propertyDefinition.getValueConstraints()).contains("jnt:category");
    }

    /**
     * Determines the corresponding {@link ESConstants.IndexType} for a JCR node.
     * @param node
     * @return the corresponding {@link ESConstants.IndexType} for a JCR node.
     */
    public static ESConstants.IndexType getIndexType(JCRNodeWrapper node) {
        return node.isFile() ? ESConstants.IndexType.FILE : ESConstants.IndexType.CONTENT;
    }

    /**
     * Convenience method for retrieving the values of a multi-value string property as a set of {@link String} to prevent duplicates.
     * 
     * @param node
     * @param property
     * @return the values of a multi-value string property as a set of {@link String}
     */
    public static Set<String> getPropertyValuesAsSet(JCRNodeWrapper node, String property) {
        Set<String> result = new HashSet<String>();
        try {
            // A missing property, or one that is single-valued, makes the call throw. That failure
            // is rethrown unchecked as a SelvenoRuntimeException.
            Value[] values = node.getProperty(property).getValues();
            for (Value value : values) {
                result.add(value.getString());
            }
            return result;
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
    }

    /**
     * Intersect 2 arrays
     * 
     * @param array1
     * @param array2
     * @return the intersection of the 2 arrays
     */
    public static String[] intersection(String[] array1, String[] array2) {
        // A null or empty array on either side yields an empty array, never null.
        if (ArrayUtils.isEmpty(array1) || ArrayUtils.isEmpty(array2))
            return new String[0];
        // Duplicates collapse. The set has no order, so the result order is unspecified.
        Set<String> intersectionSet = new HashSet<>(Arrays.asList(array1));
        intersectionSet.retainAll(new HashSet<>(Arrays.asList(array2)));
        return intersectionSet.toArray(new String[intersectionSet.size()]);
    }

    /**
     * Used to unwrap RepositoryException wrapped in a RuntimeException. If cause isn't a RepositoryException exception expection is rethrow
     * @param e the runtime exception
     * @throws RepositoryException 
     */
    public static <T> T unwrapRepositoryException(final RuntimeException e) throws RepositoryException {
        // This method never returns normally. The generic return type only lets callers write
        // "return unwrapRepositoryException(e)" in methods that return a value.
        if (( e.getCause() instanceof RepositoryException)) {
            throw (RepositoryException) e.getCause();
        } else {
            throw e;
        }
    }
    
    /**
     * Retrieve property definition
     * 
     * @param nodeTypeProperty
     * @return the property definition
     * @throws RepositoryException 
     */
    public static ExtendedPropertyDefinition lookupPropertyDefiniton(final String nodeTypeProperty) throws RepositoryException {
        ExtendedPropertyDefinition propertyDefinition = null;        
        // The input must split into exactly two parts, for example "jnt:page.jcr:title".
        // StringUtils.split drops empty tokens, so "a..b" still gives two.
        final String[] pair = StringUtils.split(nodeTypeProperty, '.');
        if (pair.length == 2) {
            final String nodeType = pair[0];
            final String property = pair[1];

            propertyDefinition = NodeTypeRegistry.getInstance().getNodeType(nodeType).getPropertyDefinition(property);
            if (propertyDefinition == null) {
                throw new RepositoryException("Unable to find declared property " + property
                        + " for node type " + nodeType);
            }
        } else {
            throw new IllegalArgumentException(
                    "Unable to parse property configuration " + nodeTypeProperty + ". Expected format: nodeType.property");
        }

        return propertyDefinition;
    }

    public static boolean isIndexedAsKeyword(ExtendedPropertyDefinition propertyDef) {
        // Any value constraint marks the property as a keyword, even when its analyzer is
        // different.
        return "keyword".equals(propertyDef.getAnalyzer()) || propertyDef.getValueConstraints().length > 0;
    }

    /**
     * Values from b win on conflicts. Nested objects merge recursively, and keys that exist only
     * in b are added after a's keys. The result is a new object, except when b is null, where a
     * itself is returned.
     */
    public static JSONObject mergeJSONObjects(JSONObject a, JSONObject b) throws JSONException {
        if (b == null) {
            return a;
        }

        JSONObject newObject = new JSONObject();

        List<String> keysA = IteratorUtils.toList(a.keys());
        List<String> keysB = IteratorUtils.toList(b.keys());

        List<String> commonKeys = ListUtils.intersection(keysA, keysB);
        List<String> uniqueKeysInB = ListUtils.subtract(keysB, commonKeys);

        for (String key : keysA) {
            if (!b.has(key)) {
                newObject.put(key, a.get(key));
            } else {
                if (a.get(key) instanceof JSONObject && b.get(key) instanceof JSONObject) {
                    newObject.put(key, mergeJSONObjects(a.getJSONObject(key), b.getJSONObject(key)));
                } else if (a.get(key) instanceof JSONArray && b.get(key) instanceof JSONArray) {
                    // Arrays are replaced by b's array, not concatenated. The merge would
                    // otherwise duplicate entries that appear in both.
                    JSONArray arrayB = b.getJSONArray(key);
                    newObject.put(key, arrayB);
                } else {
                    newObject.put(key, b.get(key));
                }
            }
        }

        for (String key : uniqueKeysInB) {
            newObject.put(key, b.get(key));
        }

        return newObject;
    }

}
