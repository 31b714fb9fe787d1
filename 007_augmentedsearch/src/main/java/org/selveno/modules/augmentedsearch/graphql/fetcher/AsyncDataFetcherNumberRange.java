/*
 * Resolves a metrics facet for one field of a parent search result. It reuses the parent's query,
 * filters, boosts, sites, language, workspace, user and function score to run a facet-only search
 * through the GQLSearch OSGi service. The first facet returned is converted into a metrics result.
 * It returns null when the service is absent, when the workspace is not indexed, or when no facet
 * comes back. Any other failure is wrapped in a DataFetchingException.
 */
package org.selveno.modules.augmentedsearch.graphql.fetcher;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collections;
import java.util.List;

import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.GQLSearchFacetHelper;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlMetricsFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlMetricsFacet;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves the numberRange facet based on the given arguments in Graphql
 */
public class AsyncDataFetcherNumberRange implements DataFetcher<GqlMetricsFacetResult> {

    private static Logger logger = LoggerFactory.getLogger(AsyncDataFetcherNumberRange.class);

    @Override
    public GqlMetricsFacetResult get(DataFetchingEnvironment environment) throws Exception {
        logger.info("Running numberRange facet");
        GqlAugmentedSearchResult source = environment.getSource();
        GQLSearch gqlSearch = BundleUtils.getOsgiService(GQLSearch.class,null);
        // Indexing a setting other than ALL means only LIVE is searchable. Example: such a setting
        // combined with a non-LIVE parent workspace returns null instead of querying.
        if(gqlSearch == null ||
                (BundleUtils.getOsgiService(ESConfig.class,null)
                        .getWorkspacesToIndex() != ESConfig.WorkspacesToIndex.ALL &&
                source.getWorkspace() != NodeQueryExtensions.Workspace.LIVE)) {
            return null;
        }
        try {
            // Only the field argument is set; the other two facet inputs stay null.
            GqlMetricsFacet metricsFacet = new GqlMetricsFacet(environment.getArgument("field"), null,null);

            // The metrics facet goes in the fourth slot of GqlFacets and is the only facet
            // requested. That is why the first facet in the response is taken as its result.
            GqlFacets facets = new GqlFacets(null,null,null,
                    Collections.singletonList(metricsFacet), null);
            List<String> siteKeys = source.getSiteKeys();

            // Runs with the default result count and offset; only the facet part of the response
            // is read.
            GqlSearchResponse response = gqlSearch.searchFacet(new GqlSearchInput(source.getQuery(), source.getSearchIn(), ESConstants.DEFAULT_RESULTS_COUNT, ESConstants.DEFAULT_OFFSET),
                    source.getFilters(), source.getBoosts(), siteKeys, source.getLanguage(), source.getWorkspace(), facets, source.getSelvenoUser(),
                    source.getFunctionScoreId());

            // No facet in the response yields null rather than an error.
            if(response.getFacets().isEmpty()) {
                return null;
            }

            GqlSearchFacet resultingFacet = response.getFacets().get(0);
            return GQLSearchFacetHelper.transformSearchFacetToMetricsFacetResult(resultingFacet);
        } catch (Exception e) {
            // Every exception, including a DataFetchingException from inside, is wrapped once more
            // here.
            throw new DataFetchingException(e);
        }
    }

}
