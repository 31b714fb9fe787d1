/*
 * Builds and runs Elasticsearch searches for the GraphQL search endpoints. It turns a search
 * input, filter, sort, boosts and facets into a SearchRequest, executes it through the client
 * service and stores the raw response in a GqlSearchResponse. Each public entry point follows the
 * same path: getQueryBuilders picks indices and stored fields, prepareFilteringAndHighlighting
 * builds the scored bool query with its filter clauses and the highlighter, and addWorkspaceFilter
 * restricts results to one workspace. A sort is then added, and evaluateSearchResponse may wrap
 * the query in a function score before executing it. Facet counts come from separate
 * aggregation-only requests built by retrieveAggregationForSelection. The injected services are
 * the only state kept between calls; request builders are created fresh for every search.
 */
package org.selveno.modules.augmentedsearch.graphql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.Fuzziness;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.functionscore.FunctionScoreQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlSearchResponse;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.GqlSearchInput;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoost;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.boost.GqlBoostSpec;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacet;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.facets.GqlFacets;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilter;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterDateRange;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.filters.GqlFilterNodeType;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSort;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.inputs.sort.GqlSortV2;
import org.selveno.modules.augmentedsearch.graphql.extensions.util.PropertyTransformations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.service.IndexInfo;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.modules.augmentedsearch.settings.functionscore.FunctionScoreConfig;
import org.selveno.modules.graphql.provider.dxm.node.NodeQueryExtensions;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi component under its own class, so other components obtain it through a
 * reference to GQLSearch.
 */
@Component(service = GQLSearch.class)
public class GQLSearch {

    private static final Logger logger = LoggerFactory.getLogger(GQLSearch.class);

    /**
     * Default page size used only by search when no limit is given; searchFacet and resultsSearch
     * fall back to ESConstants.DEFAULT_RESULTS_COUNT instead.
     */
    private static final int MAX_SIZE = 10;
    /**
     * Field queried instead of jgql:nodeType when a node type filter asks to include sub node
     * types.
     */
    private static final String AGGREGATED_NODE_TYPE_FIELD = "jgql:agg_node_types";
    /**
     * Suffixes appended to a base field name to target its subfields: the ngram and phrase
     * suffixes are used when choosing the highlight field, and the hierarchy suffix is used by the
     * path filter.
     */
    private static final String NGRAM_SUFFIX = ".ngram";
    private static final String PHRASE_SUFFIX = ".phrase";
    private static final String HIERARCHY_SUFFIX = ".hierarchy";
    /**
     * Map keys shared by getQueryBuilders, executeSearch and their callers, which cast the
     * looked-up values back to their types.
     */
    private static final String RESPONSE_KEY = "response";
    private static final String SEARCH_REQUEST = "searchRequest";
    private static final String SEARCH_SOURCE_BUILDER = "searchSourceBuilder";
    /**
     * Fuzziness is applied only when the query length lies in this inclusive range: "cat" (3) gets
     * Fuzziness.ZERO, while "report" (6) gets one edit.
     */
    private static final int FUZZINESS_TRESHOLD_MIN = 4;
    private static final int FUZZINESS_TRESHOLD_MAX = 200;
    private static final int MAX_EXPANSIONS_COUNT = 10;
    /**
     * Highlighting uses the ngram subfield only when the trimmed query has at most this many
     * characters; a 13-character query highlights on the base field.
     */
    private static final int NGRAMS_LIMIT = 12;
    /**
     * A query counts as a sentence for highlighting only when splitting it yields more than this
     * many tokens, so at least three.
     */
    private static final int SENTENCE_MIN_LENGTH = 2;
    /**
     * Leading characters that must match exactly in fuzzy matching, which keeps the number of
     * candidate terms small.
     */
    private static final int PREFIX_LENGTH = 2;
    /**
     * Collaborators bound by the OSGi setter references below; they are null until the component
     * is activated with them.
     */
    private ESService esService;
    private ESClientService esClientService;
    private ESConfig esConfig;
    private ESSettingsService esSettingsService;
    private SelvenoGroupManagerService groupManager;

    @Reference(service = ESClientService.class)
    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    @Reference(service = ESService.class)
    public void setEsService(ESService esService) {
        this.esService = esService;
    }

    @Reference(service = ESConfig.class)
    public void setEsConfig(ESConfig esConfig) {
        this.esConfig = esConfig;
    }

    @Reference(service = ESSettingsService.class)
    public void setESSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }

    @Reference(service = SelvenoGroupManagerService.class)
    public void setGroupManager(SelvenoGroupManagerService groupManager) {
        this.groupManager = groupManager;
    }

    /**
     * Entry point for plain search with a single-field GqlSort. An empty q is rejected, facets are
     * computed with no request boosts, and no function score id is passed. Offset is a page index
     * rather than a document offset: offset 2 with limit 10 starts at hit 20.
     */
    public GqlSearchResponse search(GqlSearchInput searchInput, GqlSort sort, GqlFilter filter, List<String> siteKeys,
                                    String language, NodeQueryExtensions.Workspace workspace,
                                    GqlFacets facets, SelvenoUser user) throws EmptySearchException, InterruptedException {

        final String searchString = searchInput.getQ();
        // Only null or "" is rejected here; any other string goes on to build match queries.
        if (StringUtils.isEmpty(searchString)) {
            throw new EmptySearchException();
        }

        // An empty property list means only the default stored fields are requested.
        final Map<String, Object> mainQuery = getQueryBuilders(searchInput, language, Collections.emptyList());
        final SearchRequest mainRequest = (SearchRequest) mainQuery.get(SEARCH_REQUEST);
        final SearchSourceBuilder mainSourceBuilder = (SearchSourceBuilder) mainQuery.get(SEARCH_SOURCE_BUILDER);
        // Swaps in an empty filter so that termsFilterQuery and the facet helpers can call its
        // getters without null checks.
        if (filter == null) {
            filter = GqlFilter.empty();
        }
        GqlSearchResponse gqlSearchResponse = new GqlSearchResponse();
        // Facet aggregations are fetched first. Each facet request builds its own query from the
        // shared filter object.
        if (facets != null) {
            setFacetsForResponse(searchInput, filter, siteKeys, language, workspace, facets, user,
                        searchString, gqlSearchResponse, null);
        }
        // Runs only after setFacetsForResponse has returned, so the facet selections folded into
        // the filter here shape the main query's filter clauses.
        GQLSearchFacetHelper.applyFacetFilters(filter, facets);
        // Boosts are null here, so clause weights come only from ESConfig field boosts.
        prepareFilteringAndHighlighting(filter, siteKeys, language, user, searchString, mainSourceBuilder,  null);
        addWorkspaceFilter(workspace, mainSourceBuilder);
        addSort(sort, mainSourceBuilder);

        int limit = searchInput.getLimit() != null ? searchInput.getLimit() : MAX_SIZE;
        // Example: offset 3 with no limit gives limit 10 and a from value of 30.
        int offset = searchInput.getOffset() != null ? searchInput.getOffset() * limit : 0;
        evaluateSearchResponse(limit, offset, mainRequest, mainSourceBuilder, gqlSearchResponse, null);
        return gqlSearchResponse;
    }


    /**
     * Facet-oriented search without a sort clause, whose main query can be reshaped by a named
     * function score. Unlike search, an empty q is not rejected: prepareBoolQueryWithFiltering
     * then falls back to a match_all query. The boosts argument is handed only to the facet
     * requests.
     */
    public GqlSearchResponse searchFacet(GqlSearchInput searchInput, GqlFilter filter, GqlBoost boosts, List<String> siteKeys,
                                    String language, NodeQueryExtensions.Workspace workspace,
                                    GqlFacets facets, SelvenoUser user, String functionScoreId) throws EmptySearchException, InterruptedException {

        final String searchString = searchInput.getQ();
        final Map<String, Object> mainQuery = getQueryBuilders(searchInput, language, Collections.emptyList());
        final SearchRequest mainRequest = (SearchRequest) mainQuery.get(SEARCH_REQUEST);
        final SearchSourceBuilder mainSourceBuilder = (SearchSourceBuilder) mainQuery.get(SEARCH_SOURCE_BUILDER);

        if (filter == null) {
            filter = GqlFilter.empty();
        }
        GqlSearchResponse gqlSearchResponse = new GqlSearchResponse();
        if (facets != null) {
            setFacetsForResponse(searchInput, filter, siteKeys, language, workspace, facets, user,
                        searchString, gqlSearchResponse, boosts);
        }
        GQLSearchFacetHelper.applyFacetFilters(filter, facets);
        prepareFilteringAndHighlighting(filter, siteKeys, language, user, searchString, mainSourceBuilder,  null);
        addWorkspaceFilter(workspace, mainSourceBuilder);

        // Both the page size and the offset default come from ESConstants, and offset is again a
        // page index that is multiplied by the limit.
        int limit = searchInput.getLimit() != null ? searchInput.getLimit() : ESConstants.DEFAULT_RESULTS_COUNT;
        int offset = searchInput.getOffset() != null ? searchInput.getOffset() * limit : ESConstants.DEFAULT_OFFSET;
        evaluateSearchResponse(limit, offset, mainRequest, mainSourceBuilder, gqlSearchResponse, functionScoreId);
        return gqlSearchResponse;
    }


    /**
     * Maps each facet to a deferred aggregation request and lets GQLSearchFacetHelper run them and
     * collect the results. All the callables share the same filter, facets and boosts objects. The
     * call returns only once the helper has produced the facet results, which is why
     * InterruptedException can surface here.
     */
    private void setFacetsForResponse(GqlSearchInput searchInput, GqlFilter filter, List<String> siteKeys,
                                      String language, NodeQueryExtensions.Workspace workspace,
                                      GqlFacets facets, SelvenoUser user, String searchString,
                                      GqlSearchResponse gqlSearchResponse, GqlBoost boosts) throws InterruptedException {
        Function<GqlFacet, Callable<Aggregations>> aggregationsRetriever =
                (selectionFacet) -> retrieveAggregationForSelection(siteKeys, searchString, language, searchInput,
                        workspace, selectionFacet, facets, user, filter, boosts);

        gqlSearchResponse.setFacets(GQLSearchFacetHelper.runFacetAggregationFilterRequests(facets, aggregationsRetriever));
    }

    /**
     * Result-list search with multi-key sorting, caller-chosen extra stored fields and request
     * boosts that reach both the scored query and the highlight query. It runs no facet requests,
     * and an empty q is not rejected. Limit and offset are derived up front in the same page-index
     * way as in the other entry points.
     */
    public GqlSearchResponse resultsSearch(GqlSearchInput searchInput, GqlSortV2 sort, GqlFilter filter, GqlBoost boosts,
                                           List<String> siteKeys, String language,
                                           NodeQueryExtensions.Workspace workspace, SelvenoUser user,
                                           String functionScoreId, List<String> propertyNames) throws EmptySearchException {
        final String searchString = searchInput.getQ();
        int limit = searchInput.getLimit() != null ? searchInput.getLimit() : ESConstants.DEFAULT_RESULTS_COUNT;
        int offset = searchInput.getOffset() != null ? searchInput.getOffset() * limit : ESConstants.DEFAULT_OFFSET;

        final Map<String, Object> mainQuery = getQueryBuilders(searchInput, language, propertyNames);
        final SearchRequest mainRequest = (SearchRequest) mainQuery.get(SEARCH_REQUEST);
        final SearchSourceBuilder mainSourceBuilder = (SearchSourceBuilder) mainQuery.get(SEARCH_SOURCE_BUILDER);

        if (filter == null) {
            filter = GqlFilter.empty();
        }
        GqlSearchResponse gqlSearchResponse = new GqlSearchResponse();
        prepareFilteringAndHighlighting(filter, siteKeys, language, user, searchString, mainSourceBuilder,  boosts);
        addWorkspaceFilter(workspace, mainSourceBuilder);
        addNewSort(sort, mainSourceBuilder);
        evaluateSearchResponse(limit, offset, mainRequest, mainSourceBuilder, gqlSearchResponse, functionScoreId);
        return gqlSearchResponse;
    }

    /**
     * Last step of every main search: it reads the fully built query, so filters, the workspace
     * filter and the sort must already be on mainSourceBuilder. The stored response is null when
     * executeSearch could not obtain one, because the response key is then missing or holds null.
     */
    private void evaluateSearchResponse(int limit, int offset, SearchRequest mainRequest, SearchSourceBuilder mainSourceBuilder, GqlSearchResponse gqlSearchResponse, String functionScoreId) {

        // The function score wraps the complete bool query, filters included, so only scoring
        // changes and the matching set stays the same; when the call returns null, the query is
        // used unchanged.
        FunctionScoreQueryBuilder b = FunctionScoreConfig.applyQueryToFunctionScoreBuilder(functionScoreId, mainSourceBuilder.query());

        if (b != null) {
            mainSourceBuilder.query(b);

        }

        // The source is attached only now, so the request carries the final query; executeSearch
        // relies on source() being non-null.
        mainRequest.source(mainSourceBuilder);
        final Map<String, Object> mainResponseMap = executeSearch(mainRequest, limit, offset);
        gqlSearchResponse.setMainQueryResponse((SearchResponse) mainResponseMap.get(RESPONSE_KEY));
        gqlSearchResponse.setLimit(limit);
        gqlSearchResponse.setOffset(offset);
    }

    /**
     * Builds the scored and filtered query first and then the highlighter. If ESConfig reports
     * that it is not configured while the highlighter is being built, no highlighter is set, but
     * the query already placed on the builder still runs.
     */
    private void prepareFilteringAndHighlighting(GqlFilter filter, List<String> siteKeys, String language, SelvenoUser user,
                                                 String searchString, SearchSourceBuilder mainSourceBuilder, GqlBoost boosts) {
        logger.info("Preparing search query with boosts {}", boosts);
        prepareBoolQueryWithFiltering(filter, siteKeys, user, searchString, mainSourceBuilder, boosts);
        try {
            // The CONTENT field's name is the base from which getHighlightBuilder derives the
            // highlight field when no language-specific fields are configured.
            mainSourceBuilder.highlighter(getHighlightBuilder(searchString, language,ESConfig.BoostableField.CONTENT.getASFieldName(), boosts));
        } catch (ESNotConfiguredException e) {
            logger.error("ESConfiguration has been lost, no highlights", e);

        }
    }

    /**
     * For an empty string, match_all in a should clause gives every document the same score, and
     * the filter clauses alone decide the hits. Otherwise the four-part text query scores the
     * hits. The filters go in filter context, so they restrict the hits without changing scores.
     */
    private void prepareBoolQueryWithFiltering(GqlFilter filter, List<String> siteKeys, SelvenoUser user,
                                               String searchString, SearchSourceBuilder mainSourceBuilder, GqlBoost boosts) {
        if (StringUtils.isEmpty(searchString)) {
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery()
                    .should(QueryBuilders.matchAllQuery())
                    .filter(termsFilterQuery(siteKeys, filter, user));
            mainSourceBuilder.query(queryBuilder);
        } else {
            BoolQueryBuilder queryBuilder = getBooleanTermsQuery(searchString, boosts)
                    .filter(termsFilterQuery(siteKeys, filter, user));
            mainSourceBuilder.query(queryBuilder);
        }
    }

    /**
     * Returns a deferred request rather than running it, so the helper decides when each facet
     * runs. Each call builds a fresh request and source builder, but it adjusts the shared filter
     * object passed in as finalFilter.
     */
    private Callable<Aggregations> retrieveAggregationForSelection(List<String> siteKeys, String searchString,
                                                                   String language, GqlSearchInput searchInput,
                                                                   NodeQueryExtensions.Workspace workspace,
                                                                   GqlFacet selectionFacet, GqlFacets facets,
                                                                   SelvenoUser user, GqlFilter finalFilter, GqlBoost boosts) {
        return () -> {
            final Map<String, Object> aggsQuery = getQueryBuilders(searchInput, language, Collections.emptyList());
            final SearchRequest aggsRequest = (SearchRequest) aggsQuery.get(SEARCH_REQUEST);
            final SearchSourceBuilder aggsSourceBuilder = (SearchSourceBuilder) aggsQuery.get(SEARCH_SOURCE_BUILDER);
            // The selected facet's aggregation and its filter adjustments are applied before the
            // bool query is built, because prepareBoolQueryWithFiltering reads finalFilter.
            GQLSearchFacetHelper.applyFacetAggregation(aggsSourceBuilder, selectionFacet, facets);
            GQLSearchFacetHelper.applyFacetAggregationFilters(finalFilter, selectionFacet, facets);
            prepareBoolQueryWithFiltering(finalFilter, siteKeys, user, searchString, aggsSourceBuilder, boosts);
            addWorkspaceFilter(workspace, aggsSourceBuilder);
            aggsRequest.source(aggsSourceBuilder);
            // Size 0 and from 0 return no hits, only the aggregations.
            final Map<String, Object> facetResponseMap = executeSearch(aggsRequest, 0, 0);
            return ((SearchResponse) facetResponseMap.get(RESPONSE_KEY)).getAggregations();
        };
    }

    /**
     * Resolves the indices to search and prepares a source builder with its stored field lists.
     * Both are returned in a map under SEARCH_REQUEST and SEARCH_SOURCE_BUILDER, because every
     * caller needs both objects. The propertyNames list is passed to storedFields only when it is
     * non-empty.
     */
    private Map<String, Object> getQueryBuilders(GqlSearchInput searchInput, String language, List<String> propertyNames) {
        final Map<String, Object> map = new HashMap<>();
        String[] indices = resolveSearchIn(searchInput, language);
        final SearchRequest searchRequest = new SearchRequest(indices);
        final SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource().storedFields(ESConstants.REQUIRED_FIELDS).storedFields(Arrays.asList(
                "jgql:parentPath",
                "jgql:lastPublishedBy",
                "jgql:lastPublished",
                "jgql:keywords",
                "jgql:tags",
                "jgql:categories",
                "jgql:categories_path"));
        if (CollectionUtils.isNotEmpty(propertyNames)) {
            sourceBuilder.storedFields(propertyNames);
        }
        map.put(SEARCH_REQUEST, searchRequest);
        map.put(SEARCH_SOURCE_BUILDER, sourceBuilder);
        return map;
    }

    /**
     * Maps the requested search targets to index names. FILES adds the file read alias built from
     * the configured prefix plus "__", and CONTENT adds the language's content read indices. A
     * null or empty searchIn searches both. For example, [FILES] yields only the file alias. The
     * HashSet drops duplicate targets, and its iteration order has no effect on the search.
     */
    private String[] resolveSearchIn(GqlSearchInput searchInput, String language) {
        Set<GqlSearchInput.SearchIn> searchInSet = new HashSet<>(searchInput.getSearchIn() != null? searchInput.getSearchIn() : Collections.emptyList());
        List<String> indexList = new ArrayList<>();
        if (!searchInSet.isEmpty()) {
            searchInSet.forEach( sin -> {
                if (sin == GqlSearchInput.SearchIn.FILES) {
                    indexList.add(IndexInfo.getReadAlias(esSettingsService.getElasticsearchPrefix() + "__", "file"));
                } else if (sin == GqlSearchInput.SearchIn.CONTENT) {
                    indexList.addAll(esService.getReadIndices(language));
                }
            });
        } else {
            indexList.addAll(esService.getReadIndices(language));
            indexList.add(IndexInfo.getReadAlias(esSettingsService.getElasticsearchPrefix() + "__", "file"));
        }
        return indexList.toArray(new String[0]);
    }

    /**
     * Applies paging and runs the request through the client service callback. An IOException
     * inside the callback is logged and turns into a null response. Connection and configuration
     * exceptions are logged, and the map is then returned without a response entry. The limit and
     * offset are always stored alongside.
     */
    private Map<String, Object> executeSearch(SearchRequest searchRequest, int limit, int offset) {
        logger.debug("{}", searchRequest);
        Map<String, Object> searchMap = new HashMap<>();

        // Mutates the source builder already attached to the request, so the request must have had
        // its source set beforehand; explain is switched off so no per-hit scoring explanation is
        // returned.
        searchRequest.source().size(limit).from(offset).explain(false);

        try {
            searchMap.put(RESPONSE_KEY, esClientService.doReadInElasticSearch(new ESClientService.ESCallback<SearchResponse>() {
                @Override
                protected SearchResponse doInES(RestHighLevelClient client) {
                    try {
                        return client.search(searchRequest, RequestOptions.DEFAULT);
                    } catch (IOException e) {
                        logger.error("Error during search: {}", e.getMessage(), e);
                        return null;
                    }
                }
            }));
        } catch (ESNotConnectedException | ESNotConfiguredException e) {
            logger.error("Error during search: {}", e.getMessage(), e);
        }
        searchMap.put("limit", limit);
        searchMap.put("offset", offset);
        return searchMap;
    }
    /**
     * Combines the content, file content, main and metadata match queries as should clauses, with
     * at least one of them required. A term found only in metadata still produces a hit, while
     * documents matching several clauses score higher.
     */
    private BoolQueryBuilder getBooleanTermsQuery(String searchString, GqlBoost boosts) {
        BoolQueryBuilder builder = QueryBuilders.boolQuery();
        builder.should(contentQuery(searchString, boosts));
        builder.should(fileContentQuery(searchString, boosts));
        builder.should(mainQuery(searchString, boosts));
        builder.should(metadataQuery(searchString, boosts));
        builder.minimumShouldMatch(1);
        return builder;
    }

    /**
     * For lengths 4 to 200, one edit is allowed, the first two characters must match, at most 10
     * terms are expanded and a swap of adjacent characters counts as one edit, so "raport" can
     * match "report". Outside that range, fuzziness is explicitly set to zero.
     */
    private void addFuzziness(MultiMatchQueryBuilder queryBuilder, String searchString) {
        if (searchString.length() >= FUZZINESS_TRESHOLD_MIN && searchString.length() <= FUZZINESS_TRESHOLD_MAX ) {
            queryBuilder.fuzziness(Fuzziness.ONE).autoGenerateSynonymsPhraseQuery(false).maxExpansions(MAX_EXPANSIONS_COUNT).prefixLength(PREFIX_LENGTH).fuzzyTranspositions(true);
        } else {
            queryBuilder.fuzziness(Fuzziness.ZERO);
        }
    }

    /**
     * Matches the text against the content field and its stem, ngram and phrase subfields, each
     * weighted by the resolved boost spec, and scales the whole clause by the spec's query boost.
     * Naming the base field in multiMatchQuery and again through field() gives it its weighted
     * entry.
     */
    private MultiMatchQueryBuilder contentQuery(String searchString, GqlBoost boosts) {
        GqlBoostSpec spec = getBoostSpecification(ESConfig.BoostableField.CONTENT,
                ESConfig.BoostableField.CONTENT_CONTENT,
                ESConfig.BoostableField.CONTENT_STEM,
                ESConfig.BoostableField.CONTENT_NGRAM,
                ESConfig.BoostableField.CONTENT_PHRASE,
                boosts != null ? boosts.getContent() : null,
                boosts != null && boosts.getBoosts() != null ? boosts.getBoosts().getContent() : null);
        MultiMatchQueryBuilder boost = QueryBuilders.multiMatchQuery(searchString,
                ESConfig.BoostableField.CONTENT.getASFieldName())
                .field(ESConfig.BoostableField.CONTENT.getASFieldName(), spec.getDefaultField().floatValue())
                .field(ESConfig.BoostableField.CONTENT_STEM.getASFieldName(), spec.getStem().floatValue())
                .field(ESConfig.BoostableField.CONTENT_NGRAM.getASFieldName(), spec.getNgram().floatValue())
                .field(ESConfig.BoostableField.CONTENT_PHRASE.getASFieldName(), spec.getPhrase().floatValue())
                .operator(Operator.AND)
                .minimumShouldMatch("50%")
                .boost(spec.getQuery().floatValue());

        // Detection looks only for an inner space: "annual report" runs as a phrase query without
        // fuzziness, while "annual-report" runs as most_fields with fuzziness. Highlighting splits
        // on punctuation and needs more than two tokens, so "annual report" is still highlighted
        // as a word query.
        boolean isSentence = searchString.trim().contains(" ");
        if (isSentence) {
            boost.type(MultiMatchQueryBuilder.Type.PHRASE);
        } else {
            boost.type(MultiMatchQueryBuilder.Type.MOST_FIELDS);
            addFuzziness(boost, searchString);
        }
        return boost;
    }

    /**
     * Searches every subfield under the file content field through the ".*" wildcard. It has no
     * stem or ngram fields, so those boosts keep their 1f defaults and are unused. The phrase
     * field name has each "." replaced by ".*.", turning a name of the form x.phrase into
     * x.*.phrase. No request-level query boost is passed, so only the file boost spec or ESConfig
     * can change the clause weight.
     */
    private MultiMatchQueryBuilder fileContentQuery(String searchString, GqlBoost boosts) {
        GqlBoostSpec spec = getBoostSpecification(ESConfig.BoostableField.FILE_CONTENT, ESConfig.BoostableField.FILE_CONTENT_CONTENT, null, null,
                ESConfig.BoostableField.FILE_CONTENT_PHRASE, null,
                boosts != null && boosts.getBoosts() != null ? boosts.getBoosts().getFile() : null);
        MultiMatchQueryBuilder boost = QueryBuilders.multiMatchQuery(searchString,
                ESConfig.BoostableField.FILE_CONTENT.getASFieldName() + ".*")
                .field(ESConfig.BoostableField.FILE_CONTENT.getASFieldName() + ".*", spec.getDefaultField().floatValue())
                .field(ESConfig.BoostableField.FILE_CONTENT_PHRASE.getASFieldName().replace(".", ".*."), spec.getPhrase().floatValue())
                .operator(Operator.AND)
                .minimumShouldMatch("50%")
                .boost(spec.getQuery().floatValue());
        boolean isSentence = searchString.trim().contains(" ");
        if (isSentence) {
            boost.type(MultiMatchQueryBuilder.Type.PHRASE);
        } else {
            // Single words score by the best matching subfield and get no fuzziness, unlike the
            // content and main clauses.
            boost.type(MultiMatchQueryBuilder.Type.BEST_FIELDS);
        }
        return boost;
    }

    /**
     * Unlike contentQuery, it always uses most_fields and fuzziness decided by length, even for
     * multi-word input. For a 12-character query such as "annual plans", one edit is allowed on
     * each term.
     */
    private MultiMatchQueryBuilder mainQuery(String searchString, GqlBoost boosts) {
        GqlBoostSpec spec = getBoostSpecification(ESConfig.BoostableField.MAIN, ESConfig.BoostableField.MAIN_CONTENT, ESConfig.BoostableField.MAIN_STEM,
                ESConfig.BoostableField.MAIN_NGRAM, ESConfig.BoostableField.MAIN_PHRASE,
                boosts != null ? boosts.getMain() : null,
                boosts != null && boosts.getBoosts() != null ? boosts.getBoosts().getMain() : null);
        MultiMatchQueryBuilder boost = QueryBuilders.multiMatchQuery(searchString,
                ESConfig.BoostableField.MAIN.getASFieldName())
                .field(ESConfig.BoostableField.MAIN.getASFieldName(), spec.getDefaultField().floatValue())
                .field(ESConfig.BoostableField.MAIN_STEM.getASFieldName(), spec.getStem().floatValue())
                .field(ESConfig.BoostableField.MAIN_NGRAM.getASFieldName(), spec.getNgram().floatValue())
                .field(ESConfig.BoostableField.MAIN_PHRASE.getASFieldName(), spec.getPhrase().floatValue())
                .operator(Operator.AND)
                .type(MultiMatchQueryBuilder.Type.MOST_FIELDS)
                .minimumShouldMatch("50%")
                .boost(spec.getQuery().floatValue());
        addFuzziness(boost, searchString);
        return boost;
    }

    /**
     * Uses OR with minimumShouldMatch "50%", so only part of the terms must match. Elasticsearch
     * rounds the percentage down: four terms need two, and three terms need one.
     */
    private MultiMatchQueryBuilder metadataQuery(String searchString, GqlBoost boosts) {
        GqlBoostSpec spec = getBoostSpecification(ESConfig.BoostableField.METADATA, ESConfig.BoostableField.METADATA_CONTENT,
                ESConfig.BoostableField.METADATA_STEM, ESConfig.BoostableField.METADATA_NGRAM, ESConfig.BoostableField.METADATA_PHRASE,
                boosts != null ? boosts.getMetadata() : null,
                boosts != null && boosts.getBoosts() != null ? boosts.getBoosts().getMetadata() : null);
        MultiMatchQueryBuilder boost = QueryBuilders.multiMatchQuery(searchString,
                ESConfig.BoostableField.METADATA.getASFieldName())
                .field(ESConfig.BoostableField.METADATA.getASFieldName(), spec.getDefaultField().floatValue())
                .field(ESConfig.BoostableField.METADATA_STEM.getASFieldName(), spec.getStem().floatValue())
                .field(ESConfig.BoostableField.METADATA_NGRAM.getASFieldName(), spec.getNgram().floatValue())
                .field(ESConfig.BoostableField.METADATA_PHRASE.getASFieldName(), spec.getPhrase().floatValue())
                .operator(Operator.OR)
                .type(MultiMatchQueryBuilder.Type.MOST_FIELDS)
                .minimumShouldMatch("50%")
                .boost(spec.getQuery().floatValue());
        addFuzziness(boost, searchString);
        return boost;
    }

    /**
     * Builds the non-scoring restrictions. Each document must be readable, belong to one of the
     * given sites, match the node type when one is given, pass the ACL check for non-root users,
     * and satisfy the predefined and custom filters. A null or empty site list leaves sites
     * unrestricted.
     */
    private BoolQueryBuilder termsFilterQuery(List<String> siteKeys, GqlFilter filter, SelvenoUser user) {
        BoolQueryBuilder termsFilterQuery = QueryBuilders.boolQuery();

        termsFilterQuery.must(QueryBuilders.termQuery("jgql:readable", true));

        if (siteKeys != null && !siteKeys.isEmpty()) {
            BoolQueryBuilder siteTermsFilterQuery = QueryBuilders.boolQuery();
            // The inner bool has only should clauses, so at least one must match: siteKeys [a, b]
            // accepts documents whose origin site is a or b.
            for (String site : siteKeys) {
                siteTermsFilterQuery.should(QueryBuilders.termQuery("jgql:originSite", site));
            }
            termsFilterQuery.must(siteTermsFilterQuery);
        }
        if (filter.getNodeType() != null) {
            GqlFilterNodeType gqlFilterNodeType = filter.getNodeType();
            String paramsNodeType = gqlFilterNodeType.getType();
            if (StringUtils.isNotEmpty(paramsNodeType)) {
                // With sub nodes included, the term is matched against the aggregated node type
                // field; otherwise it must equal the document's exact node type.
                String fieldName = gqlFilterNodeType.isIncludeSubNodes() ? AGGREGATED_NODE_TYPE_FIELD : "jgql:nodeType";
                TermQueryBuilder queryBuilder = QueryBuilders.termQuery(fieldName, paramsNodeType);
                termsFilterQuery.must(queryBuilder);
            }
        }
        // Null for root users, who are then not restricted by ACL.
        QueryBuilder aclFilter = createAclFilter(false, user);
        if (aclFilter != null) {
            termsFilterQuery.filter(aclFilter);
        }

        applyPredefinedQueryFilters(termsFilterQuery, filter);
        GQLSearchCustomFiltersHelper.applyCustomFilters(termsFilterQuery, filter);
        return termsFilterQuery;
    }

    /**
     * Fallback split pattern when the language has no punctuation pattern: any single punctuation
     * or whitespace character is a delimiter.
     */
    private static Pattern punctuationPattern = Pattern.compile("[\\p{Punct}\\p{Space}]");
    /**
     * Builds a highlighter whose query uses only the content and file content clauses, so metadata
     * and main-field matches are not highlighted. It highlights one text field, chosen by language
     * configuration or by query shape, plus the file content fields. Sentence queries use the
     * unified highlighter with sentence boundaries, and other queries use fvh with character
     * boundaries.
     */
    private HighlightBuilder getHighlightBuilder(String searchString, String language, String fieldName, GqlBoost boosts) throws ESNotConfiguredException {
        HighlightBuilder b = SearchSourceBuilder.highlight();

        String trim = searchString.trim();
        BoolQueryBuilder builder = QueryBuilders.boolQuery();
        builder.should(contentQuery(searchString, boosts));
        builder.should(fileContentQuery(searchString, boosts));
        builder.minimumShouldMatch(1);
        b.highlightQuery(builder);
        Pattern languagePunctuation = esConfig.getLanguagePunctuation(language);
        // Consecutive delimiters produce empty tokens, which also count: "a, b" splits into "a",
        // "" and "b", three entries, and is treated as a sentence.
        String[] splittedSearch = languagePunctuation != null ? languagePunctuation.split(trim) : punctuationPattern.split(trim);

        // Example: "quarterly sales report" gives three tokens and counts as a sentence, while
        // "sales report" gives two and does not.
        boolean isSentence = splittedSearch.length > SENTENCE_MIN_LENGTH;
        String highlightField = fieldName;

        String languageHighlightingFields = esConfig.getLanguageHighlightingFields(language); //"content,content.phrase"
        // With one configured field, that field is always used. With two, the first serves word
        // queries and the second sentence queries. Any other count keeps the base field name.
        if (languageHighlightingFields != null) {
            String[] fields = languageHighlightingFields.split(",");
            if (fields.length == 1) {
                highlightField = fields[0];
            } else if (fields.length == 2) {
                highlightField = fields[isSentence ? 1 : 0];
            }
        } else if (isSentence) {
            highlightField = fieldName + PHRASE_SUFFIX;
        } else {
            highlightField = fieldName + (trim.length() > NGRAMS_LIMIT ? "" : NGRAM_SUFFIX);
        }

        HighlightBuilder.Field field = new HighlightBuilder.Field(highlightField);

        field.fragmentSize(esConfig.getHighlighterFragmentSize());
        field.numOfFragments(esConfig.getHighlighterFragmentNumber());
        field.boundaryScannerType(isSentence ? HighlightBuilder.BoundaryScannerType.SENTENCE : HighlightBuilder.BoundaryScannerType.CHARS);
        b.field(field);

        // Uses the same wildcard field names as fileContentQuery, so highlights come from
        // whichever file content subfield the query matched.
        HighlightBuilder.Field fieldFile = new HighlightBuilder.Field(isSentence ? ESConfig.BoostableField.FILE_CONTENT_PHRASE.getASFieldName().replace(".", ".*.") : ESConfig.BoostableField.FILE_CONTENT.getASFieldName() + ".*");

        fieldFile.fragmentSize(esConfig.getHighlighterFragmentSize());
        fieldFile.numOfFragments(esConfig.getHighlighterFragmentNumber());
        fieldFile.boundaryScannerType(isSentence ? HighlightBuilder.BoundaryScannerType.SENTENCE : HighlightBuilder.BoundaryScannerType.CHARS);
        b.field(fieldFile);

        // Documents with no match in a field still return a leading fragment of that many
        // characters.
        b.noMatchSize(esConfig.getHighlighterFragmentSize());
        // Lets fields be highlighted even though the highlight query targets other subfields of
        // the same text.
        b.requireFieldMatch(false);
        b.forceSource(Boolean.FALSE);
        b.order("score");
        // fvh works only on fields mapped with term vectors that store positions and offsets.
        b.highlighterType(isSentence ? "unified" : "fvh");

        b.preTags(esConfig.getHighlighterPreTag()).postTags(esConfig.getHighlighterPostTag());
        return b;
    }

    /**
     * Returns null for root users. Otherwise it builds a terms filter over the user's path plus
     * every group path from the group manager: a user in two groups yields [userPath, g1, g2], and
     * a document matches when its ACL holds any of them. In nested mode, the nested ACL must also
     * match, and the aclRef must be absent or match too.
     */
    private QueryBuilder createAclFilter(boolean isNested, SelvenoUser user) {
        QueryBuilder aclFilter;
        if (user.isRoot()) {
            aclFilter = null;
        } else {
            List<String> groups = groupManager.getMembershipByPath(user.getLocalPath());
            String[] memberships = new String[groups.size() + 1];
            memberships[0] = user.getLocalPath();

            int i = 1;
            for (String group : groups) {
                memberships[i++] = group;
            }

            if (isNested) {
                BoolQueryBuilder should = QueryBuilders.boolQuery()
                        .should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery("jgql:nodes.jgql:aclRef")))
                        .should(QueryBuilders.termsQuery("jgql:nodes.jgql:aclRef", memberships));
                aclFilter = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termsQuery("jgql:nodes.jgql:acl", memberships))
                        .must(should);
            } else {
                aclFilter = QueryBuilders.termsQuery("jgql:acl", memberships);
            }
        }
        return aclFilter;
    }

    /**
     * Maps the GraphQL property to its index field and sorts by it. Any order other than ASC,
     * including a null order type, sorts descending. Without a sort, results are ordered by score.
     */
    private void addSort(GqlSort sort, SearchSourceBuilder sourceBuilder) {
        if (sort != null) {
            String field = PropertyTransformations.transformJCRPropertyToField(sort.getProperty());
            FieldSortBuilder order = SortBuilders.fieldSort(field).order(sort.getOrderType() == GqlSort.OrderType.ASC ? SortOrder.ASC : SortOrder.DESC);

            sourceBuilder.sort(order);
        } else {
            sourceBuilder.sort(SortBuilders.scoreSort());
        }
    }

    /**
     * Applies each entry of a sort list in the order given, so earlier entries take priority. A
     * transformed field named "score", in any letter case, becomes a score sort. Without a list,
     * the sort object's own field is used. Any direction other than ASC sorts descending, and a
     * null sort falls back to score.
     */
    private void addNewSort(GqlSortV2 sort, SearchSourceBuilder sourceBuilder) {
        if (sort != null) {
            if (sort.getSorts() != null) {
                for(GqlSortV2 gqlSortV2 : sort.getSorts()) {
                    String field = PropertyTransformations.transformJCRPropertyToField(gqlSortV2.getField());
                    SortBuilder<?> sortBuilder = field.equalsIgnoreCase("score") ? SortBuilders.scoreSort(): SortBuilders.fieldSort(field);
                    SortBuilder<?> order = sortBuilder.order(gqlSortV2.getDirection() == GqlSortV2.OrderDirection.ASC ? SortOrder.ASC : SortOrder.DESC);
                    sourceBuilder.sort(order);
                }
            } else {
                String field = PropertyTransformations.transformJCRPropertyToField(sort.getField());
                FieldSortBuilder order = SortBuilders.fieldSort(field).order(sort.getDirection() == GqlSortV2.OrderDirection.ASC ? SortOrder.ASC : SortOrder.DESC);
                sourceBuilder.sort(order);
            }
        } else {
            sourceBuilder.sort(SortBuilders.scoreSort());
        }
    }

    /**
     * Adds the built-in filters as must clauses. The author must appear as the last publisher, the
     * last modifier or the creator. The created, modified and published dates are limited by their
     * ranges. The given path is matched as an exact term against the hierarchy subfield of the
     * node path.
     */
    private void applyPredefinedQueryFilters(BoolQueryBuilder termsFilterQuery, GqlFilter filter) {
        if (StringUtils.isNotEmpty(filter.getAuthor())) {
            BoolQueryBuilder authorBoolQueryBuilder = QueryBuilders.boolQuery();
            authorBoolQueryBuilder.should(QueryBuilders.termQuery("jgql:lastPublishedBy", filter.getAuthor()));
            authorBoolQueryBuilder.should(QueryBuilders.termQuery("jgql:lastModifiedBy", filter.getAuthor()));
            authorBoolQueryBuilder.should(QueryBuilders.termQuery("jgql:createdBy", filter.getAuthor()));
            authorBoolQueryBuilder.minimumShouldMatch(1);
            termsFilterQuery.must(authorBoolQueryBuilder);
        }

        if (filter.getCreated() != null) {
            applyDateRangeFilter(termsFilterQuery, filter.getCreated(), "jgql:created");
        }

        if (filter.getModified() != null) {
            applyDateRangeFilter(termsFilterQuery, filter.getModified(), "jgql:lastModified");
        }

        if (filter.getPublished() != null) {
            applyDateRangeFilter(termsFilterQuery, filter.getPublished(), "jgql:lastPublished");
        }

        if (StringUtils.isNotEmpty(filter.getPath())) {
            TermQueryBuilder termQueryBuilder = QueryBuilders.termQuery("jgql:nodePath" + HIERARCHY_SUFFIX, filter.getPath());
            termsFilterQuery.must(termQueryBuilder);
        }

    }

    /**
     * The range is added to the must clauses before its bounds are set, which works because the
     * same builder object is mutated afterwards. An equal date sets both bounds to that value and
     * ignores after and before. Otherwise, after is inclusive and before exclusive: after X and
     * before Y keep X ≤ date < Y. With no bounds, the range has no limits.
     */
    private void applyDateRangeFilter(BoolQueryBuilder termsFilterQuery, GqlFilterDateRange rangeFilter, String property) {
        RangeQueryBuilder builder = QueryBuilders.rangeQuery(property);
        termsFilterQuery.must(builder);
        if (rangeFilter.getEqual() != null) {
            builder.gte(rangeFilter.getEqual());
            builder.lte(rangeFilter.getEqual());
            return;
        }

        if (rangeFilter.getAfter() != null) {
            builder.gte(rangeFilter.getAfter());
        }
        if (rangeFilter.getBefore() != null) {
            builder.lt(rangeFilter.getBefore());
        }
    }

    /**
     * Casts the current query to BoolQueryBuilder, so it must run after
     * prepareBoolQueryWithFiltering has set the bool query. The requested workspace is used only
     * when all workspaces are indexed. Otherwise, or if ESConfig is not configured, results are
     * limited to the live workspace, compared in lower case.
     */
    private void addWorkspaceFilter(NodeQueryExtensions.Workspace workspace, SearchSourceBuilder mainSourceBuilder) {
        BoolQueryBuilder query = (BoolQueryBuilder) mainSourceBuilder.query();
        try {
            if (esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.ALL) {
                query.filter(QueryBuilders.termQuery("jgql:workspace", workspace.getValue().toLowerCase()));
            } else {
                query.filter(QueryBuilders.termQuery("jgql:workspace", NodeQueryExtensions.Workspace.LIVE.getValue().toLowerCase()));
            }
        } catch (ESNotConfiguredException e) {
            query.filter(QueryBuilders.termQuery("jgql:workspace", NodeQueryExtensions.Workspace.LIVE.getValue().toLowerCase()));
        }
    }

    /**
     * Resolves each boost by precedence: 1 when the field is null, else the ESConfig value, else
     * the spec override when the spec sets it. For the query boost, the separate queryBoost is
     * used only when the spec is null. So a spec whose query boost is null, combined with
     * queryBoost 2.0, leaves the ESConfig value in place.
     */
    private GqlBoostSpec getBoostSpecification(ESConfig.BoostableField query, ESConfig.BoostableField defaultField, ESConfig.BoostableField stem,
                                               ESConfig.BoostableField ngram, ESConfig.BoostableField phrase,
                                               Double queryBoost,
                                               GqlBoostSpec spec) {
        float boostQuery = 1f;
        float boostDefault = 1f;
        float boostStem = 1f;
        float boostNgram = 1f;
        float boostPhrase = 1f;
        if (query != null) {
            boostQuery = esConfig.getFieldBoostValue(query);
            if (spec == null && queryBoost != null) {
                boostQuery = queryBoost.floatValue();
            }
            if (spec != null && spec.getQuery() != null) {
                boostQuery = spec.getQuery().floatValue();
            }
        }
        if (defaultField != null) {
            boostDefault = esConfig.getFieldBoostValue(defaultField);
            if (spec != null && spec.getDefaultField() != null) {
                boostDefault = spec.getDefaultField().floatValue();
            }
        }
        if (stem != null) {
            boostStem = esConfig.getFieldBoostValue(stem);
            if (spec != null && spec.getStem() != null) {
                boostStem = spec.getStem().floatValue();
            }
        }
        if (ngram != null) {
            boostNgram = esConfig.getFieldBoostValue(ngram);
            if (spec != null && spec.getNgram() != null) {
                boostNgram = spec.getNgram().floatValue();
            }
        }
        if (phrase != null) {
            boostPhrase = esConfig.getFieldBoostValue(phrase);
            if (spec != null && spec.getPhrase() != null) {
                boostPhrase = spec.getPhrase().floatValue();
            }
        }
        // Converting through Float.toString keeps the decimal as written: 1.1f becomes 1.1 instead
        // of the widened 1.100000023841858.
        return new GqlBoostSpec(Double.valueOf(Float.toString(boostQuery)), Double.valueOf(Float.toString(boostDefault)), Double.valueOf(Float.toString(boostStem)), Double.valueOf(Float.toString(boostNgram)), Double.valueOf(Float.toString(boostPhrase)));
    }
}
