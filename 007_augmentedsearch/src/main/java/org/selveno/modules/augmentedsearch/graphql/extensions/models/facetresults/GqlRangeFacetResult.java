package org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@GraphQLDescription("Result of aggregation based on field and ranges")
public class GqlRangeFacetResult {

    private String field;
    private List<GqlRangeFacetData> data;

    public GqlRangeFacetResult(String field, List<GqlRangeFacetData> data) {
        this.field = field;
        // A null list leaves data null. A non-null list is wrapped in a read-only view, but the
        // caller's list still backs that view.
        if (data != null) {
            this.data = Collections.unmodifiableList(data);
        }
    }

    @GraphQLField
    @GraphQLName("field")
    @GraphQLDescription("The field that was used to run the aggregation")
    public String getField() {
        return field;
    }

    @GraphQLField
    @GraphQLName("data")
    @GraphQLDescription("Data based on facets specified in the search")
    public List<GqlRangeFacetData> getData() {
        // Returns a fresh mutable copy on each call, or null when no list was given. Edits to
        // the copy never reach the stored list.
        return data == null ? null : new ArrayList<>(data);
    }
}
