/*
 * For each category UUID queued on the indexer, searches the write indices for documents whose
 * top-level node or any nested subnode uses that category, through jgql:categorized or through any
 * mapped property the config marks as a category. It scrolls through all matches. For each hit it
 * reloads the nodes from JCR and asks JSONNodeGenerator for fresh category data. The result is
 * queued on the indexer's bulk processor as a stored-script update through the inherited
 * runUpdateScript. The ESIndexer passed in supplies every piece of shared state: the pending
 * categories, workspace, sessions, write indices, client service and bulk processor.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.NestedQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.indexer.generator.JSONNodeGenerator;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.util.Utils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.nodetypes.ExtendedItemDefinition;
import org.selveno.services.content.nodetypes.ExtendedPropertyDefinition;
import org.selveno.utils.LanguageCodeConverters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for handling category changes on {@link ESIndexer}.
 */
final class ESIndexerCategoryChangedHandler extends ESIndexerNodeHandler {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexerCategoryChangedHandler.class);

    /**
     * Caps the inner hits returned per nested property path in one document. Subnodes past the
     * first 100 matches for a property are not returned as inner hits, so processAffectedNode does
     * not re-check them.
     */
    public static final int MAX_INNER_HITS_PER_CATEGORY_USAGE_PER_DOC = 100;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ESIndexerCategoryChangedHandler() {
    }

    static void handleCategoryChanges(ESIndexer esIndexer) {
        Set<String> categoriesToProcess = esIndexer.getCategoriesToProcess();
        // With no pending categories, no config lookup and no Elasticsearch request is made.
        if (categoriesToProcess.isEmpty()) {
            return;
        }
        logger.info("Handling {} category changes.", categoriesToProcess.size());
        List<String> categoryProperties = new ArrayList<>();
        // jgql:categorized is added before the config lookup, so the query still covers it when
        // the lookup below fails.
        categoryProperties.add("jgql:categorized");
        try {
            Set<ExtendedPropertyDefinition> mappedProperties = esIndexer.getEsConfig().getContentMappedNodeTypesAndProperties();
            mappedProperties.addAll(esIndexer.getEsConfig().getFileMappedNodeTypesAndProperties());
            // Only names are kept. For example, with one mapped category property "tags" the list
            // becomes [jgql:categorized, tags], and both builders below add one clause per entry.
            categoryProperties.addAll(mappedProperties.stream().filter(Utils::isCategory).map(ExtendedItemDefinition::getName).collect(Collectors.toList()));
        } catch (ESNotConfiguredException e) {
            // A missing configuration is logged and processing continues with jgql:categorized
            // alone.
            logger.warn("Elasticsearch is not configured {}", e.getMessage(), e);
        }

        for (String categoryNodeUUID : categoriesToProcess) {
            BoolQueryBuilder mainQuery = QueryBuilders.boolQuery();
            // The workspace filter is a non-scoring clause that every hit must pass.
            mainQuery.filter(QueryBuilders.termQuery("jgql:workspace", esIndexer.getWorkspace()));
            buildMainNestedQuery(categoryNodeUUID, categoryProperties, mainQuery);
            buildInnerHitsNestedQuery(categoryNodeUUID, categoryProperties, mainQuery);
            // With a filter clause present, should clauses would otherwise be optional. Requiring
            // one means a hit must reference the category in at least one of the 2×N nested
            // clauses, for example 4 clauses for two properties.
            mainQuery.minimumShouldMatch(1);
            // The write indices are read again for each category rather than once per call.
            String[] indices = esIndexer.getService().getWriteIndices().toArray(new String[0]);
            executeQuery(esIndexer, indices, mainQuery, categoryProperties, categoryNodeUUID);
        }
    }

    /**
     * Adds one nested should clause per property, matching the category UUID on the top-level
     * <property>.uuid field. ScoreMode.None is used because scores are never read.
     */
    private static void buildMainNestedQuery(String uuid, List<String> categoryProperties, BoolQueryBuilder mainQuery) {
        for (String categoryProperty : categoryProperties) {
            MatchQueryBuilder matchQueryBuilder = QueryBuilders.matchQuery(categoryProperty + ".uuid", uuid);
            mainQuery.should(QueryBuilders.nestedQuery(categoryProperty, matchQueryBuilder, ScoreMode.None));
        }
    }

    /**
     * Adds a second set of should clauses on jgql:nodes.<property>, the subnodes indexed inside
     * the document. Each clause carries an inner-hit request, so the response reports which
     * jgql:nodes entries matched.
     */
    private static void buildInnerHitsNestedQuery(String uuid, List<String> categoryProperties, BoolQueryBuilder mainQuery) {
        for (String categoryProperty : categoryProperties) {
            String nestedPath = "jgql:nodes." + categoryProperty;
            MatchQueryBuilder matchQueryBuilder = QueryBuilders.matchQuery(nestedPath + ".uuid", uuid);
            NestedQueryBuilder nestedQueryBuilder = QueryBuilders.nestedQuery(nestedPath, matchQueryBuilder, ScoreMode.None);
            InnerHitBuilder innerHitBuilder = new InnerHitBuilder();
            innerHitBuilder.setIgnoreUnmapped(true);
            innerHitBuilder.setSize(MAX_INNER_HITS_PER_CATEGORY_USAGE_PER_DOC);
            nestedQueryBuilder.innerHit(innerHitBuilder);
            mainQuery.should(nestedQueryBuilder);
        }
    }

    /**
     * Runs a scrolled search through the client service's write callback and hands each page of
     * hits to processAffectedNode. Failures for one category do not stop the outer loop from
     * trying the next category.
     */
    private static void executeQuery(ESIndexer esIndexer, String[] indices, QueryBuilder query, List<String> categoryProperties, String categoryNodeUUID) {
        esIndexer.getEsClientService().doWriteInElasticSearch(new ESClientService.ESCallback<Void>() {
            @Override
            protected Void doInES(RestHighLevelClient client) {
                SearchRequest searchRequest = new SearchRequest(indices);
                // Only these source fields are fetched. processAffectedNode reads the top-level
                // path, workspace, language and the jgql:nodes list, which it indexes by inner-hit
                // offset.
                String[] includes = new String[]{
                        "jgql:nodePath",
                        "jgql:workspace",
                        "jgql:language",
                        "jgql:nodes.jgql:id",
                        "jgql:nodes.jgql:nodePath",
                        "jgql:nodes.jgql:referencer",
                        "jgql:nodes.jgql:referencerParentPath",
                };

                SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                        .fetchSource(includes, new String[0])
                        .query(query)
                        .size(ESConstants.SCROLL_PAGE_SIZE);

                // Each scroll context is kept alive for five minutes, and the time is renewed on
                // every scroll request below.
                TimeValue timeValue = new TimeValue(5, TimeUnit.MINUTES);
                searchRequest.source(sourceBuilder)
                        .scroll(timeValue);
                SearchResponse sr = null;
                List<String> scrollIds = new LinkedList<>();
                try {
                    sr = client.search(searchRequest, RequestOptions.DEFAULT);
                    // The first page is handled before any check, even when it is empty. The loop
                    // ends as soon as a scroll request returns a page with no hits.
                    do {
                        ESIndexerCategoryChangedHandler.logger.info("ES query for category {} usage found {} documents", categoryNodeUUID, sr.getHits().getHits().length);
                        handleHits(sr, categoryProperties);
                        SearchScrollRequest scrollRequest = new SearchScrollRequest();
                        scrollRequest.scrollId(sr.getScrollId());
                        scrollRequest.scroll(timeValue);
                        // Every scroll id seen is collected, and the final one is added after the
                        // loop, so all of them are released by a single clear-scroll call.
                        scrollIds.add(sr.getScrollId());
                        sr = client.scroll(scrollRequest, RequestOptions.DEFAULT);
                    } while (sr.getHits().getHits().length != 0);
                    scrollIds.add(sr.getScrollId());
                    ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                    clearScrollRequest.setScrollIds(scrollIds);
                    client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    ESIndexerCategoryChangedHandler.logger.error("Error while updating categories: {}", e.getMessage(), e);
                }
                return null;
            }

            // Failures are handled per hit, so one bad node does not stop the page. A path that no
            // longer exists is only logged at debug, while other repository errors are logged as
            // errors.
            private void handleHits(SearchResponse sr, List<String> categoryProperties) {
                for (SearchHit hit : sr.getHits().getHits()) {
                    try {
                        processAffectedNode(esIndexer, hit, categoryProperties);
                    } catch (PathNotFoundException ex) {
                        ESIndexerCategoryChangedHandler.logger.debug("Failed to process affected node due to {}", ex.getMessage());
                    } catch (RepositoryException ex) {
                        ESIndexerCategoryChangedHandler.logger.error("Failed to process affected node due to {}", ex.getMessage(), ex);
                    }
                }
            }

            // Builds the script params: "categories" maps a node identifier to its category data,
            // and "categoryProperties" lists the searched properties. The document's top-level
            // node is checked first, then each subnode reported by the inner hits of any searched
            // property.
            private void processAffectedNode(ESIndexer esIndexer, SearchHit hit, List<String> categoryProperties) throws RepositoryException {
                Map<String, Object> params = new HashMap<>();
                Map<String, List<Map<String, Object>>> affectedNodes = new HashMap<>();
                params.put("categories", affectedNodes);
                params.put("categoryProperties", categoryProperties);

                Map<String, Object> source = hit.getSourceAsMap();
                String path = (String) source.get("jgql:nodePath");
                String hitWorkspace = (String) source.get("jgql:workspace");
                List jgqlNodes = (List) source.get("jgql:nodes");
                String language = (String) source.get("jgql:language");
                // Hits from another workspace are skipped, on top of the workspace filter already
                // in the query.
                boolean sameWorkspace = hitWorkspace.equals(esIndexer.getWorkspace());
                if (!sameWorkspace) {
                    return;
                }
                // The session is opened for the hit's language so that JCR reads the node in that
                // locale.
                JCRSessionWrapper session = esIndexer.getSystemSession(hitWorkspace, LanguageCodeConverters.languageCodeToLocale(language));
                JCRNodeWrapper node = session.getNode(path);
                // The top-level node is checked for every searched property, not only the one that
                // matched.
                for (String categoryProperty : categoryProperties) {
                    checkIfNodeIsAffected(affectedNodes, language, node, categoryProperty);
                }

                Map<String, SearchHits> innerHits = hit.getInnerHits();
                for (String innerHitProperty : categoryProperties) {
                    // Matches the nested path built for each property in buildInnerHitsNestedQuery.
                    String innerHitKey = "jgql:nodes." + innerHitProperty;
                    if (innerHits != null && innerHits.containsKey(innerHitKey)) {
                        for (SearchHit innerHit : innerHits.get(innerHitKey)) {
                            // The nested offset is the position of the matching entry inside the
                            // jgql:nodes array of the fetched source. For example, offset 2
                            // selects the third entry, whose jgql:id is then resolved in JCR.
                            Map<String, Object> jgqlNode = (Map<String, Object>) jgqlNodes.get(innerHit.getNestedIdentity().getOffset());
                            if (jgqlNode.get("jgql:id").equals(node.getIdentifier())) {
                                // excluded the top level node itself
                                continue;
                            }
                            // Each subnode is loaded by identifier rather than by path and is
                            // checked against every property.
                            JCRNodeWrapper nestedNode = session.getNodeByIdentifier((String) jgqlNode.get("jgql:id"));
                            for (String categoryProperty : categoryProperties) {
                                checkIfNodeIsAffected(affectedNodes, language, nestedNode, categoryProperty);
                            }
                        }
                    }
                }

                // checkIfNodeIsAffected gives every checked node a key, even with an empty list.
                // The top-level node is always checked at least for jgql:categorized, so the
                // update is queued for each processed hit, and the logged count includes nodes
                // with no category data.
                if (!affectedNodes.isEmpty()) {
                    ESIndexerCategoryChangedHandler.logger.info("Changes on category is affecting {} nodes, running updates of index now.", affectedNodes.size());
                    ESIndexerNodeHandler.runUpdateScript(esIndexer, hit, params);
                }
            }

            // put replaces any earlier entry when the new list is non-empty, while putIfAbsent
            // only records an empty list for a node not seen yet. For example, if jgql:categorized
            // yields data and a later property yields none, the jgql:categorized data stays. If a
            // later property also yields data, its list replaces the earlier one.
            private void checkIfNodeIsAffected(Map<String, List<Map<String, Object>>> affectedNodes, String language, JCRNodeWrapper node, String categoryProperty) throws RepositoryException {
                List<Map<String, Object>> needed = JSONNodeGenerator.indexCategoriesIfNeeded(node, language, categoryProperty);
                if (!needed.isEmpty()) {
                    affectedNodes.put(node.getIdentifier(), needed);
                } else {
                    affectedNodes.putIfAbsent(node.getIdentifier(), Collections.emptyList());
                }
            }
        });
    }
}
