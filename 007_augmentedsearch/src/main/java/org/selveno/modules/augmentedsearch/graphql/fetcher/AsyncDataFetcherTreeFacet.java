/*
 * Resolves a tree facet, a term facet on one field bounded by a root path, over the parent
 * augmented search. get checks for the GQLSearch service and a searchable workspace, then wraps a
 * GqlTermFacet built from this field's arguments in a GqlTreeFacet. For a disjunctive facet it
 * relaxes the source's custom term filters before running GQLSearch.searchFacet with the parent's
 * query settings. The first response facet becomes a map of GqlTreeFacetData, and the map's values
 * form the returned GqlTreeFacetResult. A refused search, no facets or an EmptySearchException
 * give null; other failures are wrapped in DataFetchingException.
 */
package org.selveno.modules.augmentedsearch.graphql.fetcher;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.GQLSearchFacetHelper;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTreeFacetData;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.facetresults.GqlTreeFacetResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlTermFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlTreeFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncDataFetcherTreeFacet implements DataFetcher<GqlTreeFacetResult> {

    private static Logger logger = LoggerFactory.getLogger(AsyncDataFetcherTreeFacet.class);

    @Override
    public GqlTreeFacetResult get(DataFetchingEnvironment environment) throws Exception {

        logger.info("Running tree facet");
        final GqlAugmentedSearchResult source = environment.getSource();
        GQLSearch gqlSearch = BundleUtils.getOsgiService(GQLSearch.class, null);
        // Returns null when no GQLSearch service exists, or when not ALL workspaces are indexed
        // and the workspace is not LIVE.
        if (gqlSearch == null || (BundleUtils.getOsgiService(ESConfig.class, null).getWorkspacesToIndex() != ESConfig.WorkspacesToIndex.ALL
                && source.getWorkspace() != NodeQueryExtensions.Workspace.LIVE)) {
            return null;
        }

        try {

            String rootPath = environment.getArgument("rootPath");
            String field = environment.getArgument("field");
            // minDocCount is passed exactly as received; no default is substituted when it is
            // omitted.
            GqlTermFacet termFacet =
                    new GqlTermFacet(field,
                                    environment.getArgument("disjunctive"),
                                    environment.getArgument("max"),
                                    environment.getArgument("minDocCount"),
                                    environment.getArgument("missingValue"),
                                    Collections.emptyList());
            // The tree facet takes the fifth slot of GqlFacets and the other slots are null.
            GqlFacets facets =
                    new GqlFacets(null, null, null, null,
                                    Collections.singletonList(new GqlTreeFacet(termFacet, rootPath)));
            List<String> siteKeys = source.getSiteKeys();
            GqlFilter filters = source.getFilters();
            // For a disjunctive facet, a copy of the source's filters has every filter on the
            // facet's field removed from each custom term group, so selections on that field do
            // not narrow its own counts.
            if (termFacet.isDisjunctive() && filters != null && filters.getCustom() != null && filters.getCustom().getTerm() != null) {
                filters = filters.getCopy();
                filters.getCustom().getTerm().forEach(gqlFilterTermGroup -> gqlFilterTermGroup.removeFilterOnField(termFacet.getField()));
                if (logger.isDebugEnabled()) {
                    filters.getCustom().getTerm().forEach(gqlFilterTermGroup -> logger.debug("{}", gqlFilterTermGroup));
                }
            }

            // Default result count and offset are used because only the facet of the response is
            // read.
            final GqlSearchResponse response = gqlSearch.searchFacet(
                    new GqlSearchInput(source.getQuery(), source.getSearchIn(),ESConstants.DEFAULT_RESULTS_COUNT,ESConstants.DEFAULT_OFFSET),
                    filters,
                    source.getBoosts(), siteKeys, source.getLanguage(),
                    source.getWorkspace(), facets, source.getSelvenoUser(),
                    source.getFunctionScoreId());

            if (response.getFacets().isEmpty()) {
                return null;
            }

            GqlSearchFacet resultingFacet = response.getFacets().get(0);
            // A rootPath of "/" is handed to the helper as an empty string; any other path, e.g.
            // "/sites/a", is passed unchanged.
            Map<String, GqlTreeFacetData> resultMap = GQLSearchFacetHelper.transformSearchFacetToTreeFacetData(resultingFacet, rootPath.equals("/") ? "" : rootPath);
            // The result echoes field and rootPath and lists the map's values in the map's
            // iteration order.
            return new GqlTreeFacetResult(field, rootPath, new ArrayList<>(resultMap.values()));

        } catch (EmptySearchException e) {
            // An EmptySearchException is logged and reported as a null facet instead of an error.
            logger.error("Search didn't get any results", e);
            return null;
        } catch (Exception e) {
            throw new DataFetchingException(e);
        }
    }


}
