/*
 * Holds one term facet bucket: the bucket's value as text and its document count, both set in the
 * constructor and read by GraphQL.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;

@GraphQLDescription("Aggregation bucket representation")
public class GqlTermFacetData {

    private String value;
    private Integer count;

    public GqlTermFacetData(String value, Integer count) {
        this.value = value;
        this.count = count;
    }

    @GraphQLField
    @GraphQLDescription("The aggregation bucket value")
    public String getValue() {
        return value;
    }

    @GraphQLField
    @GraphQLDescription("The aggregation bucket value")
    public int getCount() {
        // Unboxes the stored Integer, so count must be non-null by the time it is read.
        return count;
    }
}
