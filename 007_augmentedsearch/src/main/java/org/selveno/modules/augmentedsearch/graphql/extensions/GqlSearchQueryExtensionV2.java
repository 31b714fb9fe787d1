/*
 * Adds a search field to the root GraphQL Query type, with its arguments, their descriptions and
 * their defaults. The method body only defines the schema; AsyncDataFetcherSearchQuery produces
 * the result when a query runs. When a caller leaves out workspace or language, the two nested
 * Supplier classes provide the values. These are LIVE and the default language code held by
 * SettingsBean.
 */
package org.selveno.modules.augmentedsearch.graphql.extensions;

import graphql.annotations.annotationTypes.GraphQLDataFetcher;
import graphql.annotations.annotationTypes.GraphQLDefaultValue;
import graphql.annotations.annotationTypes.GraphQLDescription;
import graphql.annotations.annotationTypes.GraphQLField;
import graphql.annotations.annotationTypes.GraphQLName;
import graphql.annotations.annotationTypes.GraphQLNonNull;
import graphql.annotations.annotationTypes.GraphQLTypeExtension;

import java.util.List;
import java.util.function.Supplier;

import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoost;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.fetcher.AsyncDataFetcherSearchQuery;
import org.selveno.modules.graphql.provider.dxm.DXGraphQLProvider;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.settings.SettingsBean;

@GraphQLTypeExtension(DXGraphQLProvider.Query.class)
public final class GqlSearchQueryExtensionV2 {

    /**
     * Only q is declared non-null, so siteKeys, searchIn, filters, boosts and functionScoreId may
     * arrive as null. The schema describes a missing siteKeys as a search across all sites.
     */
    @GraphQLField
    @GraphQLName("search")
    @GraphQLDescription("Search in Selveno using Augmented Search")
    @GraphQLDataFetcher(AsyncDataFetcherSearchQuery.class)
    public GqlAugmentedSearchResult search(@GraphQLName("q") @GraphQLDescription("Search query")
                                           @GraphQLNonNull String q,
                                           @GraphQLName("siteKeys") @GraphQLDescription("List of unique site identifiers. Search across all sites if not provided")
                                           List<String> siteKeys,
                                           @GraphQLName("language") @GraphQLDefaultValue(DefaultLanguage.class) @GraphQLDescription("Language to search in")
                                           String language,
                                           @GraphQLName("workspace") @GraphQLDefaultValue(DefaultWorkspace.class) @GraphQLDescription("Can be LIVE or EDIT")
                                           NodeQueryExtensions.Workspace workspace,
                                           @GraphQLName("searchIn") @GraphQLDescription("Where to search, can be CONTENT or FILES")
                                           List<GqlSearchInput.SearchIn> searchIn,
                                           @GraphQLName("filters") @GraphQLDescription("Filtering specification") GqlFilter filters,
                                           @GraphQLName("boosts") @GraphQLDescription("Boost specification") GqlBoost boosts,
                                           @GraphQLName("functionScoreId") @GraphQLDescription("Function score id") String functionScoreId) {
        // resolved by the data fetcher declared above
        return null;
    }

    /**
     * Default for the workspace argument; it always returns the constant LIVE.
     */
    public static class DefaultWorkspace implements Supplier<Object> {

        @Override
        public Object get() {
            return NodeQueryExtensions.Workspace.LIVE;
        }

    }

    /**
     * Default for the language argument. The code is read from SettingsBean when get runs rather
     * than stored in a field, so it reflects the setting at that moment.
     */
    public static class DefaultLanguage implements Supplier<Object> {

        @Override
        public Object get() {
            return SettingsBean.getInstance().getDefaultLanguageCode();
        }

    }

}
