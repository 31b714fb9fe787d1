/*
 * Groups several field-bound date ranges under one AND or OR operation, and reports DATE_RANGE so
 * GqlFilterGroups.addGroup files it in the date-range list. Both constructors start from AND when
 * no operation is given. The range list is copied when stored and again when read, and getCopy
 * also copies each range. removeFilterOnField swaps in a new list that lacks the ranges on a given
 * field.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@GraphQLName("filterDateRangeGroup")
@GraphQLDescription("Custom date range group")
public class GqlFilterDateRangeGroup implements FilterGroup {
    private FilterGroup.Operation operation;
    private List<GqlFilterExtendedDateRange> ranges;

    public GqlFilterDateRangeGroup(
            @GraphQLName("operation") Operation operation,
            @GraphQLName("ranges") @GraphQLNonNull List<GqlFilterExtendedDateRange> ranges) {
        // An omitted operation defaults to AND.
        this.operation = operation == null ? FilterGroup.Operation.AND : operation;
        // Stores a copy, so later changes to the caller's list don't reach the group; a null list
        // throws NullPointerException.
        this.ranges = new ArrayList<>(ranges);
    }

    public GqlFilterDateRangeGroup(Map<String,?> arguments) {
        // Preset to AND and overwritten only if the map has an "operation" key, whose value is
        // cast directly and so must already be an Operation.
        operation = Operation.AND;
        for (Map.Entry<String, ?> argument : arguments.entrySet()) {
            if ("operation".equals(argument.getKey())) {
                operation = (Operation) argument.getValue();
                continue;
            }
            // Keys other than "operation" and "ranges" are ignored here, whereas GqlFilter and
            // GqlFilterGroups reject unknown keys.
            if ("ranges".equals(argument.getKey())) {
                List<GqlFilterExtendedDateRange> dateRanges = new ArrayList<>();
                final List<Map<String, ?>> dates = (List<Map<String, ?>>) argument.getValue();
                for (Map<String, ?> date : dates) {
                    // Each element goes through GqlFilterExtendedDateRange's map constructor, so
                    // each range's bounds are validated here.
                    dateRanges.add(new GqlFilterExtendedDateRange(date));
                }
                this.ranges = dateRanges;
            }
        }
    }
    private GqlFilterDateRangeGroup(GqlFilterDateRangeGroup rangeGroup) {
        // The enum value can be shared, while every range is rebuilt through its own getCopy.
        this.operation = rangeGroup.operation;
        this.ranges = rangeGroup.getRanges().stream().map(GqlFilterExtendedDateRange::getCopy).collect(Collectors.toList());
    }

    public GqlFilterDateRangeGroup getCopy() {
        return new GqlFilterDateRangeGroup(this);
    }

    @GraphQLField
    @GraphQLName("operation")
    @GraphQLDescription("AND or OR filter operation")
    public FilterGroup.Operation getOperation() {
        return operation;
    }

    @GraphQLField
    @GraphQLName("ranges")
    @GraphQLDescription("Ranges used for filtering")
    @GraphQLNonNull
    public List<GqlFilterExtendedDateRange> getRanges() {
        // Returns a fresh list, so callers can't add or remove ranges in the group, though the
        // range objects themselves are shared.
        return new ArrayList<>(ranges);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.DATE_RANGE;
    }

    /**
     * Removes the ranges that filter on the provided field.
     */
    public void removeFilterOnField(String fieldName) {
        // Builds a new list instead of removing in place, so lists handed out earlier stay
        // unchanged. The match is exact, so with ranges on fields a, b, a and fieldName a, only b
        // remains.
        this.ranges = this.ranges.stream()
                .filter(gqlFilterCustomTerm -> !gqlFilterCustomTerm.getField().equals(fieldName))
                .collect(Collectors.toList());
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
