/*
 * Collects several number ranges under one Operation and reports itself to FilterGroup callers as
 * a RANGE group. The annotated constructor takes ready-made ranges and defaults a null operation
 * to AND. The map constructor turns each nested map into a GqlFilterNumberRange, so each element's
 * own bound check runs during that conversion. getCopy copies every range through its getCopy, and
 * removeFilterOnField replaces the list with one that omits ranges on a given field.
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

/**
 * Custom number range group
 */
@GraphQLName("filterNumberRangeGroup")
@GraphQLDescription("Custom number range group")
public class GqlFilterNumberRangeGroup implements FilterGroup {

    private Operation operation;
    private List<GqlFilterNumberRange> ranges;

    public GqlFilterNumberRangeGroup(@GraphQLName("operation") Operation operation,
                                     @GraphQLNonNull @GraphQLName("ranges") List<GqlFilterNumberRange>ranges) {
        // A missing operation falls back to AND.
        this.operation = operation == null ? Operation.AND : operation;
        // The list is copied so later changes to the caller's list do not reach this group.
        this.ranges = new ArrayList<>(ranges);
    }

    public GqlFilterNumberRangeGroup(Map<String, ?> arguments) {
        // AND is the default and is replaced only if the map holds an "operation" key.
        this.operation = Operation.AND;
        for (Map.Entry<String, ?> argument : arguments.entrySet()) {
            if ("operation".equals(argument.getKey())) {
                this.operation = (Operation) argument.getValue();
            } else if ("ranges".equals(argument.getKey())) {
                // If the map has no "ranges" key, ranges stays null.
                List<GqlFilterNumberRange> numberRanges = new ArrayList<>();
                List<Map<String, ?>> numbers = (List<Map<String, ?>>) argument.getValue();
                for (Map<String, ?> number : numbers) {
                    // A nested map with no bounds makes this throw, which aborts the whole group.
                    numberRanges.add(new GqlFilterNumberRange(number));
                }
                this.ranges = numberRanges;
            }
        }
    }

    private GqlFilterNumberRangeGroup(GqlFilterNumberRangeGroup rangeGroup) {
        this.operation = rangeGroup.getOperation();
        // Each range is copied individually, so the copy's list and elements are separate from the
        // original's.
        this.ranges = rangeGroup.getRanges().stream().map(GqlFilterNumberRange::getCopy).collect(Collectors.toList());
    }

    public GqlFilterNumberRangeGroup getCopy() {
        return new GqlFilterNumberRangeGroup(this);
    }

    @GraphQLField
    @GraphQLName("operation")
    @GraphQLDescription("Filter operation")
    public Operation getOperation() {
        return operation;
    }

    @GraphQLField
    @GraphQLName("ranges")
    @GraphQLDescription("Ranges")
    @GraphQLNonNull
    public List<GqlFilterNumberRange> getRanges() {
        // Returns a new list, so callers cannot add or remove ranges, though the range objects are
        // shared.
        return new ArrayList<>(ranges);
    }

    @Override
    public GroupType getGroupType() {
        return GroupType.RANGE;
    }

    /**
     * Keeps only ranges whose field differs from fieldName; for example, ranges on "price" and
     * "size" with fieldName "price" leave only "size".
     */
    public void removeFilterOnField(String fieldName) {
        ranges = ranges.stream()
                .filter(gqlFilterCustomTerm -> !gqlFilterCustomTerm.getField().equals(fieldName))
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        // Reflection lists operation and ranges, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
