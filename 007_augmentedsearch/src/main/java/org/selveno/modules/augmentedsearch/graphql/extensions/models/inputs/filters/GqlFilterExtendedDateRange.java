/*
 * Adds the name of the field being filtered to a date range, and keeps the parent's before, after
 * and equal bounds along with their validation.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.Map;

@GraphQLName("filterExtendedDateRange")
@GraphQLDescription("Custom extended date range input object")
public class GqlFilterExtendedDateRange extends GqlFilterDateRange{
    private String field;
    public GqlFilterExtendedDateRange(@GraphQLName("field") @GraphQLNonNull String field,
                                      @GraphQLName("before") String before,
                                      @GraphQLName("after") String after,
                                      @GraphQLName("equal") String equal) {
        // The parent validates the bounds first; the field name itself is not checked.
        super(before, after, equal);
        this.field = field;
    }

    public GqlFilterExtendedDateRange(Map<String,?> arguments) {
        // Reads the bounds with the parent's key constants and the field from "field", so both
        // constructors share one naming.
        super((String)arguments.get(BEFORE_STRING), (String)arguments.get(AFTER_STRING), (String)arguments.get(EQUAL_STRING));
        this.field = (String)arguments.get("field");
    }
    private GqlFilterExtendedDateRange(GqlFilterExtendedDateRange dateRange) {
        // The copy goes back through the parent constructor, so its bounds are validated again.
        super(dateRange.getBefore(), dateRange.getAfter(), dateRange.getEqual());
        this.field = dateRange.getField();
    }
    /**
     * GqlFilterDateRangeGroup calls this on each range when it copies itself.
     */
    public GqlFilterExtendedDateRange getCopy() {
        return new GqlFilterExtendedDateRange(this);
    }

    @GraphQLField
    @GraphQLName("field")
    @GraphQLDescription("Field to filter by")
    @GraphQLNonNull
    public String getField() {
        return field;
    }
}
