/*
 * Resolves a single term facet over the parent augmented search. get checks for the GQLSearch
 * service and a searchable workspace, then builds one GqlTermFacet from this field's arguments.
 * For a disjunctive facet it relaxes the source's term filters before running
 * GQLSearch.searchFacet with the parent's query settings. GQLSearchFacetHelper converts the first
 * facet of the response into a GqlTermFacetResult. A refused search, a response with no facets or
 * an EmptySearchException yield null, while other failures are wrapped in DataFetchingException.
 */
package org.selveno.modules.augmentedsearch.graphql.fetcher;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collections;
import java.util.List;

import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.GQLSearchFacetHelper;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTermFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlTermFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncDataFetcherTermFacet implements DataFetcher<GqlTermFacetResult> {

    private static Logger logger = LoggerFactory.getLogger(AsyncDataFetcherTermFacet.class);

    @Override
    public GqlTermFacetResult get(DataFetchingEnvironment environment) throws Exception {

        final GqlAugmentedSearchResult source = environment.getSource();
        GQLSearch gqlSearch = BundleUtils.getOsgiService(GQLSearch.class, null);
        // Returns null rather than an empty result when no GQLSearch service exists, or when the
        // configuration does not index ALL workspaces and the workspace is not LIVE.
        if (gqlSearch == null || (BundleUtils.getOsgiService(ESConfig.class, null).getWorkspacesToIndex() != ESConfig.WorkspacesToIndex.ALL
                && source.getWorkspace() != NodeQueryExtensions.Workspace.LIVE)) {
            return null;
        }

        try {

            Integer minDocCount = environment.getArgument("minDocCount");
            // An omitted minDocCount falls back to the value supplied by
            // GqlAugmentedSearchResult.DefaultMinDocCount.
            if (minDocCount == null) {
                minDocCount = (Integer) new GqlAugmentedSearchResult.DefaultMinDocCount().get();
            }

            GqlTermFacet termFacet = new GqlTermFacet(
                    environment.getArgument("field"),
                    environment.getArgument("disjunctive"),
                    environment.getArgument("max"),
                    minDocCount,
                    environment.getArgument("missingValue"),
                    Collections.emptyList()
            );

            logger.debug("Running term facet {}", termFacet);

            // The term facet occupies the first slot of GqlFacets; the other four slots are left
            // null.
            GqlFacets facets = new GqlFacets(Collections.singletonList(termFacet), null, null, null, null);
            List<String> siteKeys = source.getSiteKeys();
            GqlFilter filters = source.getFilters();
            // For a disjunctive facet, filters on the facet's own field are removed from each
            // custom term group, so values already selected on that field do not narrow its own
            // counts.
            if (termFacet.isDisjunctive() &&
                    filters != null && filters.getCustom() != null && filters.getCustom().getTerm() != null) {

                // The source's filters are copied before removal, so the change only applies to
                // this request.
                filters = filters.getCopy();
                filters.getCustom().getTerm().forEach(gqlFilterTermGroup -> gqlFilterTermGroup.removeFilterOnField(termFacet.getField()));

                if (logger.isDebugEnabled()) {
                    filters.getCustom().getTerm().forEach(gqlFilterTermGroup -> logger.debug("{}", gqlFilterTermGroup));
                }
            }

            // The search input uses the default result count and offset, and only the facets of
            // the response are used here.
            final GqlSearchResponse response = gqlSearch.searchFacet(
                    new GqlSearchInput(source.getQuery(), source.getSearchIn(),ESConstants.DEFAULT_RESULTS_COUNT,ESConstants.DEFAULT_OFFSET),
                    filters,
                    source.getBoosts(), siteKeys, source.getLanguage(),
                    source.getWorkspace(), facets, source.getSelvenoUser(),
                    source.getFunctionScoreId());

            if (response.getFacets().isEmpty()) {
                return null;
            }

            // Only one facet was requested, so the first facet of the response is the one
            // converted.
            GqlSearchFacet resultingFacet = response.getFacets().get(0);
            return GQLSearchFacetHelper.transformSearchFacetToTermFacetResult(resultingFacet);

        } catch (EmptySearchException e) {
            // An EmptySearchException is logged and reported as a null facet instead of an error.
            logger.error("Search didn't get any results", e);
            return null;
        } catch (Exception e) {
            throw new DataFetchingException(e);
        }
    }

}
