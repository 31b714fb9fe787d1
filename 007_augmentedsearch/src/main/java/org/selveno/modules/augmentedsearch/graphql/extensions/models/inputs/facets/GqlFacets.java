/*
 * Collects the five kinds of facet input a search request may carry and checks them once, at
 * construction. The constructor stores each list as an unmodifiable view, or as an empty list when
 * it is null. It then requires at least one kind to be non-empty. Every from and to bound in the
 * date range facets, in both ranges and selections, must pass DateValidator. Each getter returns a
 * new ArrayList copy, so callers can change what they receive without touching the stored lists.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets;

import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.DateValidator;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;

/**
 * Class for search facets input object
 * Facet values are used to calculate counts per group, or to drilldown search results
 */
@GraphQLName("facets")
@GraphQLDescription("A set of applicable facets")
public class GqlFacets {
    /**
     * rangeFacets backs the numberRange argument and dateRangeFacets the dateRange argument; date
     * ranges use the generic GqlRange type rather than a date-specific one.
     */
    private List<GqlTermFacet> termFacets;
    private List<GqlNumberRangeFacet> rangeFacets;
    private List<GqlRangeFacet> dateRangeFacets;
    private List<GqlMetricsFacet> metricsFacets;
    private List<GqlTreeFacet> treeFacets;

    public GqlFacets(@GraphQLName("term") List<GqlTermFacet> termFacets,
                     @GraphQLName("numberRange") List<GqlNumberRangeFacet> rangeFacets,
                     @GraphQLName("dateRange") List<GqlRangeFacet> dateRangeFacets,
                     @GraphQLName("metrics") List<GqlMetricsFacet> metricsFacets,
                     @GraphQLName("tree") List<GqlTreeFacet> treeFacets) {
        // Collections.unmodifiableList wraps the list rather than copying it, so later changes to
        // the caller's list still show through; a null list becomes an immutable empty list.
        this.termFacets = termFacets == null ? Collections.emptyList() : Collections.unmodifiableList(termFacets);
        this.rangeFacets = rangeFacets == null ? Collections.emptyList() : Collections.unmodifiableList(rangeFacets);
        this.dateRangeFacets = dateRangeFacets == null ? Collections.emptyList() : Collections.unmodifiableList(dateRangeFacets);
        this.metricsFacets = metricsFacets == null ? Collections.emptyList() : Collections.unmodifiableList(metricsFacets);
        this.treeFacets = treeFacets == null ? Collections.emptyList() : Collections.unmodifiableList(treeFacets);
        // Runs after the assignments because validateDateRangeFacet reads the dateRangeFacets
        // field, not the parameter.
        validateFacets(termFacets, rangeFacets, dateRangeFacets, metricsFacets, treeFacets);
    }

    private void validateFacets(List<GqlTermFacet> termFacets,
                                List<GqlNumberRangeFacet> rangeFacets,
                                List<GqlRangeFacet> dateRangeFacets,
                                List<GqlMetricsFacet> metricsFacets,
                                List<GqlTreeFacet> treeFacets) {
        // Checks the raw arguments, so a null list and an empty list count alike; e.g. term = []
        // with all other kinds null still throws.
        if (CollectionUtils.isEmpty(termFacets) && CollectionUtils.isEmpty(rangeFacets) &&
            CollectionUtils.isEmpty(dateRangeFacets) && CollectionUtils.isEmpty(metricsFacets) && CollectionUtils.isEmpty(treeFacets)) {
            throw new DataFetchingException("You must provide at least one type of facet");
        }
        validateDateRangeFacet();
    }

    @GraphQLField
    @GraphQLName("term")
    @GraphQLDescription("Term facet to be used during search")
    public List<GqlTermFacet> getTermFacets() {
        return new ArrayList<>(termFacets);
    }

    @GraphQLField
    @GraphQLName("numberRange")
    @GraphQLDescription("Range facet to be used during search")
    public List<GqlNumberRangeFacet> getNumberRange() {
        return new ArrayList<>(rangeFacets);
    }

    @GraphQLField
    @GraphQLName("dateRange")
    @GraphQLDescription("Date range facet to be used during search")
    public List<GqlRangeFacet> getDateRange() {
        return new ArrayList<>(dateRangeFacets);
    }

    @GraphQLField
    @GraphQLName("metrics")
    @GraphQLDescription("Metrics facet to be used during search")
    public List<GqlMetricsFacet> getMetricsFacets() {
        return new ArrayList<>(metricsFacets);
    }

    @GraphQLField
    @GraphQLName("tree")
    @GraphQLDescription("Metrics facet to be used during search")
    public List<GqlTreeFacet> getTreeFacets() {
        return new ArrayList<>(treeFacets);
    }

    private void validateDateRangeFacet() {
        // The field is never null after the constructor, so this check only skips empty input.
        if (CollectionUtils.isNotEmpty(dateRangeFacets)) {
            dateRangeFacets.forEach(dateRangeFacet -> {
                // getRanges and getSelections return copies, so the loops walk snapshots. The
                // GqlRangeFacet constructor guarantees a non-empty ranges list and a non-null
                // selections list.
                dateRangeFacet.getRanges().forEach(range -> {
                    // Every bound, from or to, in ranges or selections, is checked with the same
                    // false flag and its own label.
                    DateValidator.validateDateField(range.getFrom(), "from", false);
                    DateValidator.validateDateField(range.getTo(), "to", false);
                });
                dateRangeFacet.getSelections().forEach(selection -> {
                    DateValidator.validateDateField(selection.getFrom(), "from", false);
                    DateValidator.validateDateField(selection.getTo(), "to", false);
                });
            });
        }
    }
}
