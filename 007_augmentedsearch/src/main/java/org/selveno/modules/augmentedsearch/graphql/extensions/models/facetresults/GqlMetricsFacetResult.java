/*
 * Carries the result of a metrics facet: the aggregated field name and the minimum and maximum
 * found for it. All three are set once in the constructor and only read afterwards, since there
 * are no setters.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

public class GqlMetricsFacetResult {

    private String field;
    /**
     * These are boxed Doubles, so a null min or max passes through to the GraphQL result
     * unchanged.
     */
    private Double min;
    private Double max;

    public GqlMetricsFacetResult(String field, Double min, Double max) {
        this.field = field;
        this.min = min;
        this.max = max;
    }

    @GraphQLField
    @GraphQLName("field")
    @GraphQLDescription("The field that was used to run the aggregation")
    public String getField() {
        return field;
    }

    @GraphQLField
    @GraphQLName("min")
    @GraphQLDescription("Minimum value within the filtered dataset")
    public Double getMin() {
        return min;
    }

    @GraphQLField
    @GraphQLName("max")
    @GraphQLDescription("Maximum value within the filtered dataset")
    public Double getMax() {
        return max;
    }
}
