/*
 * Holds one range facet bucket, the range's given name and how many documents fell in it, read by
 * GraphQL through its two getters.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

@GraphQLDescription("Representation of range facet aggregation buckets")
public class GqlRangeFacetData {

    private String name;
    /**
     * This is a primitive int, so the count is never null in the result.
     */
    private int count;

    public GqlRangeFacetData(String name, int count) {
        this.name = name;
        this.count = count;
    }

    @GraphQLField
    @GraphQLDescription("Name provided for the range")
    public String getName() {
        return name;
    }

    @GraphQLField
    @GraphQLDescription("Number of documents matching the range")
    public int getCount() {
        return count;
    }
}
