/*
 * Holds the parameters of one augmented search (site keys, language, workspace, query text,
 * searchIn targets, filters, boosts and a function score id) and exposes them as a GraphQL object
 * whose results, term, range, tree and number-range fields each name an async fetcher class in
 * @GraphQLDataFetcher. With graphql-java-annotations the named fetcher, not the method body,
 * supplies each field's value, so the method signatures mainly declare arguments, defaults and
 * return types. The getters expose the stored parameters, and the list fields are returned as
 * copies. The nested Supplier classes provide default argument values to @GraphQLDefaultValue. The
 * user is not part of construction and stays null until setSelvenoUser attaches it.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions.models;

import graphql.annotations.annotationTypes.GraphQLDataFetcher;
import graphql.annotations.annotationTypes.GraphQLDefaultValue;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlMetricsFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlRangeFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTermFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTreeFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoost;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSortV2;
import org.selveno.modules.augmentedsearch.graphql.fetcher.AsyncDataFetcherNumberRange;
import org.selveno.modules.augmentedsearch.graphql.fetcher.AsyncDataFetcherRangeFacet;
import org.selveno.modules.augmentedsearch.graphql.fetcher.AsyncDataFetcherSearchResults;
import org.selveno.modules.augmentedsearch.graphql.fetcher.AsyncDataFetcherTermFacet;
import org.selveno.modules.augmentedsearch.graphql.fetcher.AsyncDataFetcherTreeFacet;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.modules.graphql.provider.dxm.security.GraphQLAsync;
import org.selveno.services.usermanager.SelvenoUser;

@GraphQLName("augmentedSearchResult")
@GraphQLDescription("Generic object with search results which contains facets and results")
public class GqlAugmentedSearchResult {
    /**
     * Null when the constructor receives null; otherwise an unmodifiable view of the caller's
     * list, so later changes the caller makes to that list still show through here.
     */
    private List<String> siteKeys;
    private String language;
    private NodeQueryExtensions.Workspace workspace;
    private String query;
    /**
     * Follows the same null and read-only view rules as siteKeys.
     */
    private List<GqlSearchInput.SearchIn> searchIn;
    private GqlFilter filters;
    private GqlBoost boosts;
    private String functionScoreId;

    private SelvenoUser selvenoUser;

    /**
     * Stores every argument as given except the two lists, which are wrapped read-only; nothing is
     * validated, so a null language, workspace, query, filters or boosts is kept as null.
     */
    public GqlAugmentedSearchResult(List<String> siteKeys, String language, NodeQueryExtensions.Workspace workspace, String query,
            List<GqlSearchInput.SearchIn> searchIn, GqlFilter filters, GqlBoost boosts, String functionScoreId) throws RepositoryException {
        if (siteKeys != null) {
            this.siteKeys = Collections.unmodifiableList(siteKeys);
        }
        this.language = language;
        this.workspace = workspace;
        this.query = query;
        if (searchIn != null){
            this.searchIn = Collections.unmodifiableList(searchIn);
        }
        this.filters = filters;
        this.boosts = boosts;
        this.functionScoreId = functionScoreId;
    }


    /**
     * Retrieves nodes matching a search
     */
    @GraphQLField
    @GraphQLName("results")
    @GraphQLDescription("Retrieves nodes matching a search")
    @GraphQLDataFetcher(AsyncDataFetcherSearchResults.class)
    @GraphQLAsync
    public GqlSearchResultsV2 results(
            @GraphQLName("page") @GraphQLDescription("Page count to offset the results window") Integer page,
            @GraphQLName("size") @GraphQLDefaultValue(DefaultSize.class) @GraphQLDescription("Number of documents in the results window") Integer size,
            @GraphQLName("sortBy") @GraphQLDescription("Sort object, by default, doesn’t do any sorting and return the results by weight.") List<GqlSortV2> sort,
            DataFetchingEnvironment environment
    ) {
        // The value of results is produced by AsyncDataFetcherSearchResults; page and size
        // describe the results window, and size falls back to DefaultSize when the query omits it.
        return null;
    }

    /**
     * termFacet defaults to at most 10 groups, minDocCount 1 and disjunctive false, taken from the
     * suppliers below; field is marked non-null, so the schema rejects a query that leaves it out.
     */
    @GraphQLField
    @GraphQLName("termFacet")
    @GraphQLDescription("Retrieves aggregations for term facet")
    @GraphQLDataFetcher(AsyncDataFetcherTermFacet.class)
    @GraphQLAsync
    public GqlTermFacetResult termFacet(
            @GraphQLName("field") @GraphQLNonNull @GraphQLDescription("Defines the field to aggregate on, this field is required.") String field,
            @GraphQLName("max") @GraphQLDefaultValue(DefaultMax.class) @GraphQLDescription("Maximum number of facet groups returned.") Integer max,
            @GraphQLName("minDocCount") @GraphQLDefaultValue(DefaultMinDocCount.class) @GraphQLDescription("Minimum number of documents for a value to return as a facet.") Integer minDocCount,
            @GraphQLName("missingValue") @GraphQLDescription("Label to be used for missing values on this field. If not specified, missing fields will not be counted") String missingValue,
            @GraphQLName("disjunctive") @GraphQLDefaultValue(DefaultDisjunctive.class) @GraphQLDescription("Defines whether the facet aggregation should be executed on the exact search filter (disjunctive: false) or on a modified version of the filter without the current facet field.") Boolean disjunctive,
            DataFetchingEnvironment environment) {
        return null;
    }

    /**
     * Unlike termFacet, rangeFacet takes no DataFetchingEnvironment and declares no default
     * values; ranges may be omitted.
     */
    @GraphQLField
    @GraphQLName("rangeFacet")
    @GraphQLDescription("Retrieves aggregations for range facet")
    @GraphQLDataFetcher(AsyncDataFetcherRangeFacet.class)
    @GraphQLAsync
    public GqlRangeFacetResult rangeFacet(
            @GraphQLName("field") @GraphQLNonNull @GraphQLDescription("Defines the field to aggregate on, this field is required.") String field,
            @GraphQLName("ranges") @GraphQLDescription("List of available ranges to be used") List<GqlRange> ranges) {
        return null;
    }

    /**
     * numberRange takes only the field name, and its min and max values come from
     * AsyncDataFetcherNumberRange.
     */
    @GraphQLField
    @GraphQLName("numberRange")
    @GraphQLDescription("Provides access to min and max values for a specific field across the selected dataset")
    @GraphQLDataFetcher(AsyncDataFetcherNumberRange.class)
    @GraphQLAsync
    public GqlMetricsFacetResult numberRange(
            @GraphQLName("field") @GraphQLNonNull @GraphQLDescription("Defines the field to operate on, this field is required.") String field
    ) {
        return null;
    }

    /**
     * treeFacet shares max, minDocCount, missingValue and disjunctive with termFacet, with the
     * same defaults, and adds a required rootPath.
     */
    @GraphQLField
    @GraphQLName("treeFacet")
    @GraphQLDescription("Retrieves aggregations for tree facet")
    @GraphQLDataFetcher(AsyncDataFetcherTreeFacet.class)
    @GraphQLAsync
    public GqlTreeFacetResult treeFacet(
            @GraphQLName("field") @GraphQLNonNull @GraphQLDescription("Defines the field to aggregate on, this field is required.") String field,
            @GraphQLName("rootPath") @GraphQLNonNull @GraphQLDescription("The root path to fetch children from") String rootPath,
            @GraphQLName("max") @GraphQLDefaultValue(DefaultMax.class) @GraphQLDescription("Maximum number of facet groups returned.") Integer max,
            @GraphQLName("minDocCount") @GraphQLDefaultValue(DefaultMinDocCount.class) @GraphQLDescription("Minimum number of documents for a value to return as a facet.") Integer minDocCount,
            @GraphQLName("missingValue") @GraphQLDescription("Label to be used for missing values on this field. If not specified, missing fields will not be counted") String missingValue,
            @GraphQLName("disjunctive") @GraphQLDefaultValue(DefaultDisjunctive.class) @GraphQLDescription("Defines whether the facet aggregation should be executed on the exact search filter (disjunctive: false) or on a modified version of the filter without the current facet field.") Boolean disjunctive,
            DataFetchingEnvironment environment) {
        return null;
    }

    /**
     * The annotations library calls each supplier's get() to obtain a default argument value;
     * returning Object lets one interface serve both Integer and Boolean defaults. DefaultSize
     * defers to ESConstants.DEFAULT_RESULTS_COUNT, so the default window size is set in one place.
     */
    public static class DefaultSize implements Supplier<Object>{
        @Override
        public Object get() {
            return ESConstants.DEFAULT_RESULTS_COUNT;
        }
    }

    /**
     * Both termFacet and treeFacet use this supplier, so changing it changes the group limit of
     * both facets.
     */
    public static class DefaultMax implements Supplier<Object>{
        @Override
        public Object get() {
            return 10;
        }
    }

    /**
     * A value of 1 means a term must occur in at least one document to be returned as a facet
     * group.
     */
    public static class DefaultMinDocCount implements Supplier<Object>{
        @Override
        public Object get() {
            return 1;
        }
    }

    /**
     * false selects aggregation on the exact search filter for both termFacet and treeFacet.
     */
    public static class DefaultDisjunctive implements Supplier<Object>{
        @Override
        public Object get() {
            return false;
        }
    }

    /**
     * Returns a fresh mutable copy, so callers can modify the result without touching the stored
     * list; null stays null rather than becoming an empty list.
     */
    public List<String> getSiteKeys() {
        return siteKeys == null ? null : new ArrayList<>(siteKeys);
    }

    public String getLanguage() {
        return language;
    }

    public NodeQueryExtensions.Workspace getWorkspace() {
        return workspace;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Follows the same copy and null rules as getSiteKeys.
     */
    public List<GqlSearchInput.SearchIn> getSearchIn() {
        return searchIn == null ? null : new ArrayList<>(searchIn);
    }

    public GqlFilter getFilters() {
        return filters;
    }

    /**
     * The constructor never sets this. It stays null until setSelvenoUser is called.
     */
    public SelvenoUser getSelvenoUser() {
        return selvenoUser;
    }

    /**
     * This is the only place selvenoUser is assigned, and because the field is not final it can be
     * replaced later.
     */
    public void setSelvenoUser(SelvenoUser selvenoUser) {
        this.selvenoUser = selvenoUser;
    }

    public GqlBoost getBoosts() {
        return boosts;
    }

    public String getFunctionScoreId() {
        return functionScoreId;
    }

    /**
     * Generate a <code>String</code> representation of this object.
     */
    @Override
    public String toString() {
        // selvenoUser is left out of the output; siteKeys is printed with List.toString inside
        // quotes, e.g. siteKeys='[a, b]', and a null list prints as 'null'.
        return "GqlAugmentedSearchResult{" +
                "siteKeys='" + siteKeys + '\'' +
                ", language='" + language + '\'' +
                ", workspace=" + workspace +
                ", query='" + query + '\'' +
                ", searchIn=" + searchIn +
                ", filters=" + filters +
                ", boosts=" + boosts +
                ", functionScoreId=" + functionScoreId +
                '}';
    }
}
