/*
 * Holds a date filter as three optional string bounds: before, after and equal. Both constructors
 * pass every bound to DateValidator, so these checks apply whether GraphQL or a raw map builds the
 * object. GqlFilterExtendedDateRange reuses both the checks and the names.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.Map;

import org.selveno.modules.augmentedsearch.graphql.extensions.util.DateValidator;

/**
 * Range Object to filter by date
 */
@GraphQLName("filterRange")
@GraphQLDescription("Range input object")
public class GqlFilterDateRange {
    /**
     * The constants serve as both the GraphQL argument names and the map keys, so both
     * constructors and the subclass read the same names.
     */
    public static final String BEFORE_STRING = "before";
    public static final String AFTER_STRING = "after";
    public static final String EQUAL_STRING = "equal";

    private String before;
    private String after;
    private String equal;

    public GqlFilterDateRange(
            @GraphQLName(BEFORE_STRING) String before,
            @GraphQLName(AFTER_STRING) String after,
            @GraphQLName(EQUAL_STRING) String equal) {
        // Each bound is checked on its own and before any field is set, and the name passed along
        // with it identifies which argument is being checked.
        DateValidator.validateDateField(before, BEFORE_STRING, true);
        DateValidator.validateDateField(after, AFTER_STRING, true);
        DateValidator.validateDateField(equal, EQUAL_STRING, true);
        this.before = before;
        this.after = after;
        this.equal = equal;
    }

    /**
     * Reads every bound first and validates afterwards; missing keys give null bounds, which go
     * through the same checks.
     */
    public GqlFilterDateRange(Map<String,?> objectFields) {
        this.before = (String) objectFields.get(BEFORE_STRING);
        this.after = (String) objectFields.get(AFTER_STRING);
        this.equal = (String) objectFields.get(EQUAL_STRING);
        DateValidator.validateDateField(before, BEFORE_STRING, true);
        DateValidator.validateDateField(after, AFTER_STRING, true);
        DateValidator.validateDateField(equal, EQUAL_STRING, true);
    }

    @GraphQLField
    @GraphQLName(BEFORE_STRING)
    @GraphQLDescription("To display hits before specified date")
    public String getBefore() {
        // Returned exactly as supplied, with no parsing or reformatting.
        return before;
    }

    @GraphQLField
    @GraphQLName(AFTER_STRING)
    @GraphQLDescription("To display hits after specified date")
    public String getAfter() {
        return after;
    }

    @GraphQLField
    @GraphQLName(EQUAL_STRING)
    @GraphQLDescription("Filter for strict equality to the date")
    public String getEqual() {
        return equal;
    }
}
