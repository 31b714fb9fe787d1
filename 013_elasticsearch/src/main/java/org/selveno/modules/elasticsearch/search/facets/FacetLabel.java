package org.selveno.modules.elasticsearch.search.facets;

import java.util.Map;

/**
 * This class represent facet labels, you could build it with a simple string
 * representation always needed or as an object representation.
 */
public class FacetLabel {

    /**
     * Richer form of the label. It stays null with the single-argument constructor, and readers
     * then fall back to the string value.
     */
    private Map<String, Object> objectValue;

    private String stringValue;

    public FacetLabel(String stringValue) {
        this.stringValue = stringValue;
    }

    public FacetLabel(String stringValue, Map<String, Object> objectValue) {
        this(stringValue);
        this.objectValue = objectValue;
    }

    /**
     * @return the object representation for the label.
     */
    public Map<String, Object> getObjectValue() {
        return objectValue;
    }

    /**
     * @return the string representation for the label.
     */
    public String getStringValue() {
        return stringValue;
    }
}
