/*
 * Term facet input that adds selected values, a minimum document count per value and a label for
 * documents missing the field, on top of the shared settings. Null selections become an empty
 * list, and a null or zero minDocCount becomes 5. missingValue stays null when absent.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Input object for terms buckets
 */
@GraphQLName("TermFacet")
@GraphQLDescription("Term facet to filter on specific selections")
public class GqlTermFacet extends GqlFacet {
    private String missingValue;
    private int minDocCount;
    private List<String> selections;

    /**
     * Default for minDocCount, used in place of null or 0.
     */
    private static final int MIN_DOC_COUNT = 5;

    public GqlTermFacet(@GraphQLName("field") @GraphQLNonNull String field,
                        @GraphQLName("disjunctive") Boolean disjunctive,
                        @GraphQLName("max") Integer max,
                        @GraphQLName("minDocCount") Integer minDocCount,
                        @GraphQLName("missingValue") String missingValue,
                        @GraphQLName("selections") List<String> selections) {
        super(field, disjunctive, max);
        // A supplied list is kept by reference; getSelections copies it on each call.
        this.selections = selections == null ? Collections.emptyList() : selections;
        // Only null and 0 are replaced; e.g. minDocCount 0 gives 5, 1 gives 1, and a negative
        // value is kept.
        this.minDocCount = (minDocCount == null || minDocCount == 0) ? MIN_DOC_COUNT : minDocCount;
        // No default is applied, so an absent label stays null.
        this.missingValue = missingValue;
    }

    @GraphQLField
    @GraphQLName("selections")
    @GraphQLDescription("Selected groups. Default is [].")
    public List<String> getSelections() {
        return new ArrayList<>(selections);
    }

    @GraphQLField
    @GraphQLName("minDocCount")
    @GraphQLDescription("Minimum number of documents for a value to return as a facet. Default is 5.")
    public int getMinDocCount() {
        return minDocCount;
    }

    @GraphQLField
    @GraphQLName("missingValue")
    @GraphQLDescription("Label to be used for missing values on this field. If not specified, missing fields will not be counted")
    public String getMissingValue() {
        return missingValue;
    }

    @Override
    public String toString() {
        // Reflection prints every field, one per line, including the ones inherited from GqlFacet.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
