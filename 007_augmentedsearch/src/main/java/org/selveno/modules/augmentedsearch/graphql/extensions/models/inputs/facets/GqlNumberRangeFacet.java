/*
 * Number range facet input that adds a required list of ranges to offer and an optional list of
 * ranges already selected. The base constructor runs first, so an empty field fails before the
 * ranges are looked at.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlNumberRange;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Input object for range buckets
 */
@GraphQLName("NumberRangeFacet")
@GraphQLDescription("Number Range facet to filter on specified ranges")
public class GqlNumberRangeFacet extends GqlFacet {
    private List<GqlNumberRange> selections;
    private List<GqlNumberRange> ranges;

    public GqlNumberRangeFacet(@GraphQLName("field") @GraphQLNonNull String field,
                               @GraphQLName("ranges") @GraphQLNonNull List<GqlNumberRange> ranges,
                               @GraphQLName("disjunctive") Boolean disjunctive,
                               @GraphQLName("max") Integer max,
                               @GraphQLName("selections") List<GqlNumberRange> selections) {
        super(field, disjunctive, max);
        // Null and empty lists are both rejected here, in addition to the schema's non-null
        // marking of ranges.
        if (CollectionUtils.isEmpty(ranges)) {
            throw new DataFetchingException("A list of ranges must be provided");
        }
        // Both lists are kept by reference and the getters return them as is. The stored lists are
        // shared with the caller, unlike GqlRangeFacet, which copies on the way out.
        this.ranges = ranges;
        // Missing selections become an immutable empty list, so getSelections never returns null.
        this.selections = selections == null ? Collections.emptyList() : selections;
    }

    @GraphQLField
    @GraphQLName("selections")
    @GraphQLDescription("Selected groups. Default is [].")
    public List<GqlNumberRange> getSelections() {
        return selections;
    }

    @GraphQLField
    @GraphQLName("ranges")
    @GraphQLNonNull
    @GraphQLDescription("List of available ranges to be used")
    public List<GqlNumberRange> getRanges() {
        return ranges;
    }

}
