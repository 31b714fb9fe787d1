/*
 * Groups the child nodes of one tree facet with the aggregated field and the rootPath the caller
 * passed in, and returns them to GraphQL as is.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@GraphQLDescription("Result of hierarchical facet aggregation")
public class GqlTreeFacetResult {

    private String field;
    private String rootPath;
    private List<GqlTreeFacetData> data;

    public GqlTreeFacetResult(String field, String rootPath, List<GqlTreeFacetData> data) {
        this.field = field;
        this.rootPath = rootPath;
        // Null data leaves the field null. Otherwise the read-only view still reflects later
        // changes made through the caller's own list.
        if(data != null) {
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
    @GraphQLName("rootPath")
    @GraphQLDescription("rootPath passed as a parameter")
    public String getRootPath() { return rootPath; }

    /**
     * The copy is shallow, so its elements are the same GqlTreeFacetData objects, and a
     * setHasChildren call on one shows in every later read.
     */
    @GraphQLField
    @GraphQLName("data")
    @GraphQLDescription("Data based on facets specified in the search")
    public List<GqlTreeFacetData> getData() {
        // Returns a fresh mutable copy on each call, or null when no list was given. Edits to
        // the copy never reach the stored list.
        return data == null ? null : new ArrayList<>(data);
    }
}
