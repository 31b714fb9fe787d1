/*
 * Builds Elasticsearch aggregations and selection filters from the GraphQL facet inputs, runs
 * facet searches in parallel, and turns the returned aggregations into GqlSearchFacet objects and
 * then into typed term, range, metrics and tree results. The apply methods add aggregations or
 * filters to a search being built. runFacetAggregationFilterRequests calls a caller-supplied
 * retriever once for each disjunctive facet with selections and once with a null facet, then
 * merges the responses by aggregation name. collectFacets walks each kept aggregation to produce
 * facets, which the public transform methods convert. The only shared state is a static thread
 * pool and the logger.
 */
package org.selveno.modules.augmentedsearch.graphql;

import graphql.annotations.annotationTypes.GraphQLNonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.MultilineRecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.filter.ParsedFilter;
import org.elasticsearch.search.aggregations.bucket.nested.ParsedNested;
import org.elasticsearch.search.aggregations.bucket.range.DateRangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.range.ParsedDateRange;
import org.elasticsearch.search.aggregations.bucket.range.ParsedRange;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedDoubleTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedLongTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedStats;
import org.elasticsearch.search.aggregations.metrics.StatsAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlNumberRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchFacetValue;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlMetricsFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlRangeFacetData;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlRangeFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTermFacetData;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTermFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTreeFacetData;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlMetricsFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlNumberRangeFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlRangeFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlTermFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlTreeFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.FilterGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterCustomTerm;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterDateRangeGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterExtendedDateRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterNumberRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterNumberRangeGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterTermGroup;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.PropertyTransformations;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class aims to be the helper for the augmentedSearch extension to handle specific cases when working with facets.
 */
public final class GQLSearchFacetHelper {

    private static final Logger logger = LoggerFactory.getLogger(GQLSearchFacetHelper.class);

    /**
     * Fixed pool of five threads, shared by every call. invokeAll queues callables beyond five, so
     * a request with many selected disjunctive facets waits for free threads. Both batches in
     * runFacetAggregationFilterRequests go through this same pool, one after the other.
     */
    private static final ExecutorService executor = Executors
            .newFixedThreadPool(5);

    /**
     * Only static members; instances are not meant to exist.
     */
    private GQLSearchFacetHelper() {
    }

    /**
     * Type names that Elasticsearch reports from Aggregation.getType() for parsed string, long and
     * double terms aggregations; collectFacets switches on them.
     */
    private static final String STERMS_AGGREGATION_TYPE = "sterms";
    private static final String LTERMS_AGGREGATION_TYPE = "lterms";
    private static final String DTERMS_AGGREGATION_TYPE = "dterms";
    /**
     * "range", "date_range" and "stats" are matched against aggregation types and are also stored
     * as the type label of the GqlSearchFacet built from them.
     */
    private static final String NUMBER_RANGE_AGGREGATION_TYPE = "range";
    private static final String DATE_RANGE_AGGREGATION_TYPE = "date_range";
    private static final String NESTED_AGGREGATION_TYPE = "nested";
    private static final String STATS_AGGREGATION_TYPE = "stats";
    private static final String FILTER_AGGREGATION_TYPE = "filter";
    /**
     * Type label given to every terms facet, whatever the type of its keys.
     */
    private static final String VALUE = "value";

    /**
     * Merges a per-facet run with an unfocused run. Example: facet A is disjunctive with a
     * selection and facet B is not. The individual run returns [[A']] and the unfocused run
     * returns [[A, B]]. The result keeps A' from the first run and B from the second; the
     * unfocused A is dropped because its name is already recorded.
     */
    static List<GqlSearchFacet> runFacetAggregationFilterRequests(GqlFacets facets, Function<GqlFacet, Callable<Aggregations>> aggregationsRetriever) throws InterruptedException {
        List<Aggregation> resultingAggregations = new ArrayList<>();
        Map<String, Boolean> aggMemo = new HashMap<>();

        // The two internal runs are sequential: each blocks in invokeAll until all of its
        // callables finish before the next starts.
        List<List<Aggregation>> individualAggregations = new ArrayList<>(runFacetAggregationFilterRequestsInternal(facets, aggregationsRetriever, false));
        List<List<Aggregation>> allAggregations = new ArrayList<>(runFacetAggregationFilterRequestsInternal(facets, aggregationsRetriever, true));

        for (List<Aggregation> a : individualAggregations) {
            // Only the first aggregation of each per-facet response is taken; any further
            // aggregations in that response are ignored.
            Aggregation agg = a.get(0);
            resultingAggregations.add(agg);
            // The recorded name makes the unfocused run's aggregation of the same name be skipped.
            // Duplicate names among the per-facet responses are not checked and are all kept.
            aggMemo.put(agg.getName(), true);
        }

        // This list holds at most one response, because the unfocused run has a single callable.
        // It is empty if that call failed.
        for (List<Aggregation> l : allAggregations) {
            for (Aggregation a : l) {
                if (!aggMemo.containsKey(a.getName())) {
                    resultingAggregations.add(a);
                }
            }
        }

        List<GqlSearchFacet> collectedFacets = new ArrayList<>();
        for (Aggregation a : resultingAggregations) {
            // The same aggregation is passed as both the name source and the data source. Only the
            // filter case inside collectFacets recurses with a different one.
            collectFacets(collectedFacets, a, a);
        }

        return collectedFacets;
    }

    /**
     * With a null selectionFacet, every facet of every kind is added, tree facets included. With a
     * selectionFacet, only facets equal to it are added, and tree facets are skipped. Each
     * category is handled only when its list is non-empty; a null facets object adds nothing.
     */
    static void applyFacetAggregation(SearchSourceBuilder sourceBuilder, GqlFacet selectionFacet, GqlFacets facets) {
        if (facets == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(facets.getTermFacets())) {
            applyTermsAggregation(sourceBuilder, selectionFacet, facets);
        }
        if (CollectionUtils.isNotEmpty(facets.getTreeFacets())) {
            applyTreeAggregation(sourceBuilder, selectionFacet, facets);
        }
        if (CollectionUtils.isNotEmpty(facets.getNumberRange())) {
            applyNumberRangeAggregation(sourceBuilder, selectionFacet, facets);
        }
        if (CollectionUtils.isNotEmpty(facets.getDateRange())) {
            applyDateRangeAggregation(sourceBuilder, selectionFacet, facets);
        }
        if (CollectionUtils.isNotEmpty(facets.getMetricsFacets())) {
            applyMetricsAggregation(sourceBuilder, selectionFacet, facets);
        }
    }

    private static void applyMetricsAggregation(SearchSourceBuilder sourceBuilder, GqlFacet selectionFacet, GqlFacets facets) {
        for (GqlMetricsFacet facet : facets.getMetricsFacets()) {
            // A metrics facet becomes a stats aggregation on the unfocused pass, or when it is the
            // selected facet.
            if (selectionFacet == null || facet.equals(selectionFacet)) {
                makeMetricsAggregation(sourceBuilder, facet);
            }
        }
    }

    private static void applyDateRangeAggregation(SearchSourceBuilder sourceBuilder, GqlFacet selectionFacet, GqlFacets facets) {
        for (GqlRangeFacet facet : facets.getDateRange()) {
            if (selectionFacet == null || facet.equals(selectionFacet)) {
                makeDateRangeAggregation(sourceBuilder, facet);
            }
        }
    }

    private static void applyNumberRangeAggregation(SearchSourceBuilder sourceBuilder, GqlFacet selectionFacet, GqlFacets facets) {
        for (GqlNumberRangeFacet facet : facets.getNumberRange()) {
            if (selectionFacet == null || facet.equals(selectionFacet)) {
                makeNumberRangeAggregation(sourceBuilder, facet);
            }
        }
    }

    private static void applyTreeAggregation(SearchSourceBuilder sourceBuilder, GqlFacet selectionFacet, GqlFacets facets) {
        for (GqlTreeFacet facet : facets.getTreeFacets()) {
            // Tree facets are aggregated only on the unfocused pass. There is no equality check,
            // so a tree facet never gets an aggregation of its own when a facet is selected.
            if (selectionFacet == null) {
                makeTreeAggregation(sourceBuilder, facet);
            }
        }
    }

    private static void makeTreeAggregation(SearchSourceBuilder sourceBuilder, GqlTreeFacet facet) {
        final @GraphQLNonNull String field = facet.getTermFacet().getField();
        // The default pattern includes every value. It is used when the root is null, empty or
        // "/".
        String rootPathEscaped = ".*";

        if (StringUtils.isNotEmpty(facet.getRootValue()) && !facet.getRootValue().equals("/") ) {
            rootPathEscaped = Arrays.stream(facet.getRootValue().split("/"))
                    .skip(1)
                    .map(s -> s + ".*")
                    .collect(Collectors.joining("/")) + "/.*";
        }
        // The aggregation is named after the facet's JCR field while aggregating on the
        // transformed index field, so results come back under the facet's field name. Only values
        // matching the root pattern are included.
        final TermsAggregationBuilder treeAggregation = AggregationBuilders.terms(field).field(PropertyTransformations.transformJCRPropertyToField(field))
                .minDocCount(facet.getTermFacet().getMinDocCount())
                .size(facet.getTermFacet().getMax())
                .includeExclude(new IncludeExclude(rootPathEscaped, ""));

        // A missing-value bucket is added only for non-disjunctive facets. A disjunctive facet
        // never reports documents lacking the field.
        if (StringUtils.isNotEmpty(facet.getTermFacet().getMissingValue()) && !facet.getTermFacet().isDisjunctive()) {
            treeAggregation.missing(facet.getTermFacet().getMissingValue());
        }
        sourceBuilder.aggregation(treeAggregation);
    }

    private static void applyTermsAggregation(SearchSourceBuilder sourceBuilder, GqlFacet selectionFacet, GqlFacets facets) {
        for (GqlTermFacet facet : facets.getTermFacets()) {
            if (selectionFacet == null || facet.equals(selectionFacet)) {
                makeTermsAggregation(sourceBuilder, facet);
            }
        }
    }

    /**
     * Adds the selection filters of every term, date-range and number-range facet except a
     * disjunctive facet equal to the selected one. That facet's aggregation then counts all of its
     * values while still being narrowed by the other facets' selections. Unlike applyFacetFilters,
     * facets must not be null here. Tree and metrics facets are never filtered.
     */
    static void applyFacetAggregationFilters(GqlFilter filter, GqlFacet selectionFacet, GqlFacets facets) {
        final List<GqlTermFacet> termFacets = facets.getTermFacets();
        if (termFacets != null) {
            applyTermsAggregationFilters(filter, selectionFacet, facets);
        }

        final List<GqlRangeFacet> rangeFacets = facets.getDateRange();
        if (rangeFacets != null) {
            applyRangeAggregationFilters(filter, selectionFacet, rangeFacets);
        }

        final List<GqlNumberRangeFacet> numberRangeFacets = facets.getNumberRange();
        if (numberRangeFacets != null) {
            applyNumberRangeAggregationFilters(filter, selectionFacet, numberRangeFacets);
        }
    }

    private static void applyNumberRangeAggregationFilters(GqlFilter filter, GqlFacet selectionFacet, List<GqlNumberRangeFacet> numberRangeFacets) {
        for (GqlNumberRangeFacet numberRangeFacet : numberRangeFacets) {
            // A non-disjunctive facet is always filtered. A disjunctive facet is filtered only
            // when it is not the selected facet.
            if (!numberRangeFacet.isDisjunctive() || !numberRangeFacet.equals(selectionFacet)) {
                applyFacetNumberRangeFilter(filter, numberRangeFacet);
            }
        }
    }

    private static void applyRangeAggregationFilters(GqlFilter filter, GqlFacet selectionFacet, List<GqlRangeFacet> rangeFacets) {
        for (GqlRangeFacet rangeFacet : rangeFacets) {
            if (!rangeFacet.isDisjunctive() || !rangeFacet.equals(selectionFacet)) {
                applyFacetDateRangeFilter(filter, rangeFacet);
            }
        }
    }

    private static void applyTermsAggregationFilters(GqlFilter filter, GqlFacet selectionFacet, GqlFacets facets) {
        for (GqlTermFacet facet : facets.getTermFacets()) {
            if (!facet.isDisjunctive() || !facet.equals(selectionFacet)) {
                applyFacetTermFilter(filter, facet);
            }
        }
    }

    /**
     * Applies the selections of every term, date-range and number-range facet with no exclusions.
     * A null facets object or a null list adds nothing for that part.
     */
    static void applyFacetFilters(GqlFilter filter, GqlFacets facets) {
        if (facets == null) {
            return;
        }
        List<GqlTermFacet> termFacets = facets.getTermFacets();
        if (termFacets != null) {
            for (GqlTermFacet facet : facets.getTermFacets()) {
                applyFacetTermFilter(filter, facet);
            }
        }

        List<GqlRangeFacet> rangeFacets = facets.getDateRange();
        if (rangeFacets != null) {
            for (GqlRangeFacet rangeFacet : rangeFacets) {
                applyFacetDateRangeFilter(filter, rangeFacet);
            }
        }

        List<GqlNumberRangeFacet> numberRangeFacets = facets.getNumberRange();
        if (numberRangeFacets != null) {
            for (GqlNumberRangeFacet numberRangeFacet : numberRangeFacets) {
                applyFacetNumberRangeFilter(filter, numberRangeFacet);
            }
        }
    }

    private static void makeTermsAggregation(SearchSourceBuilder sourceBuilder, GqlTermFacet facet) {
        final @GraphQLNonNull String field = facet.getField();
        // The aggregation is named after the JCR field. Its minimum document count and bucket
        // count (size) come from the facet.
        final TermsAggregationBuilder termsAggregation = AggregationBuilders.terms(field).field(PropertyTransformations.transformJCRPropertyToField(field)).minDocCount(facet.getMinDocCount()).size(facet.getMax());

        // The missing-value bucket is added only for non-disjunctive facets, the same rule as for
        // tree facets.
        if (StringUtils.isNotEmpty(facet.getMissingValue()) && !facet.isDisjunctive()) {
            termsAggregation.missing(facet.getMissingValue());
        }

        //metadata is aggregated on the keyword subfield of its augmented search field instead of the original field
        if ("jgql:metadata".equals(field)) {
            // This aggregation is named by the augmented search field name rather than
            // "jgql:metadata", so its facet result is reported under that name.
            TermsAggregationBuilder metadata = AggregationBuilders.terms(ESConfig.BoostableField.METADATA.getASFieldName())
                    .field(ESConfig.BoostableField.METADATA.getASFieldName() + ".keyword")
                    .minDocCount(facet.getMinDocCount())
                    .size(facet.getMax());
            if (StringUtils.isNotEmpty(facet.getMissingValue()) && !facet.isDisjunctive()) {
                metadata.missing(facet.getMissingValue());
            }
            sourceBuilder.aggregation(metadata);
        }else{
            sourceBuilder.aggregation(termsAggregation);
        }

    }

    /**
     * Each named range is handled by which bounds are set. Both bounds give a bounded range; only
     * "to" gives a range open below; only "from" gives a range open above. If both are blank or
     * null, the range is skipped. Example: name "recent", from "2020-01-01", to blank leads to
     * addUnboundedFrom("recent", "2020-01-01").
     */
    private static void makeDateRangeAggregation(SearchSourceBuilder sourceBuilder, GqlRangeFacet facet) {
        List<GqlRange> ranges = facet.getRanges();
        final DateRangeAggregationBuilder aggregationBuilder = AggregationBuilders.dateRange(facet.getField()).field(PropertyTransformations.transformJCRPropertyToField(facet.getField()));
        for (GqlRange range : ranges) {
            String from = range.getFrom();
            String to = range.getTo();
            if (StringUtils.isNotBlank(from) && StringUtils.isNotBlank(to)) {
                aggregationBuilder.addRange(range.getName(), from, to);
            } else if (StringUtils.isNotBlank(to)) {
                aggregationBuilder.addUnboundedTo(range.getName(), to);
            } else if (StringUtils.isNotBlank(from)) {
                aggregationBuilder.addUnboundedFrom(range.getName(), from);
            }
        }
        // The reflective multi-line dump is built only when debug logging is on, because it walks
        // the whole builder.
        if (logger.isDebugEnabled()) {
            logger.debug("Aggregation builder date {}", new ReflectionToStringBuilder(aggregationBuilder, new MultilineRecursiveToStringStyle()));
        }
        sourceBuilder.aggregation(aggregationBuilder);
    }

    private static void makeMetricsAggregation(SearchSourceBuilder sourceBuilder, GqlMetricsFacet facet) {
        final StatsAggregationBuilder aggregationBuilder = AggregationBuilders.stats(facet.getField()).field(PropertyTransformations.transformJCRPropertyToField(facet.getField()));
        if (logger.isDebugEnabled()) {
            logger.debug("Aggregation builder metrics {}", new ReflectionToStringBuilder(aggregationBuilder, new MultilineRecursiveToStringStyle()));
        }
        sourceBuilder.aggregation(aggregationBuilder);
    }

    /**
     * Only gte is used as the lower bound and lte as the upper bound; gt and lt are not passed to
     * the aggregation. Example: gte 10 with lte null leads to addUnboundedFrom(name, 10.0). A
     * range with neither bound is skipped.
     */
    private static void makeNumberRangeAggregation(SearchSourceBuilder sourceBuilder, GqlNumberRangeFacet facet) {
        List<GqlNumberRange> ranges = facet.getRanges();
        final RangeAggregationBuilder aggregationBuilder = AggregationBuilders.range(facet.getField()).field(PropertyTransformations.transformJCRPropertyToField(facet.getField()));
        for (GqlNumberRange range : ranges) {
            Double from = range.getGte();
            Double to = range.getLte();
            if (from != null && to != null) {
                aggregationBuilder.addRange(range.getName(), from, to);
            } else if (to != null) {
                aggregationBuilder.addUnboundedTo(range.getName(), to);
            } else if (from != null) {
                aggregationBuilder.addUnboundedFrom(range.getName(), from);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Aggregation builder number {}", new ReflectionToStringBuilder(aggregationBuilder, new MultilineRecursiveToStringStyle()));
        }
        sourceBuilder.aggregation(aggregationBuilder);
    }

    /**
     * Builds one term per selection on the transformed field. The last constructor argument is
     * true when the selection equals the facet's missing-value label. All terms go into one group,
     * joined with OR for a disjunctive facet and with AND otherwise. Example: selections "red" and
     * "blue" on a disjunctive facet give one OR group of two terms. Null or empty selections add
     * nothing.
     */
    private static void applyFacetTermFilter(GqlFilter filter, GqlTermFacet facet) {
        if (!CollectionUtils.isEmpty(facet.getSelections())) {
            List<GqlFilterCustomTerm> terms = new ArrayList<>();
            for (String selection : facet.getSelections()) {
                terms.add(new GqlFilterCustomTerm(selection, PropertyTransformations.transformJCRPropertyToField(facet.getField()), selection.equals(facet.getMissingValue())));
            }
            List<FilterGroup> termGroups = new ArrayList<>();
            termGroups.add(new GqlFilterTermGroup(facet.isDisjunctive() ? FilterGroup.Operation.OR : FilterGroup.Operation.AND, terms));
            filter.addGroupsToFilter(termGroups);
        }
    }

    private static void applyFacetDateRangeFilter(GqlFilter filter, GqlRangeFacet facet) {
        if (!CollectionUtils.isEmpty(facet.getSelections())) {
            List<GqlFilterExtendedDateRange> dateRanges = new ArrayList<>();
            for (GqlRange selection : facet.getSelections()) {
                // A selection is matched by name against the facet's predefined ranges, and the
                // first match's bounds take precedence over those sent with the selection. An
                // unknown name falls back to the selection's own bounds. The constructor receives
                // "to" before "from".
                List<GqlRange> ranges = facet.getRanges().stream().filter(r -> r.getName().equals(selection.getName())).collect(Collectors.toList());
                if (!ranges.isEmpty()) {
                    GqlRange range = ranges.get(0);
                    dateRanges.add(new GqlFilterExtendedDateRange(PropertyTransformations.transformJCRPropertyToField(facet.getField()), range.getTo(), range.getFrom(), null));
                } else {
                    dateRanges.add(new GqlFilterExtendedDateRange(PropertyTransformations.transformJCRPropertyToField(facet.getField()), selection.getTo(), selection.getFrom(), null));
                }
            }
            List<FilterGroup> dateRangeGroups = new ArrayList<>();
            dateRangeGroups.add(new GqlFilterDateRangeGroup(facet.isDisjunctive() ? FilterGroup.Operation.OR : FilterGroup.Operation.AND, dateRanges));
            filter.addGroupsToFilter(dateRangeGroups);
        }
    }


    private static void applyFacetNumberRangeFilter(GqlFilter filter, GqlNumberRangeFacet facet) {
        if (!CollectionUtils.isEmpty(facet.getSelections())) {
            List<GqlFilterNumberRange> numberRanges = new ArrayList<>();
            for (GqlNumberRange selection : facet.getSelections()) {
                // Same name lookup as for date ranges. All four bounds are passed, in the order
                // lt, gt, lte, gte, unlike the aggregation, which only uses gte and lte.
                List<GqlNumberRange> ranges = facet.getRanges().stream().filter(r -> r.getName().equals(selection.getName())).collect(Collectors.toList());
                if (!ranges.isEmpty()) {
                    GqlNumberRange range = ranges.get(0);
                    numberRanges.add(new GqlFilterNumberRange(PropertyTransformations.transformJCRPropertyToField(facet.getField()), range.getLt(), range.getGt(), range.getLte(), range.getGte()));
                } else {
                    numberRanges.add(new GqlFilterNumberRange(PropertyTransformations.transformJCRPropertyToField(facet.getField()), selection.getLt(), selection.getGt(), selection.getLte(), selection.getGte()));
                }

            }
            List<FilterGroup> dateRangeGroups = new ArrayList<>();
            // One group holds all selected ranges, joined with OR for a disjunctive facet and with
            // AND otherwise.
            dateRangeGroups.add(new GqlFilterNumberRangeGroup(facet.isDisjunctive() ? FilterGroup.Operation.OR : FilterGroup.Operation.AND, numberRanges));
            filter.addGroupsToFilter(dateRangeGroups);
        }
    }

    private static void collectFacets(List<GqlSearchFacet> facets, Aggregation agg, Aggregation aggregation) {
        // Dispatches on the type string reported by Elasticsearch. agg supplies the reported name
        // and aggregation supplies the data. Types not listed add no facet.
        switch (aggregation.getType()) {
            case STERMS_AGGREGATION_TYPE:
                collectSTermsFacets(facets, agg, (ParsedStringTerms) aggregation);
                break;
            case LTERMS_AGGREGATION_TYPE:
                collectLTermsFacets(facets, agg, (ParsedLongTerms) aggregation);
                break;
            case DTERMS_AGGREGATION_TYPE:
                collectDTermsFacets(facets, agg, (ParsedDoubleTerms) aggregation);
                break;
            case DATE_RANGE_AGGREGATION_TYPE:
                collectDateRangeFacets(facets, agg, (ParsedDateRange) aggregation);
                break;
            case NUMBER_RANGE_AGGREGATION_TYPE:
                collectNumberRangeFacets(facets, agg, (ParsedRange) aggregation);
                break;
            case STATS_AGGREGATION_TYPE:
                collectStatsFacet(facets, agg, (ParsedStats) aggregation);
                break;
            case NESTED_AGGREGATION_TYPE:
                collectNestedFacets(facets, (ParsedNested) aggregation);
                break;
            case FILTER_AGGREGATION_TYPE:
                //A filter aggregation wraps a sub-aggregation of the same name, which is collected instead.
                Aggregation agg1 = ((ParsedFilter) aggregation).getAggregations().get(aggregation.getName());
                // Recursing lets the wrapped aggregation be of any handled kind, including another
                // filter or a nested aggregation.
                collectFacets(facets, agg1, agg1);
                break;
            default:
                break;
        }

    }

    /**
     * Each sub-aggregation of a nested aggregation is collected under its own name; the nested
     * aggregation's name is not reported.
     */
    private static void collectNestedFacets(List<GqlSearchFacet> facets, ParsedNested aggregation) {
        Aggregations aggregations = aggregation.getAggregations();
        for (Aggregation aggregation1 : aggregations) {
            collectFacets(facets, aggregation1, aggregation1);
        }
    }

    private static void collectStatsFacet(List<GqlSearchFacet> facets, Aggregation agg, ParsedStats aggregation) {
        List<GqlSearchFacetValue> values = new ArrayList<>();
        // A stats facet holds exactly one StatsValue with min and max. When no document has the
        // field, Elasticsearch reports them as infinities, which
        // transformSearchFacetToMetricsFacetResult later replaces.
        values.add(new GqlSearchFacetValue.StatsValue(aggregation.getMin(), aggregation.getMax()));
        facets.add(new GqlSearchFacet(agg.getName(), STATS_AGGREGATION_TYPE, values));
    }

    private static void collectNumberRangeFacets(List<GqlSearchFacet> facets, Aggregation agg, ParsedRange aggregation) {
        List<? extends org.elasticsearch.search.aggregations.bucket.range.Range.Bucket> buckets = aggregation.getBuckets();
        List<GqlSearchFacetValue> values = new ArrayList<>();
        for (org.elasticsearch.search.aggregations.bucket.range.Range.Bucket bucket : buckets) {
            if (StringUtils.isNotBlank(bucket.getKeyAsString())) {
                // Buckets with a blank key are dropped, and document counts are narrowed to int. An open side
                // (infinite) is no bound.
                Double to = (Double) bucket.getTo(), from = (Double) bucket.getFrom();
                // GqlNumberRange.getInstance receives the key, then "to", then "from".
                values.add(new GqlSearchFacetValue.NumberRangeValue((int) bucket.getDocCount(), GqlNumberRange.getInstance(bucket.getKey().toString(),
                        to.isInfinite() ? null : to, from.isInfinite() ? null : from)));
            }
        }
        facets.add(new GqlSearchFacet(agg.getName(), NUMBER_RANGE_AGGREGATION_TYPE, values));
    }


    private static void collectDateRangeFacets(List<GqlSearchFacet> facets, Aggregation agg, ParsedDateRange aggregation) {
        List<? extends Range.Bucket> buckets = aggregation.getBuckets();
        List<GqlSearchFacetValue> values = new ArrayList<>();
        for (org.elasticsearch.search.aggregations.bucket.range.Range.Bucket bucket : buckets) {
            if (StringUtils.isNotBlank(bucket.getKeyAsString())) {
                // Dates are passed as the strings formatted by the aggregation, and GqlRange takes
                // them as from, to, key. Buckets with a blank key are dropped and document counts
                // are narrowed to int.
                values.add(new GqlSearchFacetValue.RangeValue((int) bucket.getDocCount(), new GqlRange(bucket.getFromAsString(), bucket.getToAsString(), bucket.getKeyAsString())));
            }
        }
        facets.add(new GqlSearchFacet(agg.getName(), DATE_RANGE_AGGREGATION_TYPE, values));
    }

    private static void collectLTermsFacets(List<GqlSearchFacet> facets, Aggregation agg, ParsedTerms aggregation) {
        // All three terms kinds share collectTermsFacets, because every ParsedTerms bucket exposes
        // its key as a string.
        collectTermsFacets(facets, agg, aggregation);
    }

    private static void collectSTermsFacets(List<GqlSearchFacet> facets, Aggregation agg, ParsedTerms aggregation) {
        collectTermsFacets(facets, agg, aggregation);
    }

    private static void collectDTermsFacets(List<GqlSearchFacet> facets, Aggregation agg, ParsedTerms aggregation) {
        collectTermsFacets(facets, agg, aggregation);
    }

    private static void collectTermsFacets(List<GqlSearchFacet> facets, Aggregation agg, ParsedTerms aggregation) {
        List<? extends Terms.Bucket> buckets = aggregation.getBuckets();
        List<GqlSearchFacetValue> values = new ArrayList<>();
        for (Terms.Bucket bucket : buckets) {
            if (StringUtils.isNotBlank(bucket.getKeyAsString())) {
                // Example: buckets "a" with 3 documents and "" with 2 give one TermValue ("a", 3);
                // the blank key is dropped. Counts are narrowed to int.
                values.add(new GqlSearchFacetValue.TermValue(bucket.getKeyAsString(), (int) bucket.getDocCount()));
            }
        }
        facets.add(new GqlSearchFacet(agg.getName(), VALUE, values));
    }

    /**
     * Method to transforms a GqlSearchFacet to his subType GqlTermFacetResult
     *
     * @param searchFacet GqlSearchFacet
     * @return GqlTermFacetResult
     */
    public static GqlTermFacetResult transformSearchFacetToTermFacetResult(GqlSearchFacet searchFacet) {
        final List<GqlTermFacetData> termFacetData = new ArrayList<>();
        //The results must have the same type
        searchFacet.getData().forEach(result -> {
            // Each element is cast to TermValue, so a facet collected from a range or stats
            // aggregation fails on its first element with a ClassCastException.
            String value = ((GqlSearchFacetValue.TermValue) result).getValue();
            int count = ((GqlSearchFacetValue.TermValue) result).getCount();
            termFacetData.add(new GqlTermFacetData(value, count));
        });
        return new GqlTermFacetResult(searchFacet.getField(), termFacetData);
    }

    /**
     * Method to transforms a GqlSearchFacet to his subType GqlRangeFacetResult
     *
     * @param searchFacet GqlSearchFacet
     * @return GqlRangeFacetResult
     */
    public static GqlRangeFacetResult transformSearchFacetToRangeFacetResult(GqlSearchFacet searchFacet, boolean isDateRange) {
        final List<GqlRangeFacetData> rangeFacetData = new ArrayList<>();
        //The results must have the same type
        if (isDateRange) {
            searchFacet.getData().forEach(result -> {
                String name = ((GqlSearchFacetValue.RangeValue) result).getRange().getName();
                int count = ((GqlSearchFacetValue.RangeValue) result).getCount();
                rangeFacetData.add(new GqlRangeFacetData(name, count));
            });
        } else {
            searchFacet.getData().forEach(result -> {
                String name = ((GqlSearchFacetValue.NumberRangeValue) result).getRange().getName();
                int count = ((GqlSearchFacetValue.NumberRangeValue) result).getCount();
                rangeFacetData.add(new GqlRangeFacetData(name, count));
            });
        }
        return new GqlRangeFacetResult(searchFacet.getField(), rangeFacetData);
    }

    /**
     * Method to transforms a GqlSearchFacet to his subType GqlMetricsFacetResult
     *
     * @param searchFacet GqlSearchFacet
     * @return GqlMetricsFacetResult
     */
    public static GqlMetricsFacetResult transformSearchFacetToMetricsFacetResult(GqlSearchFacet searchFacet) {
        // Only the first value is read; collectStatsFacet stores exactly one per stats facet.
        GqlSearchFacetValue.StatsValue stats = (GqlSearchFacetValue.StatsValue) searchFacet.getData().get(0);
        // Both infinite means the stats aggregation saw no values, so 0 and 0 are reported instead
        // of infinities.
        if (Double.isInfinite(stats.getMin()) && Double.isInfinite(stats.getMax())) {
            return new GqlMetricsFacetResult(searchFacet.getField(), 0D, 0D);
        }
        return new GqlMetricsFacetResult(searchFacet.getField(), stats.getMin(), stats.getMax());
    }

    /**
     * Method to transform a GqlSearchFacet to a Map<String, GqlTreeFacetData> to hold his data.
     *
     * @param searchFacet GqlSearchFacet
     * @return Map<String, GqlTreeFacetData>
     * The map is used to be able to check if a child is already in the list.
     * This can occur if a category has a sub-category, for example excursions > en montagne and the category exercises is
     * under the parent directory /contents7/exercises/excursions/en montagne
     * So here we check happenings of this scenario to change the hasChildren flag to true.
     */
    public static Map<String, GqlTreeFacetData> transformSearchFacetToTreeFacetData(GqlSearchFacet searchFacet, String rootValue) {
        final List<GqlSearchFacetValue> data = searchFacet.getData();
        // LinkedHashMap keeps the order of the aggregation buckets in the returned map. Empty or
        // null data instead returns an immutable empty map.
        final Map<String, GqlTreeFacetData> treeDataMap = new LinkedHashMap<>();
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyMap();
        }
        for (GqlSearchFacetValue facetValue : data) {
            processCategoryPath(rootValue, treeDataMap, (GqlSearchFacetValue.TermValue) facetValue);
        }
        return treeDataMap;
    }

    private static void processCategoryPath(String rootValue, Map<String, GqlTreeFacetData> treeDataMap, GqlSearchFacetValue.TermValue facetValue) {
        final List<String> categoriesList;

        // Strips the segments covered by the root. Example: root "/contents/news" splits into
        // three parts, so two leading segments are skipped. Value "contents/news/sport" becomes
        // ["sport"], and "contents/news/sport/football" becomes ["sport", "football"]. With an
        // empty root no segments are skipped.
        if (StringUtils.isEmpty(rootValue)) {
            categoriesList = Arrays.stream(facetValue.getValue().split("/")).collect(Collectors.toList());
        } else {
            categoriesList = Arrays.stream(facetValue.getValue().split("/"))
                    .skip(rootValue.split("/").length - 1)
                    .collect(Collectors.toList());
        }

        processChildCategory(treeDataMap, facetValue, categoriesList);
    }

    private static void processChildCategory(Map<String, GqlTreeFacetData> treeDataMap, GqlSearchFacetValue.TermValue facetValue, List<String> categoriesList) {
        // A deeper value marks its first segment as having children only if that segment was
        // already added. A child met before its parent does not set the flag.
        if (treeDataMap.containsKey(categoriesList.get(0)) && categoriesList.size() > 1) {
            changeHasChildrenFlag(treeDataMap, categoriesList.get(0));
        }
        // Only direct children of the root become entries; deeper values add nothing. A repeated
        // key replaces the earlier entry.
        if (categoriesList.size() == 1) {
            addCategoryToMap(treeDataMap, facetValue, categoriesList.get(0));
        }
    }

    private static void addCategoryToMap(Map<String, GqlTreeFacetData> treeDataMap, GqlSearchFacetValue.TermValue facetValue, String childCategory) {
        // The path is the full value with a leading slash, e.g. "/contents/news/sport".
        // hasChildren starts false and is set later by changeHasChildrenFlag.
        GqlTreeFacetData result = new GqlTreeFacetData(childCategory, String.format("/%s", facetValue.getValue()), facetValue.getCount(), false);
        treeDataMap.put(childCategory, result);
    }

    private static void changeHasChildrenFlag(Map<String, GqlTreeFacetData> treeDataMap, String childCategory) {
        GqlTreeFacetData childInformation = treeDataMap.get(childCategory);
        // The flag only ever goes from false to true. The entry is looked up in the map, so
        // callers must have checked that the key is present.
        if (!childInformation.hasChildren()) {
            childInformation.setHasChildren(true);
        }
    }

    /**
     * This method returns a list of aggregations based on the facets it receives.
     * It is executed in parallel fashion with a pool of threads.
     *
     * @param facets -             The GqlFacets that contains al the information about the facets and aggregations needed
     * @param aggregationsRetriever the ES search function that retrieves the aggregations needed
     * @return List<List<Aggregation>>
     * @throws InterruptedException thrown if the Thread is interrupted while executing the calls
     */
    private static List<List<Aggregation>> runFacetAggregationFilterRequestsInternal(GqlFacets facets,
                                                                                     Function<GqlFacet, Callable<Aggregations>> aggregationsRetriever, boolean ignoreSelections) throws InterruptedException {
        List<Callable<Aggregations>> callables = new ArrayList<>();
        // With ignoreSelections, a single callable comes from the retriever with a null facet.
        // Otherwise there is one callable per disjunctive facet with selections, possibly none, in
        // which case the returned list is empty.
        if (ignoreSelections) {
            callables.add(aggregationsRetriever.apply(null));
        } else {
            addFacetCallable(facets, aggregationsRetriever, callables);
        }

        List<List<Aggregation>> aggregationLists = new ArrayList<>();

        // invokeAll blocks until every callable has completed or failed, and returns the futures
        // in callable order.
        List<Future<Aggregations>> futures = executor.invokeAll(callables);
        for (Future<Aggregations> future : futures) {
            try {
                // A failed call is logged and skipped, so the returned list can be shorter than
                // the callable list. The caller matches results by name, not by position.
                aggregationLists.add(future.get().asList());
            } catch (ExecutionException e) {
                logger.error("Failed to add aggregation list: {}", e.getMessage(), e);
            }
        }

        return aggregationLists;

    }

    /**
     * Only term, date-range and number-range facets are considered; tree and metrics facets never
     * get a call of their own. The retriever is applied to every facet, but only the callables
     * that pass addDisjunctiveFacetCallable are kept.
     */
    private static void addFacetCallable(GqlFacets facets, Function<GqlFacet, Callable<Aggregations>> aggregationsRetriever, List<Callable<Aggregations>> callables) {
        if (facets.getTermFacets() != null) {
            for (GqlTermFacet facet : facets.getTermFacets()) {
                addDisjunctiveFacetCallable(callables, facet.isDisjunctive(), CollectionUtils.isNotEmpty(facet.getSelections()), aggregationsRetriever.apply(facet));
            }
        }
        if (facets.getDateRange() != null) {
            for (GqlRangeFacet facet : facets.getDateRange()) {
                addDisjunctiveFacetCallable(callables, facet.isDisjunctive(), CollectionUtils.isNotEmpty(facet.getSelections()), aggregationsRetriever.apply(facet));
            }
        }
        if (facets.getNumberRange() != null) {
            for (GqlNumberRangeFacet facet : facets.getNumberRange()) {
                addDisjunctiveFacetCallable(callables, facet.isDisjunctive(), CollectionUtils.isNotEmpty(facet.getSelections()), aggregationsRetriever.apply(facet));
            }
        }
    }

    private static void addDisjunctiveFacetCallable(List<Callable<Aggregations>> callables, boolean disjunctive, boolean notEmpty, Callable<Aggregations> apply) {
        // Example: a disjunctive facet with selection ["red"] is kept. A disjunctive facet without
        // selections, or any non-disjunctive facet, is dropped.
        if (disjunctive && notEmpty) {
            callables.add(apply);
        }
    }



}
