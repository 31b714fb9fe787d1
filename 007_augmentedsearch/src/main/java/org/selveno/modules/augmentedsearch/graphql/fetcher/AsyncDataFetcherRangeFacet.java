/*
 * Resolves a range facet for one field of a parent search result. It decides between date ranges
 * and numeric ranges by inspecting only the first supplied range. The "ranges" argument maps are
 * turned into GqlRange objects, and every range is validated for the chosen kind. It then builds
 * either a date-range or a number-range facet and runs a facet search with the parent's query
 * context. When a disjunctive facet is searched, custom filters on its own field are dropped
 * first. It returns null when the service or workspace is unavailable, when no facet is returned,
 * or when the search raises EmptySearchException.
 */
package org.selveno.modules.augmentedsearch.graphql.fetcher;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.MultilineRecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.GQLSearchFacetHelper;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlNumberRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlRangeFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlNumberRangeFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlRangeFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.DateValidator;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the rangeFacet or dateRange or numberRange motivated by the supplied parameters of the GraphQL query
 */
public class AsyncDataFetcherRangeFacet implements DataFetcher<GqlRangeFacetResult> {

    private static Logger logger = LoggerFactory.getLogger(AsyncDataFetcherRangeFacet.class);

    @Override
    public GqlRangeFacetResult get(DataFetchingEnvironment environment) throws Exception {
        GqlAugmentedSearchResult source = environment.getSource();
        GQLSearch gqlSearch = BundleUtils.getOsgiService(GQLSearch.class,null);
        // Same gate as the metrics fetcher: with indexing other than ALL, only a LIVE parent
        // workspace is served.
        if(gqlSearch == null ||
                (BundleUtils.getOsgiService(ESConfig.class,null)
                        .getWorkspacesToIndex() != ESConfig.WorkspacesToIndex.ALL &&
                source.getWorkspace() != NodeQueryExtensions.Workspace.LIVE)) {
            return null;
        }
        try {
            List<GqlRange> resultRanges = new ArrayList<>();
            // Each argument entry is a map with optional "from", "to" and "name" keys.
            transformRangeArgumentToGqlRange(environment.getArgument("ranges"), resultRanges);

            // The first range decides the kind for the whole list. An empty list throws here, and
            // the catch below turns that into a DataFetchingException.
            GqlRange gqlRange = resultRanges.get(0);
            boolean isDateRange = isDateRange(gqlRange);

            logger.info("is range '{}' from:{} to:{} a date? {}", gqlRange.getName(), gqlRange.getFrom(), gqlRange.getTo(), isDateRange);

            // Must run before getGqlFacets, because the number path converts bounds with
            // Double.valueOf and relies on them being checked already.
            validateRanges(resultRanges, isDateRange);

            GqlFacets facets = getGqlFacets(environment, resultRanges, isDateRange);
            GqlSearchFacet resultingFacet = executeFacet(source, gqlSearch, facets);
            if(resultingFacet == null) {
                return null;
            }
            return GQLSearchFacetHelper.transformSearchFacetToRangeFacetResult(resultingFacet, isDateRange);
        } catch (EmptySearchException e) {
            logger.error("Search didn't get any results", e);
            return null;
        } catch (Exception e) {
            throw new DataFetchingException(e);
        }
    }

    /**
     * Date ranges keep their raw strings; numeric ranges are converted to doubles.
     */
    private GqlFacets getGqlFacets(DataFetchingEnvironment environment, List<GqlRange> resultRanges, boolean isDateRange) {
        GqlFacets facets;
        if(isDateRange){
            facets = getDateFacets(environment, resultRanges);
        } else {
            facets = getNumberFacets(environment, resultRanges);
        }
        return facets;
    }

    /**
     * Builds one number-range facet from all ranges, requesting up to Integer.MAX_VALUE entries.
     */
    private GqlFacets getNumberFacets(DataFetchingEnvironment environment, List<GqlRange> resultRanges) {
        List<GqlNumberRange> numberRanges = new ArrayList<>();
        for (GqlRange resultRange : resultRanges) {
            // The constructor receives the upper bound before the lower bound. An unset bound
            // stays null, so open-ended ranges survive the conversion.
            GqlNumberRange gqlNumberRange = new GqlNumberRange(null, null, resultRange.getTo() != null ? Double.valueOf(resultRange.getTo()) : null, resultRange.getFrom() != null ? Double.valueOf(resultRange.getFrom()) : null, resultRange.getName());
            numberRanges.add(gqlNumberRange);
            // The guard avoids building the reflective, multiline dump unless debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug("Adding number range to facet {}", new ReflectionToStringBuilder(gqlNumberRange, new MultilineRecursiveToStringStyle()));
            }
        }
        // The number facet goes in the second slot of GqlFacets.
        List<GqlNumberRangeFacet> numberRangeFacets = Collections.singletonList(new GqlNumberRangeFacet(environment.getArgument("field"), numberRanges, false, Integer.MAX_VALUE, Collections.emptyList()));
        return new GqlFacets(null, numberRangeFacets, null, null, null);
    }

    /**
     * Date bounds are passed through unparsed, so date-math expressions like "now-1M" reach the
     * search as written. The facet goes in the third slot of GqlFacets.
     */
    private GqlFacets getDateFacets(DataFetchingEnvironment environment, List<GqlRange> resultRanges) {
        List<GqlRangeFacet> dateRangeFacets = Collections.singletonList(new GqlRangeFacet(environment.getArgument("field"), resultRanges, false, Integer.MAX_VALUE, Collections.emptyList()));
        return new GqlFacets(null, null, dateRangeFacets, null, null);
    }

    /**
     * Returns the first facet of a facet-only search, or null when the response holds none.
     */
    private GqlSearchFacet executeFacet(GqlAugmentedSearchResult source, GQLSearch gqlSearch, GqlFacets facets) throws EmptySearchException, InterruptedException {
        List<String> siteKeys = source.getSiteKeys();
        GqlFilter filters = source.getFilters();
        // Removals are applied to the object from getCopy(), not to the parent's filters.
        if(filters != null  && filters.getCustom() != null){
            // filters should not impact the disjunctive facet
            filters = source.getFilters().getCopy();
            // For a disjunctive facet, each custom filter group drops its filter on the faceted
            // field, so counts ignore the selection on that same field. Example: a disjunctive
            // date facet on "created" drops the "created" date filters but keeps those on other
            // fields. The date branch is checked first.
            if(!facets.getDateRange().isEmpty() && facets.getDateRange().get(0).isDisjunctive() && filters.getCustom().getDateRange() != null){
                filters.getCustom().getDateRange().forEach( gqlFilterDateRangeGroup -> gqlFilterDateRangeGroup.removeFilterOnField(facets.getDateRange().get(0).getField()));
            } else if (!facets.getNumberRange().isEmpty() && facets.getNumberRange().get(0).isDisjunctive() && filters.getCustom().getNumberRange() != null){
                filters.getCustom().getNumberRange().forEach( gqlFilterNumberRangeGroup -> gqlFilterNumberRangeGroup.removeFilterOnField(facets.getNumberRange().get(0).getField()));
            }
        }

        // Uses default paging; only the facets are read.
        GqlSearchResponse response = gqlSearch.searchFacet(new GqlSearchInput(source.getQuery(), source.getSearchIn(), ESConstants.DEFAULT_RESULTS_COUNT, ESConstants.DEFAULT_OFFSET),
                filters, source.getBoosts(), siteKeys, source.getLanguage(), source.getWorkspace(), facets, source.getSelvenoUser(),
                source.getFunctionScoreId());

        if(response.getFacets().isEmpty()) {
            return null;
        }

        return response.getFacets().get(0);
    }

    /**
     * Date mode checks both bounds of every range with the date parser. There, null or empty
     * bounds yield null and pass. Number mode only checks bounds that are set.
     */
    private void validateRanges(List<GqlRange> resultRanges, boolean isDateRange) {
        if(isDateRange) {
            for (GqlRange resultRange : resultRanges) {
                DateValidator.validateDateField(resultRange.getFrom(), resultRange.getName(), false);
                DateValidator.validateDateField(resultRange.getTo(), resultRange.getName(), false);
            }
        } else {
            for (GqlRange resultRange : resultRanges) {
                // open-ended ranges leave one bound unset
                if (resultRange.getFrom() != null) {
                    isDoubleField(resultRange.getFrom(), "From should either be a date, a mathematics date or a double");
                }
                if (resultRange.getTo() != null) {
                    isDoubleField(resultRange.getTo(), "To should either be a date, a mathematics date or a double");
                }
            }
        }
    }

    /**
     * Optional sign, optional digits and dot, then at least one digit. "12", "-3.5" and ".5"
     * match. "1e5", "5." and "1,000" do not match, so they are sent to the date parser.
     */
    Pattern DOUBLE = Pattern.compile("^[-+]?[0-9]*\\.?[0-9]+$");

    /**
     * Looks at "from" when non-empty, otherwise at "to"; both empty gives false, which means
     * numeric. Example: from "10" matches the pattern, parses as a double and gives false. From
     * "now-7d" does not match, parses as a date and gives true. From "abc" fails date parsing and
     * throws.
     */
    private boolean isDateRange(GqlRange gqlRange) {
        boolean isDateRange = false;
        if(StringUtils.isNotEmpty(gqlRange.getFrom())) {
            if (DOUBLE.matcher(gqlRange.getFrom()).matches()) {
                // A string matching the pattern always parses as a double, so this yields false
                // (numeric).
                isDateRange = !isDoubleField(gqlRange.getFrom(), "From should either be a date, a mathematics date or a double");
            } else {
                // Called for validation only; a non-date string throws here, and the returned
                // instant is just logged.
                Instant instant = DateValidator.validateDateField(gqlRange.getFrom(), gqlRange.getName(), false);
                logger.info("Validated that 'from' value {} of range {} is a date (value: {})", gqlRange.getFrom(), gqlRange.getName(), instant);
                isDateRange = true;
            }
        } else if (StringUtils.isNotEmpty(gqlRange.getTo())) {
            if (DOUBLE.matcher(gqlRange.getTo()).matches()) {
                isDateRange = !isDoubleField(gqlRange.getTo(), "To should either be a date, a mathematics date or a double" );
            } else {
                Instant instant = DateValidator.validateDateField(gqlRange.getTo(), gqlRange.getName(), false);
                logger.info("Validated that 'to' value {} of range {} is a date (value: {})", gqlRange.getTo(), gqlRange.getName(), instant);
                isDateRange = true;
            }
        }
        return isDateRange;
    }

    /**
     * Returns true or throws; it never returns false.
     */
    private boolean isDoubleField(String from, String errorMessage) {
        try{
            Double.valueOf(from);
            return true;
        } catch(NumberFormatException numberFormatException) {
            throw new DataFetchingException(errorMessage, numberFormatException);
        }
    }

    /**
     * A missing key leaves that bound or name null in the GqlRange.
     */
    private void transformRangeArgumentToGqlRange(List<LinkedHashMap<String, String>> argumentRanges, List<GqlRange> resultRanges) {
        for (LinkedHashMap<String, String> parameterMap : argumentRanges) {
            resultRanges.add(new GqlRange(parameterMap.get("from"), parameterMap.get("to"), parameterMap.get("name")));
        }
    }

}
