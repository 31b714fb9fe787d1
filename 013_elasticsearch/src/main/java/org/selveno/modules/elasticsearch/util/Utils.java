/*
 * Static helpers for the ElasticSearch module. They pull a role name out of a JCR path and build
 * the path back, and map node type property names and definitions to index field names and types.
 * They also read multi-valued properties, intersect string arrays, and resolve "nodeType.property"
 * strings against the node type registry.
 */
package org.selveno.modules.elasticsearch.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;

/**
 * Utility methods.
 *
 */
public class Utils {

    public static final String SITES = "/sites/";
    public static final String ROLES = "/roles/";
    /**
     * Equals 7, the length of "/roles/".
     */
    public static final int ROLES_LENGTH = ROLES.length();

    private Utils() {
        // utility class, not to be instantiated
    }

    /**
     * Returns the segment after the first occurrence of prefix, up to the next slash. With
     * "/roles/": "/roles/editor/x" gives start 0, begin 7 and next slash at 13, so "editor";
     * "/roles/editor" has no further slash (indexOf gives -1) and yields the rest, "editor";
     * "/roles/" leaves nothing and gives null.
     */
    private static String extractFromPath(String path, String prefix, int prefixLength) {
        if (path != null) {
            final int extractStart = path.indexOf(prefix);
            if (extractStart >= 0) {
                final int extractEnd = path.indexOf('/', extractStart + prefixLength);
                final int beginIndex = extractStart + prefixLength;
                if (extractEnd > extractStart) {
                    return path.substring(beginIndex, extractEnd);
                }
                return beginIndex < path.length() ? path.substring(beginIndex) : null;
            }
        }
        return null;
    }

    /**
     * Extract the role name from the role's path.
     *
     * @param path
     *            the role's path
     * @return the role name from the role's path
     */
    public static String getRoleNameFromPath(String path) {
        return extractFromPath(path,ROLES,ROLES_LENGTH);
    }

    /**
     * Returns the path for the specified role.
     *
     * @param role
     *            the role
     * @return the path for the specified role
     */
    public static String getRolePathFromName(String role) {
        // A null or empty role gives null rather than "/roles/".
        return role != null && !role.isEmpty() ? ROLES + role : null;
    }

    /**
     * Get the standardized field name for the specified property.
     *
     * @param propertyName
     *            the name of the node type property to standardize
     * @return the standardized field name for the specified property
     */
    public static String getPropertyFieldName(String propertyName) {
        String fieldName = ESConstants.KNOWN_PROPERTY_TO_FIELD_MAPPINGS.get(propertyName);

        // Known properties use their fixed field name; any other only has dots swapped for
        // underscores, so "a.b.c" becomes "a_b_c".
        return fieldName != null ? fieldName : StringUtils.replaceChars(propertyName, '.', '_');
    }

    public static String getFieldType(final ExtendedPropertyDefinition propertyDefinition) {
        // index type 0: property is not indexed
        if (propertyDefinition.getIndex() == 0) {
            return null;
        } else {
            // Required types missing from the supported map give null, so the property gets no
            // field type.
            String type = ESConstants.SUPPORTED_PROPERTY_TYPES_AND_NAMES.get(propertyDefinition.getRequiredType());
            // Weak reference properties are absent from the supported map but get keyword when
            // their selector is 13.
            if (type == null && PropertyType.WEAKREFERENCE == propertyDefinition.getRequiredType()
                    && 13 == propertyDefinition.getSelector()) {
                type = "keyword";
            }
            return type;
        }
    }

    public static Set<String> getPropertyValuesAsSet(JCRNodeWrapper node, String property) {
        final Set<String> result = new HashSet<String>();
        try {
            // Per JCR, getValues throws for a single-valued property, which surfaces here as an
            // unchecked exception; repeated values collapse in the set.
            for (Value value : node.getProperty(property).getValues()) {
                result.add(value.getString());
            }
        } catch (RepositoryException e) {
            throw new SelvenoRuntimeException(e);
        }
        return result;
    }

    public static String[] intersection(String[] array1, String[] array2) {
        // ArrayUtils.isEmpty also treats null as empty.
        if (ArrayUtils.isEmpty(array1) || ArrayUtils.isEmpty(array2)) {
            return new String[0];
        }
        // Duplicates are removed, and the result order follows the set, not either input.
        final Set<String> intersectionSet = new HashSet<String>(Arrays.asList(array1));
        intersectionSet.retainAll(new HashSet<String>(Arrays.asList(array2)));
        return intersectionSet.toArray(new String[intersectionSet.size()]);
    }

    /**
     * Never returns normally; the generic return type lets callers write return
     * unwrapRepositoryException(e) where a value is expected.
     */
    public static <T> T unwrapRepositoryException(RuntimeException e) throws RepositoryException {
        if (e.getCause() instanceof RepositoryException) {
            throw (RepositoryException) e.getCause();
        } else {
            throw e;
        }
    }

    public static ExtendedPropertyDefinition lookupPropertyDefiniton(String nodeTypeProperty) throws RepositoryException {
        ExtendedPropertyDefinition propertyDefinition = null;
        // StringUtils.split drops empty tokens, so "a..b" still gives two parts, while "a.b.c"
        // gives three and is rejected.
        final String[] pair = StringUtils.split(nodeTypeProperty, '.');
        if (pair.length == 2) {
            String nodeType = pair[0];
            String property = pair[1];
            // Example: "myType.title" resolves node type "myType" and then its property "title";
            // an unknown property throws RepositoryException below.
            propertyDefinition = NodeTypeRegistry.getInstance().getNodeType(nodeType).getPropertyDefinition(property);
            if (propertyDefinition == null) {
                throw new RepositoryException("Unable to find declared property " + property + " for node type " + nodeType);
            }
        } else {
            throw new IllegalArgumentException("Unable to parse property configuration " + nodeTypeProperty + ". Expected format: nodeType.property");
        }
        return propertyDefinition;
    }

    public static boolean isIndexedAsKeyword(ExtendedPropertyDefinition propertyDef) {
        // Any value constraint makes the property keyword-indexed, even with another analyzer.
        return "keyword".equals(propertyDef.getAnalyzer()) || propertyDef.getValueConstraints().length > 0;
    }
}
