/*
 * Metrics facet input that adds nothing to the shared field, disjunctive and max settings, and
 * only forwards them so the base checks and defaults apply.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;

/**
 * Input object for metrics based facets
 */
@GraphQLName("MetricsFacet")
@GraphQLDescription("Metrics facet to filter by specific field")
public class GqlMetricsFacet extends GqlFacet {

    public GqlMetricsFacet(@GraphQLNonNull String field, Boolean disjunctive, Integer max) {
        super(field, disjunctive, max);
    }
}
