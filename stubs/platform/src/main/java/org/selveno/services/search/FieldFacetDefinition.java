/* Stand-in of the platform: a facet on the values of one property ("nodeType.property"). */
package org.selveno.services.search;

public class FieldFacetDefinition extends SearchCriteria.BaseFacetDefinition {

    private final String fieldName;
    private final int maxFacetResults;

    public FieldFacetDefinition(String id, String fieldName, int maxFacetResults) {
        super(id);
        this.fieldName = fieldName;
        this.maxFacetResults = maxFacetResults;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getMaxFacetResults() {
        return maxFacetResults;
    }
}
