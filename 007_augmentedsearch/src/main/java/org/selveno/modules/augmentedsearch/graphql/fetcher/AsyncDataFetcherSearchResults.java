/*
 * Resolves the search results field of an augmented search into a GqlSearchResultsV2. get first
 * checks that a GQLSearch service is registered and that the source's workspace may be searched.
 * executeSearch then combines the query settings held by the parent GqlAugmentedSearchResult with
 * this field's size, page and sortBy arguments and the property names requested under hits, and
 * hands them to GQLSearch.resultsSearch. A refused search, a response without a main query part
 * and an EmptySearchException all produce an EmptyGqlSearchResults; any other failure is wrapped
 * in a DataFetchingException.
 */
package org.selveno.modules.augmentedsearch.graphql.fetcher;

import graphql.language.Argument;
import graphql.language.Field;
import graphql.language.Selection;
import graphql.language.StringValue;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.modules.augmentedsearch.graphql.EmptySearchException;
import org.selveno.modules.augmentedsearch.graphql.GQLSearch;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlAugmentedSearchResult;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResultsV2;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSortV2;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.osgi.BundleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncDataFetcherSearchResults implements DataFetcher<GqlSearchResultsV2> {

    private final Logger logger = LoggerFactory.getLogger(AsyncDataFetcherSearchResults.class);

    @Override
    public GqlSearchResultsV2 get(DataFetchingEnvironment environment) throws Exception {

        logger.info("Running search v2");
        // The source carries the query, filters, boosts, sites, language, workspace and user
        // chosen at the parent level; this fetcher only adds paging, sorting and property names.
        final GqlAugmentedSearchResult source = environment.getSource();
        GQLSearch gqlSearch = BundleUtils.getOsgiService(GQLSearch.class, null);
        // Searching is refused when no GQLSearch service is available, or when the configured
        // workspaces to index are anything other than ALL and the requested workspace is not LIVE.
        if (gqlSearch == null || (BundleUtils.getOsgiService(ESConfig.class, null).getWorkspacesToIndex() != ESConfig.WorkspacesToIndex.ALL
                && source.getWorkspace() != NodeQueryExtensions.Workspace.LIVE)) {
            return new GqlSearchResultsV2.EmptyGqlSearchResults();
        }

        try {
            final GqlSearchResponse searchResponse = executeSearch(environment, source, gqlSearch);

            // A response with no main query part is reported as empty results rather than wrapped.
            if(searchResponse.getMainQueryResponse() == null) {
                return new GqlSearchResultsV2.EmptyGqlSearchResults();
            }

            return new GqlSearchResultsV2(searchResponse);

        } catch (EmptySearchException e) {
            // EmptySearchException is logged and turned into empty results, so the client sees no
            // error.
            logger.error("Search didn't get any results", e);
            return new GqlSearchResultsV2.EmptyGqlSearchResults();
        } catch (Exception e) {
            // Every other exception is wrapped once more in a DataFetchingException, including the
            // DataFetchingException thrown while collecting property names.
            throw new DataFetchingException(e);
        }

    }

    private GqlSearchResponse executeSearch(DataFetchingEnvironment environment,
                                            GqlAugmentedSearchResult source, GQLSearch gqlSearch)
            throws EmptySearchException {

        // sortBy is optional; when it is absent a null sort is passed to resultsSearch.
        List<Map<String, ?>> sortBy = environment.getArgument("sortBy");
        List<String> propertyNames = collectCustomPropertyNamesFromEnvironment(environment);
        List<String> siteKeys = source.getSiteKeys();

        // size and page are read unchanged from this field's arguments.
        return gqlSearch.resultsSearch(
                new GqlSearchInput(
                    source.getQuery(),
                    source.getSearchIn(),
                    environment.getArgument("size"),
                    environment.getArgument("page")
                ),
                sortBy != null ? new GqlSortV2(sortBy) : null,
                source.getFilters(), source.getBoosts(), siteKeys, source.getLanguage(),
                source.getWorkspace(), source.getSelvenoUser(), source.getFunctionScoreId(),
                propertyNames);
    }

    /**
     * Search for dynamic property names in GraphQL query env field definition
     */
    private List<String> collectCustomPropertyNamesFromEnvironment(DataFetchingEnvironment environment) {
        // Names keep the order in which property fields appear, and duplicates are kept.
        List<String> propertyNames = new LinkedList<>();

        // Only direct Field children named hits are inspected; properties requested through
        // fragments or inline fragments are not collected.
        final List<Selection> hits = environment.getField().getSelectionSet().getSelections().stream()
                .filter(selection -> selection instanceof Field) // non-field are inline fragments and fragment specifiers
                .filter(selection -> ((Field) selection).getName().equals("hits"))
                .collect(Collectors.toList());

        hits.forEach(field -> {

            List<Selection> properties = ((Field) field).getSelectionSet().getSelections().stream()
                    .filter(selection -> selection instanceof Field)
                    .filter(selection -> ((Field) selection).getName().equals("property"))
                    .collect(Collectors.toList());

            // Each property field yields one name: the first argument's value when it has
            // arguments, otherwise its alias. For example, hits { property(name: "title") author:
            // property } yields [title, author].
            properties.forEach(node -> {
                Field field1 = (Field) node;
                List<Argument> arguments = field1.getArguments();
                if (CollectionUtils.isEmpty(arguments)) {
                    String alias = field1.getAlias();
                    if(StringUtils.isNotEmpty(alias)) {
                        propertyNames.add(alias);
                    } else {
                        // A property field with neither an argument nor an alias has no name to
                        // request, so the whole fetch fails.
                        throw new DataFetchingException("Either argument name is defined or an alias to fetch a property");
                    }
                } else {
                    // Only the first argument is read, whatever its name, and its value is cast to
                    // StringValue, so it has to be a string literal.
                    propertyNames.add(((StringValue) arguments.get(0).getValue()).getValue());
                }
            });
        });

        return propertyNames;
    }
}
