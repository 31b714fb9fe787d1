/*
 * Range facet input whose values are held as GqlRange; GqlFacets uses it for date range facets and
 * checks its bounds as dates. It requires a non-empty ranges list and defaults selections to an
 * empty list. Both getters return fresh copies, so callers get independent lists.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlRange;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Input object for range buckets
 */
@GraphQLName("RangeFacet")
@GraphQLDescription("Range facet to filter on specified ranges")
public class GqlRangeFacet extends GqlFacet {
    private List<GqlRange> selections;
    private List<GqlRange> ranges;

    public GqlRangeFacet(@GraphQLName("field") @GraphQLNonNull String field,
                         @GraphQLName("ranges") @GraphQLNonNull List<GqlRange> ranges,
                         @GraphQLName("disjunctive") Boolean disjunctive,
                         @GraphQLName("max") Integer max,
                         @GraphQLName("selections") List<GqlRange> selections) {
        super(field, disjunctive, max);
        // Null and empty lists are both rejected; the base constructor has already checked the
        // field by this point.
        if (CollectionUtils.isEmpty(ranges)) {
            throw new DataFetchingException("A list of ranges must be provided");
        }
        // ranges is copied on entry, so later edits to the caller's list do not reach it;
        // selections is not copied and stays linked to the caller's list.
        this.ranges = new ArrayList<>(ranges);
        this.selections = (selections == null ? Collections.emptyList() : selections);
    }

    @GraphQLField
    @GraphQLName("selections")
    @GraphQLDescription("Selected groups. Default is [].")
    public List<GqlRange> getSelections() {
        return selections == null ? null : new ArrayList<>(selections);
    }

    @GraphQLField
    @GraphQLName("ranges")
    @GraphQLNonNull
    @GraphQLDescription("List of available ranges to be used")
    public List<GqlRange> getRanges() {
        // A new copy on every call, so GqlFacets' validation loops and other callers cannot change
        // the stored ranges.
        return new ArrayList<>(ranges);
    }

    @Override
    public String toString() {
        // Reflection prints every field, one per line, including the field, disjunctive and max
        // fields inherited from GqlFacet.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
