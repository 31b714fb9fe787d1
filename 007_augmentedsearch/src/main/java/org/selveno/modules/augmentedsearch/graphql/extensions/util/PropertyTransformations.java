package org.selveno.modules.augmentedsearch.graphql.extensions.util;

/**
 * Transformation utils from JCR property to ElasticSearch indexed property and vice versa.
 */
public final class PropertyTransformations {
    /**
     * Performs mapping of JCR property to ES indexed property.
     *
     * @param property JCR property
     * @return ES indexed property
     */
    public static String getFieldFromProperty(String property) {
        // Only jcr:title is renamed; every other property name is returned unchanged.
        String field;
        if ("jcr:title".equals(property)) {
            // specific case for jcr:title which are indexed as jgql:displayableName
            field = "jgql:displayableName";
        } else {
            field = property;
        }
        return field;
    }

    /**
     * Replaces jcr namespace prefixes (jcr:, j:) to jgql namespace prefix.
     *
     * @param property JCR property
     * @return String where occurrences of jcr namespace prefixes (jcr:, j:) were replaced with jgql namespace prefix
     */
    public static String transformJCRPropertyToField(String property) {
        // The ^ anchor means only a leading prefix is replaced: "j:tags" becomes "jgql:tags",
        // while "x:j:y" stays as it is.
        return transformJCRPropertyToField(property, "^(jcr:|j:)");
    }

    /**
     * prefixPattern is a regular expression, and every match is replaced with "jgql:". A pattern
     * without an anchor can rewrite several places in the name.
     */
    public static String transformJCRPropertyToField(String property, String prefixPattern) {
        return property.replaceAll(prefixPattern, "jgql:");
    }

    private PropertyTransformations() {
        throw new IllegalStateException("Utility class");
    }
}
