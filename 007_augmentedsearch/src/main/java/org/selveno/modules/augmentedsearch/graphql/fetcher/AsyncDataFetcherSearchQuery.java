/*
 * Builds the parent search result from the query's GraphQL arguments without running a search.
 * Language and workspace fall back to defaults when absent, and the filter and boost maps are
 * wrapped into GqlFilter and GqlBoost. The current JCR user is attached as well. The range and
 * metrics facet fetchers read this object as their source and reuse its fields for their own
 * searches.
 */
package org.selveno.modules.augmentedsearch.graphql.fetcher;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.Map;

import org.selveno.modules.augmentedsearch.graphql.extensions.GqlSearchQueryExtensionV2;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoost;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.services.content.JCRSessionFactory;

/**
 * Retrieve the search query based on the given arguments in Graphql
 */
public class AsyncDataFetcherSearchQuery implements DataFetcher<GqlAugmentedSearchResult> {

    @Override
    public GqlAugmentedSearchResult get(DataFetchingEnvironment environment) throws Exception {
        try {
            Map<String, ?> filters = environment.getArgument("filters");
            String language = environment.getArgument("language");
            // The default provider returns Object, hence the cast.
            if (language == null) {
               language = (String) new GqlSearchQueryExtensionV2.DefaultLanguage().get();
            }
            NodeQueryExtensions.Workspace workspace = environment.getArgument("workspace");
            if (workspace == null) {
                workspace = (NodeQueryExtensions.Workspace) new GqlSearchQueryExtensionV2.DefaultWorkspace().get();
            }
            Map<String, ?> boosts = environment.getArgument("boosts");
            // An absent filters or boosts argument stays null; the facet fetchers null-check
            // filters before editing them.
            GqlAugmentedSearchResult result = new GqlAugmentedSearchResult(
                    environment.getArgument("siteKeys"),
                    language,
                    workspace,
                    environment.getArgument("q"),
                    environment.getArgument("searchIn"),
                    filters != null ? new GqlFilter(filters) : null,
                    boosts != null ? new GqlBoost(boosts) : null,
                    environment.getArgument("functionScoreId")
                    );
            // Captures the user at fetch time; the facet searches later pass this same user to
            // GQLSearch.
            result.setSelvenoUser(JCRSessionFactory.getInstance().getCurrentUser());
            return result;
        } catch (Exception e) {
            // Any failure, including a bad cast of a default, surfaces as a DataFetchingException.
            throw new DataFetchingException(e);
        }
    }

}
