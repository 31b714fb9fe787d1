/*
 * Runs full-text and property searches against Elasticsearch for a SearchCriteria and turns the
 * hits into a paged SearchResponse, and offers a term-based spelling suggestion. search builds a
 * nested query over the "jfs:nodes" documents and an optional parent-level text query, then
 * combines them with the active facet constraints and a parent filter for readability, ACL, path
 * or site, and node type. It adds facet aggregations through the injected FacetHandlers, applies
 * the sort builders, and hands the request to executeElasticSearchQuery. That method fetches up to
 * 5000 hits, drops repeated ids and links, and fills the result list from the offset on.
 * Collaborators arrive through setters and most are dereferenced without null checks, while
 * taggingService is checked before use. Search failures are logged and the response built so far
 * is returned instead of an exception.
 */
package org.selveno.modules.elasticsearch.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.math.util.MathUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.Suggest;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.term.TermSuggestion;
import org.elasticsearch.search.suggest.term.TermSuggestionBuilder;
import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.search.facets.FacetHandler;
import org.selveno.modules.elasticsearch.service.ContentTemplateResolver;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.service.client.ESClientService;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.categories.Category;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.render.RenderContext;
import org.selveno.services.search.Hit;
import org.selveno.services.search.SearchCriteria;
import org.selveno.services.search.SearchProvider;
import org.selveno.services.search.SearchResponse;
import org.selveno.services.search.Suggestion;
import org.selveno.services.sites.SelvenoSitesService;
import org.selveno.services.tags.TaggingService;
import org.selveno.services.usermanager.SelvenoGroupManagerService;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.settings.SettingsBean;
import org.selveno.utils.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call keeps its per-request state in local variables and only reads the injected fields, so
 * the setters are the only writers of instance state.
 */
public class ESSearchProvider implements SearchProvider, SearchProvider.SupportsSuggestion {

    private static final Logger logger = LoggerFactory.getLogger(ESSearchProvider.class);

    /**
     * Type keys passed to ESService.getReadIndices to choose which index families are read: both
     * families, content only, or files only.
     */
    private static final String[] TYPE_KEYS_ALL = {"jfs:content", "jfs:file"};
    private static final String[] TYPE_KEYS_CONTENT = {"jfs:content"};
    private static final String[] TYPE_KEYS_FILE = {"jfs:file"};

    private String name;
    /**
     * Fragment size and fragment count are applied to every field highlighted by
     * getHighlightBuilder, on the parent document and in the nested inner hits alike.
     */
    private int highlightFieldFragmentSize;
    private int highlightFieldNumberOfFragments;
    private ESClientService esClientService;
    private ESService esService;
    private ContentTemplateResolver contentTemplateResolver;
    private TaggingService taggingService;
    private SelvenoGroupManagerService groupManager;
    private SelvenoSitesService selvenoSitesService;
    /**
     * Markers wrapped around matched text in every highlight fragment.
     */
    private String highlightPreTag;
    private String highlightPostTag;
    private ActiveFacetProcessor activeFacetProcessor;
    private FacetDefinitionProcessor facetDefinitionProcessor;
    /**
     * Tried in iteration order for each facet definition, and the first handler that returns
     * non-null request info claims that definition.
     */
    private Collection<FacetHandler> facetHandlers;

    /**
     * Maps the two criteria flags to type keys. Site plus file search gives both families, site
     * only gives content, file only gives files, and neither flag also gives both families.
     */
    private static String[] getTypeKeys(SearchCriteria criteria) {
        boolean isSiteSearch = criteria.isSiteSearch();
        boolean isFileSearch = criteria.isFileSearch();
        if (isSiteSearch) {
            return isFileSearch ? TYPE_KEYS_ALL : TYPE_KEYS_CONTENT;
        } else if (isFileSearch) {
            return TYPE_KEYS_FILE;
        } else {
            return TYPE_KEYS_ALL;
        }
    }

    @Override
    public SearchResponse search(SearchCriteria searchCriteria, RenderContext renderContext) {
        // Used only for the elapsed time written to the debug log.
        long startTime = System.currentTimeMillis();

        // Facet definitions must be added to the criteria here, before modifyForFacetsIfNeeded
        // reads them from the same criteria further down.
        facetDefinitionProcessor.addFacetDefinitions(searchCriteria, renderContext);
        BoolQueryBuilder mainFacetQuery = QueryBuilders.boolQuery();
        // Active facet selections become clauses of mainFacetQuery, which later sits as a required
        // clause of the parent query.
        activeFacetProcessor.handleActiveFacets(searchCriteria, mainFacetQuery);

        // Created before the try block so that a failure anywhere below still returns a response,
        // either empty or holding the hits gathered so far.
        SearchResponse response = new SearchResponse(new LinkedList<Hit<?>>());
        SearchContext searchContext = new SearchContext(renderContext, contentTemplateResolver);
        try {
            Locale locale = renderContext.getMainResource().getLocale();
            // A negative offset is clamped to 0 and a limit of zero or less becomes 5000, the
            // fixed fetch size. For example, offset -3 with limit 0 gives offset 0 and limit 5000.
            int offset = searchCriteria.getOffset() < 0 ? 0 : (int) searchCriteria.getOffset();
            int limit = searchCriteria.getLimit() <= 0 ? 5000 : (int) searchCriteria.getLimit();
            response.setOffset(offset);
            response.setLimit(limit);

            // Index names come from the type keys, the render workspace and either the requested
            // languages or the main resource locale.
            final String[] indices = getSearchedIndices(getTypeKeys(searchCriteria), searchCriteria, renderContext.getWorkspace(), locale).toArray(new String[0]);
            // The callback only prepares the request builder; execution happens later in
            // executeElasticSearchQuery. DFS_QUERY_THEN_FETCH first gathers term statistics from
            // all shards so that scores from different indices can be compared.
            SearchRequestBuilder searchRequestBuilder = esClientService.doReadInElasticSearch(new ESClientService.ESCallback<SearchRequestBuilder>() {
                @Override
                protected SearchRequestBuilder doInES(TransportClient client) {
                    return client.prepareSearch(indices)
                            .setSearchType(SearchType.DFS_QUERY_THEN_FETCH);
                }
            });

            // Only ESConstants.REQUIRED_FIELDS are returned as stored fields for each hit.
            SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource().storedFields(ESConstants.REQUIRED_FIELDS);

            // most of the fields are in the nested type, so queries need to be issued against it and interactions between
            // parent query fields and nested query fields necessitate inner hits.
            // The inner hits are used in order to display the highlights below parent search result
            InnerHitBuilder innerHitBuilder = new InnerHitBuilder();
            // Lets indices without the nested mapping take part in the search instead of failing
            // it.
            innerHitBuilder.setIgnoreUnmapped(true);
            // Highlights on the nested all-text field come back inside the inner hits, next to the
            // parent hit.
            innerHitBuilder.setHighlightBuilder(getHighlightBuilder("jfs:nodes.jfs:all.i18n"));


            // The nested documents must match the text and property query and pass the author,
            // date, content type and ACL filters, all on "jfs:nodes." fields. The same filter is
            // handed to the facet handlers.
            QueryBuilder nestedNodeFilter = QueryBuilders.boolQuery()
                    .must(createQueryBuilder("jfs:nodes.", searchCriteria))
                    .filter(createFilterBuilder("jfs:nodes.", searchCriteria, renderContext));


            // ScoreMode.Avg gives the parent hit the average score of its matching nested
            // documents.
            QueryBuilder nestedQuery = QueryBuilders.nestedQuery("jfs:nodes", nestedNodeFilter, ScoreMode.Avg).ignoreUnmapped(true).innerHit(innerHitBuilder);

            // Only should clauses and no must, so a document matches when the nested query matches
            // or, if present, the parent text query matches.
            BoolQueryBuilder mainQuery = QueryBuilders.boolQuery()
                    .should(nestedQuery);

            // Null when property constraints are present or when no term applies to the
            // parent-level fields; then only the nested branch can match.
            QueryBuilder parentQueryBuilder =  createParentQueryBuilder(searchCriteria);
            if (parentQueryBuilder != null) {
                // Term/Simple query
                mainQuery.should(QueryBuilders.boolQuery().must(parentQueryBuilder)
                        .filter(createFilterBuilder("", searchCriteria, renderContext)));
            }

            // Every hit must satisfy the main text query and the facet constraints and pass the
            // parent filter. The filter clause restricts matches without adding to the score.
            QueryBuilder parentQuery = QueryBuilders.boolQuery()
                    .must(mainQuery)
                    .must(mainFacetQuery)
                    .filter(createParentQueryFilterBuilder(searchCriteria, renderContext, searchContext));

            sourceBuilder.query(parentQuery);
            // Parent-level highlights cover the same two all-text fields that the nested and
            // parent text queries search.
            sourceBuilder.highlighter(getHighlightBuilder("jfs:all.i18n", "jfs:globalAll.jfs:all.i18n"));

            // Facet aggregations are attached to sourceBuilder here. The returned FacetData keeps
            // what each handler needs later to read its aggregation from the response.
            Collection<FacetData> facetDatas = modifyForFacetsIfNeeded(sourceBuilder, searchCriteria, nestedNodeFilter);
            searchRequestBuilder.setSource(sourceBuilder);

            // With no orderings this yields a single descending score sort.
            for (SortBuilder<?> sortBuilder : getSortBuilders(searchCriteria)) {
                searchRequestBuilder.addSort(sortBuilder);

            }

            logger.debug("Executing search over indexes {} using query:\n{}", indices, sourceBuilder);

            // Hits are appended directly to response.getResults(), and the faceted results are
            // also set on the same response.
            executeElasticSearchQuery(response, searchRequestBuilder, response.getResults(), renderContext, facetDatas);

            if (logger.isDebugEnabled()) {
                logger.debug("Search finished in {} ms and has {} results", System.currentTimeMillis() - startTime, response.getResults().size());
            }
        } catch (ElasticsearchException e) {
            logElasticsearchError(e);
        } catch (Exception e) {
            logger.error("Error while trying to perform a search", e);
        }
        return response;
    }

    private void executeElasticSearchQuery(SearchResponse response, SearchRequestBuilder searchRequestBuilder, List<Hit<?>> results, RenderContext renderContext, Collection<FacetData> facetDatas) {
        // The fetch size is always 5000, whatever the limit. Explanations are requested only in
        // development mode.
        final org.elasticsearch.action.search.SearchResponse elasticSearchResponse = searchRequestBuilder.setSize(5000)
                .setExplain(SettingsBean.getInstance().isDevelopmentMode()).execute().actionGet();

        // Extract hits from the search result
        int count = 0;
        // addedNodes drops repeated Elasticsearch ids, addedHits keys accepted hits by link, and
        // hitsToAdd buffers built hits until the next flush.
        Set<String> addedNodes = new HashSet<>();
        Map<String, Hit<?>> addedHits = new HashMap<>();
        List<Hit<?>> hitsToAdd = new ArrayList<>();
        // The number of distinct links needed before processing can stop. For example, offset 10
        // and limit 20 give 30.
        long requiredHits = response.getLimit() + response.getOffset();
        SearchHits hits = elasticSearchResponse.getHits();
        long totalHitsSize = hits.getTotalHits();
        for (SearchHit searchHit : hits) {
            // Counts every hit read, including repeated ids, and serves as the denominator of the
            // approximate count.
            count++;
            String id = searchHit.getId();
            if (addedNodes.add(id)) {
                if (processHit(searchHit, response, addedHits, hitsToAdd, results, requiredHits, renderContext)) {
                    if (totalHitsSize > 0) {
                        // Set only when the loop stops early and the reported total is positive.
                        // count is at least 1 here, because it is incremented before processHit.
                        response.setApproxCount(calculateApproxCount(totalHitsSize, addedHits.size(), count));
                    }
                    break; // Abort since we've already got enough hits
                }
            }
        }

        Collection<SearchResponse.FacetedResult> facetedResults = getFacetedResults(elasticSearchResponse, facetDatas);
        response.setFacetedResults(facetedResults);

        // Flushes the hits still buffered when the loop ran out before requiredHits distinct links
        // were reached.
        if (!hitsToAdd.isEmpty()) {
            addHitsToResults(hitsToAdd, results, addedHits, response.getOffset());
        }
    }

    /**
     * Each ordering becomes a score sort or a field sort with the requested direction. Orderings
     * whose operand is neither SCORE nor PROPERTY leave o null and are skipped.
     */
    private List<SortBuilder<?>> getSortBuilders(SearchCriteria params) {
        List<SortBuilder<?>> sortBuilders = new LinkedList<>();
        if (params.getOrderings().isEmpty()) {
            sortBuilders.add(SortBuilders.scoreSort().order(SortOrder.DESC));
        } else {
            for (SearchCriteria.Ordering ordering : params.getOrderings()) {
                SortBuilder<?> o = null;
                if (ordering.getOperand() == SearchCriteria.Ordering.Operand.SCORE) {
                    o = SortBuilders.scoreSort();
                } else if (ordering.getOperand() == SearchCriteria.Ordering.Operand.PROPERTY) {
                    // Audit properties map to parent-level fields; every other property maps under
                    // "jfs:nodes.". For example, jcr:created becomes "jfs:created", while a
                    // property outside the six becomes "jfs:nodes." plus its field name and is
                    // sorted with nested path "jfs:nodes".
                    String propertyName = getPropertyNameInES(Utils.getPropertyFieldName(ordering.getPropertyName()));
                    o = SortBuilders.fieldSort(propertyName);
                    if(StringUtils.startsWith(propertyName, "jfs:nodes.")) {
                        ((FieldSortBuilder)o).setNestedPath("jfs:nodes");
                    }
                }
                if (o != null) {
                    o.order(ordering.getOrder() == SearchCriteria.Ordering.Order.ASCENDING ? SortOrder.ASC : SortOrder.DESC);
                    sortBuilders.add(o);
                }
            }
        }
        return sortBuilders;
    }


    /**
     * Retrieve the property name in ES configuration
     *
     * @param propertyFieldName property to sort on
     * @return property field name
     */
    private String getPropertyNameInES(String propertyFieldName) {
        // Six audit properties are stored on the parent document under jfs: names, and all other
        // names are assumed to be nested. A null argument throws NullPointerException from the
        // string switch.
        String propertyName;
        switch (propertyFieldName) {
            case "jcr:lastModifiedBy":
                propertyName = "jfs:lastModifiedBy";
                break;
            case "jcr:createdBy":
                propertyName = "jfs:createdBy";
                break;
            case "jcr:lastModified":
                propertyName = "jfs:lastModified";
                break;
            case "jcr:created":
                propertyName = "jfs:created";
                break;
            case "j:lastPublished":
                propertyName = "jfs:lastPublished";
                break;
            case "j:lastPublishedBy":
                propertyName = "jfs:lastPublishedBy";
                break;
            default:
                propertyName = new StringBuilder("jfs:nodes").append(".").append(propertyFieldName).toString();
        }
        return propertyName;
    }

    /**
     * Returns true when the caller should stop reading hits. A buildHit or flush failure is logged
     * and the hit skipped, and false is returned so the loop goes on.
     */
    private boolean processHit(SearchHit searchHit, SearchResponse response, Map<String, Hit<?>> addedHits, List<Hit<?>> hitsToAdd, List<Hit<?>> results, long requiredHits, RenderContext renderContext) {
        boolean stopProcessing = false;
        try {
            Hit<?> hit = buildHit(searchHit, renderContext);
            hitsToAdd.add(hit);

            // Add the collected hits to the results once enough hits have been gathered
            if (hitsToAdd.size() + addedHits.size() >= requiredHits) {
                addHitsToResults(hitsToAdd, results, addedHits, response.getOffset());
                hitsToAdd.clear();
                if (addedHits.size() >= requiredHits) {
                    /* We've got enough results so let's return them. */
                    response.setHasMore(true);
                    stopProcessing = true;
                }
            }
        } catch (Exception e) {
            // Failed to resolve properties of this hit, skip it
            logger.warn("Error resolving search hit", e);
        }
        return stopProcessing;
    }

    /**
     * Each field gets the configured fragment size and count, is highlighted only where the query
     * matched that field, and orders its fragments by score. The pre and post tags apply to every
     * field.
     */
    private HighlightBuilder getHighlightBuilder(String... fieldNames) {
        HighlightBuilder b = SearchSourceBuilder.highlight();
        for (String fieldName : fieldNames) {
            b.field(fieldName, highlightFieldFragmentSize, highlightFieldNumberOfFragments).requireFieldMatch(true)
                    .order("score");
        }
        b.preTags(highlightPreTag).postTags(highlightPostTag);
        return b;
    }

    /**
     * Estimates the total from the share of read hits that were accepted, then rounds up at a
     * scale picked by size. For example, totalHits 1000, addedHits 7 and count 9 give 7000 / 9 =
     * 777, rounded up to 780. totalHits 50000, addedHits 30 and count 40 give 37500, rounded up to
     * 38000.
     */
    private int calculateApproxCount(long totalHits, int addedHits, int count) {
        // This algorithm tries to guess the total count by assuming that the ratio of filtered hits compared
        // to the total number of hits is equivalent to what was returned at the end of the fetch phase
        int approxCount = (int) ((totalHits * addedHits) / count);
        // Round the approx count to an upper closest multiple of 10, 100 or 1000 depending of the count
        // to avoid giving a false accurate information by saying 123 results + 12 approx when it is more like
        // 123 + 100 approx
        approxCount = (int) Math.ceil(MathUtils.round(approxCount, approxCount < 1000 ? -1 : (approxCount < 10000 ? -2 : -3), 0));
        return approxCount;
    }

    /**
     * No definitions gives an empty set, which makes getFacetedResults return null. A definition
     * that no handler claims throws IllegalArgumentException, which ends the whole search in the
     * generic catch.
     */
    private Collection<FacetData> modifyForFacetsIfNeeded(SearchSourceBuilder sourceBuilder, SearchCriteria searchCriteria, QueryBuilder nestedNodesFilter) throws RepositoryException {
        Collection<SearchCriteria.BaseFacetDefinition> facetDefinitions = searchCriteria.getFacetDefinitions();
        if (facetDefinitions == null || facetDefinitions.isEmpty()) {
            return Collections.emptySet();
        }

        LinkedList<FacetData> facetDatas = new LinkedList<>();
        for (SearchCriteria.BaseFacetDefinition facetDefinition : facetDefinitions) {
            addFacetToQuery(sourceBuilder, facetDefinition, facetDatas, nestedNodesFilter);
        }
        return facetDatas;
    }

    /**
     * The order of facetHandlers decides which handler claims a definition that more than one
     * could handle.
     */
    private void addFacetToQuery(SearchSourceBuilder sourceBuilder, SearchCriteria.BaseFacetDefinition facetDefinition, Collection<FacetData> facetDatas, QueryBuilder nestedNodesFilter) {
        for (FacetHandler facetHandler : facetHandlers) {
            Object facetInfo = facetHandler.addToRequest(sourceBuilder, facetDefinition, nestedNodesFilter);
            if (facetInfo != null) {
                facetDatas.add(new FacetData(facetDefinition.getId(), facetInfo, facetHandler));
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported search facet of type " + facetDefinition.getClass().getName() + ": " + facetDefinition.toString());
    }

    /**
     * Each handler reads its own aggregation from the response using the info it returned from
     * addToRequest. The facet id then labels the extracted groups.
     */
    private Collection<SearchResponse.FacetedResult> getFacetedResults(org.elasticsearch.action.search.SearchResponse esResponse, Collection<FacetData> facetDatas) {
        if (facetDatas.isEmpty()) {
            return null;
        }
        LinkedList<SearchResponse.FacetedResult> result = new LinkedList<>();
        for (FacetData facetData : facetDatas) {
            Object facetInfo = facetData.getFacetInfo();
            FacetHandler facetHandler = facetData.getFacetHandler();
            List<SearchResponse.Facet> resultGroups = facetHandler.extractFromResponse(esResponse, facetInfo);
            result.add(new SearchResponse.FacetedResult(facetData.getId(), resultGroups));
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }

    /**
     * A missing index is logged at info, since it is expected before any content is indexed. Other
     * errors log only the detailed message at warn and the stack trace at debug.
     */
    private void logElasticsearchError(ElasticsearchException e) {
        if (e instanceof IndexNotFoundException) {
            IndexNotFoundException indexNotFoundException = (IndexNotFoundException) e;
            logger.info("Attempted to search an non-existing index " + indexNotFoundException.getIndex() + ". Make sure you have indexed contents before searching.");
        } else {
            logger.warn("An error occurred while searching using Elasticsearch, please look at the debug logs for more details: " + e.getDetailedMessage());
            logger.debug("An error occurred while searching!", e);
        }
    }

    /**
     * A hit is recorded only under its link. A second hit with an already seen link replaces the
     * map entry but is never appended to results a second time. A new hit is appended only once
     * the number of distinct links, counting this one, exceeds offset. With offset 0 every new
     * link is appended.
     */
    private void addHitsToResults(List<Hit<?>> collectedHits, List<Hit<?>> results, Map<String, Hit<?>> addedHits, long offset) {
        for (Hit<?> hit : collectedHits) {
            String id = hit.getLink();
            Hit<?> existing = addedHits.put(id, hit);
            if (existing == null) {
                // For example, with offset 10 the eleventh distinct link is the first hit appended
                // to results.
                if (addedHits.size() > offset) {
                    results.add(hit);
                }
            }
        }
    }

    /**
     * Explicitly requested languages win over the main resource locale, whose toString form, such
     * as en_US, is passed as the language.
     */
    private Collection<String> getSearchedIndices(String[] typeKeys, SearchCriteria searchCriteria, String workspaceName, Locale locale) {
        SearchCriteria.CommaSeparatedMultipleValue languages = searchCriteria.getLanguages();
        if (!languages.isEmpty()) {
            return esService.getReadIndices(typeKeys, workspaceName, languages.getValues());
        } else {
            return esService.getReadIndices(typeKeys, workspaceName, locale.toString());
        }
    }

    /**
     * This string-only variant always returns null; suggestions come only from the criteria-based
     * variant.
     */
    @Override
    @Deprecated
    public Suggestion suggest(String originalQuery, final RenderContext context, final int maxTerms) {
        return null;
    }

    /**
     * Only the first term is used, and criteria without any term throw IndexOutOfBoundsException
     * from get(0). Content indices are tried first on site search or when file search is off. File
     * indices are tried only if that produced nothing and file search is on or site search is off.
     * With neither flag set, content is tried first, then files.
     */
    @Override
    public Suggestion suggest(final SearchCriteria searchCriteria, final RenderContext context, final int maxTerms) {
        final SearchContext searchContext = new SearchContext(context, contentTemplateResolver);
        final String originalQuery = (searchCriteria.getTerms().get(0)).getTerm();
        if (StringUtils.isEmpty(originalQuery)) {
            return null;
        }
        String suggested = null;
        if (searchCriteria.isSiteSearch() || !searchCriteria.isFileSearch()) {
            suggested = getSuggestion(originalQuery, searchCriteria, "jfs:nodes.jfs:all.simple", context, TYPE_KEYS_CONTENT, searchContext);
        }
        if (suggested == null && (searchCriteria.isFileSearch() || !searchCriteria.isSiteSearch())) {
            suggested = getSuggestion(originalQuery, searchCriteria, "jfs:all.simple", context, TYPE_KEYS_FILE, searchContext);
        }
        return suggested != null ? new Suggestion(originalQuery, suggested, Collections.singletonList(suggested)) : null;
    }

    /**
     * Runs a term suggester, asking for one option per token, with size 0 so no hits are returned.
     * The query applies the parent filter of readability, ACL and path or site.
     */
    private String getSuggestion(final String originalQuery, final SearchCriteria searchCriteria, final String field, final RenderContext context, final String[] typeKeys, final SearchContext searchContext) {
        org.elasticsearch.action.search.SearchResponse suggestResponse;
        try {
            suggestResponse = esClientService.doReadInElasticSearch(new ESClientService.ESCallback<org.elasticsearch.action.search.SearchResponse>() {
                @Override
                protected org.elasticsearch.action.search.SearchResponse doInES(TransportClient client) {
                    SuggestBuilder suggestBuilder = new SuggestBuilder()
                            .addSuggestion("suggest", new TermSuggestionBuilder(field).size(1))
                            .setGlobalText(originalQuery);

                    Collection<String> indices = getSearchedIndices(typeKeys, searchCriteria, context.getWorkspace(), context.getMainResourceLocale());
                    return client.prepareSearch(indices.toArray(new String[0]))
                            .setQuery(createParentQueryFilterBuilder(searchCriteria, context, searchContext))
                            .setSize(0)
                            .suggest(suggestBuilder)
                            .execute().actionGet();
                }
            });
        } catch (ElasticsearchException e) {
            // Elasticsearch failures and a missing connection both yield null, so the caller can
            // fall back to the other index family; other exceptions propagate.
            logElasticsearchError(e);
            return null;
        } catch (ESNotConnectedException e) {
            logger.warn(e.getMessage(), e);
            return null;
        }

        List<String> suggestedTerms = new ArrayList<>();
        Suggest suggest = suggestResponse.getSuggest();
        // Each token of the query gives one entry. A token with an option is replaced by its first
        // option, and a token without one keeps its own text. For example, options for the first
        // of two tokens only give that option followed by the second token. A query with no
        // corrections therefore yields its own tokens joined by spaces.
        if (suggest != null) {
            TermSuggestion termSuggestion = suggest.getSuggestion("suggest");
            for (TermSuggestion.Entry entry : termSuggestion.getEntries()) {
                if (!entry.getOptions().isEmpty()) {
                    suggestedTerms.add(entry.getOptions().get(0).getText().toString());
                } else {
                    suggestedTerms.add(entry.getText().toString());
                }
            }
        }

        return CollectionUtils.isEmpty(suggestedTerms) ? null : StringUtils.join(suggestedTerms, " ");
    }

    /**
     * Called with the nested "jfs:nodes." prefix and with an empty prefix for the parent text
     * branch. Each non-empty criterion adds a must clause. The ACL goes in as a filter and is
     * skipped for root.
     */
    private BoolQueryBuilder createFilterBuilder(String fieldPrefix, SearchCriteria params, RenderContext renderContext) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

        if (StringUtils.isNotEmpty(params.getCreatedBy())) {
            boolQueryBuilder.must(QueryBuilders.termQuery(fieldPrefix + "jfs:createdBy", params.getCreatedBy()));
        }
        if (StringUtils.isNotEmpty(params.getLastModifiedBy())) {
            boolQueryBuilder.must(QueryBuilders.termQuery(fieldPrefix + "jfs:lastModifiedBy", params.getLastModifiedBy()));
        }
        // No date clause is added for a null date or one of type ANYTIME.
        if (shouldDateFilterBeCreated(params.getCreated())) {
            boolQueryBuilder.must(getDateFilter(params.getCreated(), fieldPrefix + "jfs:created"));
        }
        if (shouldDateFilterBeCreated(params.getLastModified())) {
            boolQueryBuilder.must(getDateFilter(params.getLastModified(), fieldPrefix + "jfs:lastModified"));
        }
        if (StringUtils.isNotEmpty(params.getFileType())) {
            boolQueryBuilder.must(QueryBuilders.termQuery(fieldPrefix + "jfs:contentType", params.getFileType()));
        }

        QueryBuilder aclFilter = createAclFilter(fieldPrefix, renderContext.getUser());
        if (aclFilter != null) {
            boolQueryBuilder.filter(aclFilter);
        }
        return boolQueryBuilder;
    }

    /**
     * Every parent hit must be readable and, unless the user is root, match the ACL. A file path
     * restriction takes precedence over a page path restriction. When neither is given, or the
     * page paths contain "/sites/", site restrictions apply instead.
     */
    private QueryBuilder createParentQueryFilterBuilder(SearchCriteria params, RenderContext renderContext, SearchContext searchContext) {
        BoolQueryBuilder parentQueryFilteBuilder = QueryBuilders.boolQuery();

        if (StringUtils.isNotEmpty(params.getNodeType())) {
            parentQueryFilteBuilder.must(new TermQueryBuilder("jfs:nodeType", params.getNodeType()));
        }

        parentQueryFilteBuilder.must(QueryBuilders.termQuery("jfs:readable", true));

        QueryBuilder aclFilter = createAclFilter("", renderContext.getUser());
        if (aclFilter != null) {
            parentQueryFilteBuilder.must(aclFilter);
        }

        Set<String> path = new HashSet<>();
        String pathField = null;
        boolean includeChildren = false;
        if (!params.getFilePath().isEmpty()) {
            Collections.addAll(path, params.getFilePath().getValues());
            pathField = "jfs:parentPath";
            includeChildren = params.getFilePath().isIncludeChildren();
        } else if (!params.getPagePath().isEmpty()) {
            pathField = "jfs:nodePath";
            Collections.addAll(path, params.getPagePath().getValues());
            // Ignore special case when all sites is selected
            if (path.contains("/sites/")) {
                path.clear();
            } else {
                includeChildren = params.getPagePath().isIncludeChildren();
            }
        }
        if (!path.isEmpty()) {
            if (includeChildren) {
                // With includeChildren, the term is matched against the .path_hierarchy subfield
                // instead of the plain path field.
                pathField += ".path_hierarchy";
            }
            BoolQueryBuilder pathRestrictionQueries = QueryBuilders.boolQuery();
            for (String p : path) {
                BoolQueryBuilder pathRestrictionQuery = QueryBuilders.boolQuery();
                QueryBuilder query = QueryBuilders.termQuery(pathField, p);
                pathRestrictionQuery.must(query);

                // Each path is paired with the main resource types displayable in the site that
                // the path belongs to.
                String siteKey = JCRContentUtils.getSiteKey(p);
                pathRestrictionQuery.must(createMainResourceTypesRestriction(siteKey, searchContext));
                pathRestrictionQueries.should(pathRestrictionQuery);

            }
            parentQueryFilteBuilder.must(pathRestrictionQueries);
        } else {
            SearchCriteria.CommaSeparatedMultipleValue sitesRestrictions = params.getSites();
            Set<String> sites = new LinkedHashSet<>();
            // An empty site restriction or the value "-all-" expands to every site name known to
            // the sites service. Each site adds a should clause pairing the origin site with that
            // site's displayable types.
            if (sitesRestrictions.isEmpty() || "-all-".equals(sitesRestrictions.getValue())) {
                sites.addAll(selvenoSitesService.getSitesNames());
            } else {
                Collections.addAll(sites, sitesRestrictions.getValues());
            }
            for (String site : sites) {
                final BoolQueryBuilder siteQuery = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termQuery("jfs:originSite", site))
                        .must(createMainResourceTypesRestriction(site, searchContext));
                parentQueryFilteBuilder.should(siteQuery);
            }
        }
        return parentQueryFilteBuilder;
    }

    /**
     * Terms query over the node types that SearchContext reports as displayable main resources for
     * the given site key.
     */
    private QueryBuilder createMainResourceTypesRestriction(String siteKey, SearchContext searchContext) {
        return QueryBuilders.termsQuery("jfs:nodeType", searchContext.getDisplayableMainResourceNodeTypes(siteKey));
    }

    /**
     * Root gets no ACL filter at all. Other users are matched on their own path plus every group
     * path returned for it. For example, a user path U with groups G1 and G2 gives [U, G1, G2].
     * Nested documents must also either have no jfs:aclRef or have one among these memberships.
     */
    private QueryBuilder createAclFilter(String fieldPrefix, SelvenoUser user) {
        QueryBuilder aclFilter;
        if (user.isRoot()) {
            aclFilter = null;
        } else {
            final List<String> groups = groupManager.getMembershipByPath(user.getLocalPath());
            String[] memberships = new String[groups.size() + 1];
            memberships[0] = user.getLocalPath();
            int i = 1;
            for (String group : groups) {
                memberships[i++] = group;
            }

            if (fieldPrefix.equals("jfs:nodes.")) {
                aclFilter = QueryBuilders.boolQuery()
                        .must(QueryBuilders.termsQuery(fieldPrefix + "jfs:acl", memberships))
                        .must(
                                QueryBuilders.boolQuery()
                                        .should(QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(fieldPrefix + "jfs:aclRef")))
                                        .should(QueryBuilders.termsQuery(fieldPrefix + "jfs:aclRef", memberships))
                        );
            } else {
                aclFilter = QueryBuilders.termsQuery(fieldPrefix + "jfs:acl", memberships);
            }
        }
        return aclFilter;
    }


    /**
     * False for a null date and for ANYTIME, so callers add no range clause in those cases.
     */
    private boolean shouldDateFilterBeCreated(SearchCriteria.DateValue date) {
        return date != null && date.getType() != SearchCriteria.DateValue.Type.ANYTIME;
    }

    /**
     * Relative types round "now" down to the start of the day and subtract the period. For
     * example, LAST_WEEK matches values from midnight today minus one week onward. Any other type
     * uses the explicit from and to dates as epoch milliseconds.
     */
    private static RangeQueryBuilder getDateFilter(SearchCriteria.DateValue value, String name) {
        switch (value.getType()) {
            case LAST_MONTH:
                return QueryBuilders.rangeQuery(name).from("now/1d-1M");
            case LAST_SIX_MONTHS:
                return QueryBuilders.rangeQuery(name).from("now/1d-6M");
            case LAST_THREE_MONTHS:
                return QueryBuilders.rangeQuery(name).from("now/1d-3M");
            case LAST_WEEK:
                return QueryBuilders.rangeQuery(name).from("now/1d-1w");
            case TODAY:
                return QueryBuilders.rangeQuery(name).from("now/1d");
            default:
                return QueryBuilders.rangeQuery(name).from(value.getFromAsDate().getTime()).to(value.getToAsDate().getTime());
        }
    }


    /**
     * Builds the optional parent-level text query. Property constraints turn it off entirely. On a
     * file search, terms of type ANY_WORD, EXACT_PHRASE or WITHOUT_WORDS are skipped. A bool query
     * with only should clauses needs one of them to match.
     */
    private QueryBuilder createParentQueryBuilder(SearchCriteria params) {
        if (!params.getPropertiesAll().isEmpty())
            return null;
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        boolean hasTerm = false;
        for (final SearchCriteria.Term textSearch : params.getTerms()) {
            if (!textSearch.isEmpty()
                    && (!isFileSearch(params) || !Arrays.asList(SearchCriteria.Term.MatchType.ANY_WORD, SearchCriteria.Term.MatchType.EXACT_PHRASE, SearchCriteria.Term.MatchType.WITHOUT_WORDS).contains(textSearch.getMatch()))) {
                String term = textSearch.getTerm();
                SearchCriteria.Term.SearchFields searchFields = textSearch.getFields();
                // Only terms containing ? or * lose their accents, and only when the term asks for
                // filtering.
                if (textSearch.isApplyFilter() && StringUtils.containsAny(textSearch.getTerm(), "?*")) {
                    term = TextUtils.removeAccents(textSearch.getTerm());
                }
                if (searchFields.isSiteContent() || doesNotWantSpecificFields(searchFields)) {
                    boolQueryBuilder.should(createTermQuery("", term, "jfs:globalAll.jfs:all.i18n", textSearch.getMatch()));

                    hasTerm = true;
                }
            }
        }
        return hasTerm ? boolQueryBuilder : null;
    }

    /**
     * Property constraints become required clauses, and term constraints become should clauses on
     * the same bool query.
     */
    private QueryBuilder createQueryBuilder(String fieldPrefix, SearchCriteria params) {
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        addPropertiesConstraints(params, fieldPrefix, boolQueryBuilder);
        addTermsConstraints(params, fieldPrefix, boolQueryBuilder);
        return boolQueryBuilder;
    }

    /**
     * Every term adds its should clauses to one shared builder, and minimumShouldMatch(1) applies
     * to all of them together. A match on any field of any term is therefore enough. For example,
     * a term limited to title and description adds two should clauses, and either one can match.
     */
    private void addTermsConstraints(SearchCriteria params, String fieldPrefix, BoolQueryBuilder boolQueryBuilder) {
        for (final SearchCriteria.Term textSearch : params.getTerms()) {
            if (textSearch.isEmpty()) {
                continue;
            }
            String term = textSearch.getTerm();
            SearchCriteria.Term.MatchType matchType = textSearch.getMatch();
            SearchCriteria.Term.SearchFields searchFields = textSearch.getFields();
            if (textSearch.isApplyFilter() && StringUtils.containsAny(textSearch.getTerm(), "?*")) {
                term = TextUtils.removeAccents(textSearch.getTerm());
            }

            boolean isFileSearch = isFileSearch(params);
            // The all-text field is searched for site content, for a term that names no specific
            // field, or for file content during a file search.
            if (searchFields.isSiteContent() || doesNotWantSpecificFields(searchFields) || (searchFields.isFileContent() && isFileSearch)) {
                boolQueryBuilder.should(createTermQuery(fieldPrefix, term, "jfs:all.i18n", matchType));
            }
            if (searchFields.isTitle()) {
                boolQueryBuilder.should(createTermQuery(fieldPrefix, term, "jfs:title", matchType));
            }
            if (searchFields.isDescription()) {
                boolQueryBuilder.should(createTermQuery(fieldPrefix, term, "jfs:description", matchType));
            }
            if (searchFields.isKeywords()) {
                boolQueryBuilder.should(createTermQuery(fieldPrefix, term, "jfs:keywords", matchType));
            }
            // Tags are searched only when a tagging service is set and the term has no wildcard,
            // and the term first passes through the tag handler.
            if (searchFields.isTags() && getTaggingService() != null && !StringUtils.containsAny(term, "?*")) {
                boolQueryBuilder.should(createTermQuery(fieldPrefix, getTaggingService().getTagHandler().execute(term), "jfs:tags", matchType));
            }
            // Both filename subfields are searched whenever the criteria count as a file search,
            // even if filename was not requested.
            if (searchFields.isFilename() || isFileSearch) {
                boolQueryBuilder.should(createTermQuery(fieldPrefix, term, "jfs:fileName.keyword", matchType));
                boolQueryBuilder.should(createTermQuery(fieldPrefix, term, "jfs:fileName.word_delimited", matchType));
            }
            boolQueryBuilder.minimumShouldMatch(1);
        }
    }

    /**
     * Each non-empty property adds one required clause. An unknown property type throws
     * IllegalArgumentException, which ends the search in its generic catch.
     */
    private void addPropertiesConstraints(SearchCriteria params, String fieldPrefix, BoolQueryBuilder boolQueryBuilder) {
        for (final SearchCriteria.NodeProperty property : params.getPropertiesAll()) {
            if (property.isEmpty()) {
                continue;
            }
            String prefixedPropertyName = fieldPrefix + Utils.getPropertyFieldName(property.getName());
            if (SearchCriteria.NodeProperty.Type.CATEGORY == property.getType()) {
                BoolQueryBuilder categoryBoolQuery = QueryBuilders.boolQuery();
                for (final String value : property.getCategoryValue().getValues()) {
                    addCategoryConstraints(categoryBoolQuery, prefixedPropertyName, value, property.getCategoryValue().isIncludeChildren());
                }
                boolQueryBuilder.must(categoryBoolQuery);
            } else if (SearchCriteria.NodeProperty.Type.DATE == property.getType()) {
                boolQueryBuilder.must(getDateFilter(property.getDateValue(), prefixedPropertyName));
            } else if (SearchCriteria.NodeProperty.Type.TEXT == property.getType()) {
                // A TEXT property with no values adds no constraint at all.
                if (property.getValues() != null && property.getValues().length > 0) {
                    BoolQueryBuilder propertyBoolQuery = QueryBuilders.boolQuery();
                    for (final String value : property.getValues()) {
                        // Constrained values are exact terms. Negative match types require that
                        // the field exists and equals none of the values. Positive types add each
                        // value as a should clause, so values A and B allow either one.
                        if (property.isConstrained()) {
                            TermQueryBuilder constrainedPropertyQuery = new TermQueryBuilder(prefixedPropertyName, value);
                            if (property.getMatch() == SearchCriteria.Term.MatchType.WITHOUT_WORDS || property.getMatch() == SearchCriteria.Term.MatchType.NO_EXACT_PROPERTY_VALUE) {
                                propertyBoolQuery.mustNot(constrainedPropertyQuery);
                                propertyBoolQuery.must(QueryBuilders.existsQuery(prefixedPropertyName));
                            } else {
                                propertyBoolQuery.should(constrainedPropertyQuery);
                            }
                        } else {
                            // Unconstrained values each become a required match, so every value
                            // must be satisfied. Exact match types switch to the .keyword
                            // subfield, and negative types also require that the field exists. The
                            // empty prefix is passed because the field name already carries its
                            // prefix.
                            if (property.getMatch() == SearchCriteria.Term.MatchType.WITHOUT_WORDS || property.getMatch() == SearchCriteria.Term.MatchType.NO_EXACT_PROPERTY_VALUE) {
                                propertyBoolQuery.must(QueryBuilders.existsQuery(prefixedPropertyName));
                            }
                            String valueFieldName = prefixedPropertyName;
                            if (property.getMatch() == SearchCriteria.Term.MatchType.NO_EXACT_PROPERTY_VALUE || property.getMatch() == SearchCriteria.Term.MatchType.EXACT_PROPERTY_VALUE) {
                                valueFieldName = prefixedPropertyName + "." + "keyword";
                            }
                            propertyBoolQuery.must(createTermQuery("", value, valueFieldName, property.getMatch()));
                        }
                    }
                    boolQueryBuilder.must(propertyBoolQuery);
                }
            } else if (SearchCriteria.NodeProperty.Type.BOOLEAN == property.getType()) {
                // Boolean.parseBoolean gives true only for "true" in any case, and false for every
                // other value, null included.
                boolQueryBuilder.must(new TermQueryBuilder(prefixedPropertyName, Boolean.parseBoolean(property.getValue())));
            } else {
                throw new IllegalArgumentException("Unknown document property type '" + property.getType() + "'");
            }
        }
    }

    /**
     * Resolves the category path with the current JCR user's rights. When it resolves to nothing,
     * or SelvenoException is thrown, a warning is logged and no clause is added for that value.
     */
    private void addCategoryConstraints(BoolQueryBuilder boolQueryBuilder, String name, String value, boolean includeChildren) {
        try {
            Category cat = Category.getCategoryByPath(value, JCRSessionFactory.getInstance().getCurrentUser());
            if (cat != null) {
                addCategoryConstraint(boolQueryBuilder, cat, name, includeChildren);
            } else {
                logger.warn("User " + JCRSessionFactory.getInstance().getCurrentUser().getUsername() + " has no right to read the category");
            }
        } catch (SelvenoException e) {
            logger.warn("Category: " + value + " could not be retrieved", e);
        }
    }

    /**
     * Adds the category id as a should clause and, with includeChildren, recurses depth-first so
     * that every descendant id is added to the same bool query.
     */
    private void addCategoryConstraint(BoolQueryBuilder boolQueryBuilder, Category category, String name, boolean includeChildren) throws SelvenoException {
        boolQueryBuilder.should(new TermQueryBuilder(name, category.getID()));
        if (includeChildren) {
            List<Category> childs = category.getChildCategories();
            if (childs != null && !childs.isEmpty()) {
                for (Category childCategory : childs) {
                    addCategoryConstraint(boolQueryBuilder, childCategory, name, true);
                }
            }
        }
    }

    /**
     * Maps the match type to a query on prefix plus field. For example, ALL_WORDS with "red car"
     * requires both tokens, while ANY_WORD needs either. WITHOUT_WORDS and NO_EXACT_PROPERTY_VALUE
     * wrap their query in must_not. AS_IS parses the term as query string syntax with AND as the
     * default operator. Any other type throws IllegalArgumentException.
     */
    private QueryBuilder createTermQuery(String fieldPrefix, String term, String fieldInIndex, SearchCriteria.Term.MatchType matchType) {
        QueryBuilder queryBuilder;
        String field = fieldPrefix + fieldInIndex;
        if (SearchCriteria.Term.MatchType.ANY_WORD == matchType) {
            queryBuilder = QueryBuilders.matchQuery(field, term).operator(Operator.OR);
        } else if (SearchCriteria.Term.MatchType.ALL_WORDS == matchType) {
            queryBuilder = QueryBuilders.matchQuery(field, term).operator(Operator.AND);
        } else if (SearchCriteria.Term.MatchType.EXACT_PHRASE == matchType) {
            queryBuilder = QueryBuilders.matchPhraseQuery(field, term);
        } else if (SearchCriteria.Term.MatchType.WITHOUT_WORDS == matchType) {
            queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.matchQuery(field, term));
        } else if (SearchCriteria.Term.MatchType.AS_IS == matchType) {
            queryBuilder = QueryBuilders.queryStringQuery(term).defaultField(field).defaultOperator(Operator.AND);
        } else if (SearchCriteria.Term.MatchType.EXACT_PROPERTY_VALUE == matchType) {
            queryBuilder = QueryBuilders.boolQuery().should(QueryBuilders.termQuery(field, term));
        } else if (SearchCriteria.Term.MatchType.NO_EXACT_PROPERTY_VALUE == matchType) {
            queryBuilder = QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(field, term));
        } else {
            throw new IllegalArgumentException("Unsupported match type: " + matchType);
        }
        return queryBuilder;
    }

    /**
     * Any exception from ESHit construction is caught and logged by processHit, and that hit is
     * skipped.
     */
    private Hit<?> buildHit(SearchHit row, RenderContext context) {
        return new ESHit(row, context);
    }

    /**
     * True only when none of the six specific field flags is set; the site content flag is not one
     * of them.
     */
    private boolean doesNotWantSpecificFields(SearchCriteria.Term.SearchFields searchFields) {
        return !searchFields.isTags()
                && !searchFields.isFileContent()
                && !searchFields.isDescription()
                && !searchFields.isTitle()
                && !searchFields.isKeywords()
                && !searchFields.isFilename();
    }

    /**
     * Criteria without site search count as file search as well, so the default case gets the
     * filename fields and the file-search term filtering.
     */
    private boolean isFileSearch(SearchCriteria params) {
        return params.isFileSearch() || !params.isSiteSearch();
    }

    /**
     * Read in addTermsConstraints, where a null service turns tag searching off.
     */
    public TaggingService getTaggingService() {
        return taggingService;
    }

    public void setTaggingService(TaggingService taggingService) {
        this.taggingService = taggingService;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Depends only on the static license check, not on connection state or configuration.
     */
    @Override
    public boolean isEnabled() {
        return ESSettingsService.isAllowedByLicense();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setHighlightFieldFragmentSize(int highlightFieldFragmentSize) {
        this.highlightFieldFragmentSize = highlightFieldFragmentSize;
    }

    public void setHighlightFieldNumberOfFragments(int highlightFieldNumberOfFragments) {
        this.highlightFieldNumberOfFragments = highlightFieldNumberOfFragments;
    }

    public void setGroupManager(SelvenoGroupManagerService groupManager) {
        this.groupManager = groupManager;
    }

    public void setSelvenoSitesService(SelvenoSitesService selvenoSitesService) {
        this.selvenoSitesService = selvenoSitesService;
    }

    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void setEsService(ESService esService) {
        this.esService = esService;
    }


    public void setContentTemplateResolver(ContentTemplateResolver contentTemplateResolver) {
        this.contentTemplateResolver = contentTemplateResolver;
    }

    public void setHighlightPreTag(String highlightPreTag) {
        this.highlightPreTag = highlightPreTag;
    }

    public void setHighlightPostTag(String highlightPostTag) {
        this.highlightPostTag = highlightPostTag;
    }

    public void setFacetHandlers(Collection<FacetHandler> facetHandlers) {
        this.facetHandlers = facetHandlers;
    }

    /**
     * Pairs a facet id with the handler that claimed it and the opaque info that handler returned,
     * so the same handler parses its own aggregation from the response.
     */
    private static class FacetData {
        private Object facetInfo;
        private FacetHandler facetHandler;
        private String id;

        public FacetData(String id, Object facetInfo, FacetHandler facetHandler) {
            this.id = id;
            this.facetInfo = facetInfo;
            this.facetHandler = facetHandler;
        }

        public Object getFacetInfo() {
            return facetInfo;
        }

        public FacetHandler getFacetHandler() {
            return facetHandler;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Adds facet definitions to the criteria at the start of each search, before the aggregations
     * are built.
     */
    public void setFacetDefinitionProcessor(FacetDefinitionProcessor facetDefinitionProcessor) {
        this.facetDefinitionProcessor = facetDefinitionProcessor;
    }

    /**
     * Turns the active facet selections into required clauses of the main query at the start of
     * each search.
     */
    public void setActiveFacetProcessor(ActiveFacetProcessor activeFacetProcessor) {
        this.activeFacetProcessor = activeFacetProcessor;
    }
}
