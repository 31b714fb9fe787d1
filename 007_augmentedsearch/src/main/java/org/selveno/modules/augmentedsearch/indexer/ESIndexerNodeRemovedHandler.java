/*
 * Removes deleted content nodes from a workspace's Elasticsearch indices in two parts.
 * handleMainResourceToRemove builds, but does not execute, a delete-by-query for documents whose
 * own path_hierarchy field holds a removed path; it returns null when nothing is pending.
 * handleSubNodesToRemove scrolls through documents that contain such nodes only as nested entries,
 * groups the matching nested ids per index and main document, and queues one scripted update per
 * nested id on the indexer's bulk processor. The nested query excludes documents matched by the
 * main one, so the two parts never target the same document.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.document.DocumentField;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ESIndexerNodeRemovedHandler {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexerNodeRemovedHandler.class);

    private ESIndexerNodeRemovedHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The request is built inside the client service's write callback and handed back for the
     * caller to execute.
     */
    static DeleteByQueryRequest handleMainResourceToRemove(ESIndexer esIndexer, String[] indices) {
        if (esIndexer.getNodePathsToRemove().isEmpty()) {
            return null;
        }

        return esIndexer.getEsClientService().doWriteInElasticSearch(new ESClientService.ESCallback<DeleteByQueryRequest>() {
            @Override
            protected DeleteByQueryRequest doInES(RestHighLevelClient client) {

                DeleteByQueryRequest deleteQuery = new DeleteByQueryRequest(indices);

                // "proceed" makes version conflicts get counted in the response instead of
                // aborting the delete.
                deleteQuery.setConflicts("proceed");

                return deleteQuery.setQuery(getNodesToBeDeletedQuery(esIndexer.getNodePathsToRemove(), false, esIndexer.getWorkspace()));
            }
        });
    }

    /**
     * Nested ids are first gathered for all removed paths, then one update per id is added; the
     * target document id is rebuilt from the main id and workspace.
     */
    static void handleSubNodesToRemove(ESIndexer esIndexer, String[] indices) {
        if (esIndexer.getNodePathsToRemove().isEmpty()) {
            return;
        }

        for (MainResourceDocumentToBeUpdated mainResourceDocumentToBeUpdated : getMainResourcesDocumentToBeUpdated(
                esIndexer.getNodePathsToRemove(), indices, esIndexer.getWorkspace(), esIndexer.getEsClientService())) {
            for (String subNodeId : mainResourceDocumentToBeUpdated.getSubNodeIdsToDelete()) {
                esIndexer.getBulkProcessor().add(getDeleteSubNodeByIdRequest(mainResourceDocumentToBeUpdated.index,
                        mainResourceDocumentToBeUpdated.workspace, mainResourceDocumentToBeUpdated.mainResourceId, subNodeId,
                        "updateSelvenoNode", esIndexer.getService().getRetryOnConflict()));
            }
        }
    }

    /**
     * With subNodes false, matches documents whose own path_hierarchy field holds any removed
     * path. With subNodes true, matches documents having a nested entry with such a path and
     * returns those entries as inner hits.
     */
    private static QueryBuilder getNodesToBeDeletedQuery(Collection<String> nodePathsToRemove, boolean subNodes, String workspace) {
        TermsQueryBuilder removePathNodes = QueryBuilders.termsQuery("jgql:nodePath.path_hierarchy", nodePathsToRemove);

        if (!subNodes) {
            return QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("jgql:workspace", workspace)).must(removePathNodes);
        } else {
            //QUERY FOR SUB NODES
            BoolQueryBuilder removePathSubNodes = QueryBuilders.boolQuery();
            removePathSubNodes.should(QueryBuilders.termsQuery("jgql:nodes.jgql:nodePath.path_hierarchy", nodePathsToRemove));

            // The inner hits return only the stored nested ids. Their default name is the nested
            // path, which is the key handleHits reads. Their size is the default index limit
            // index.max_inner_result_window (100), instead of the default of three.
            QueryBuilder nestedQuery = QueryBuilders.nestedQuery("jgql:nodes", removePathSubNodes, ScoreMode.Avg).ignoreUnmapped(true)
                    .innerHit(new InnerHitBuilder().setStoredFieldNames(Collections.singletonList("jgql:nodes.jgql:id"))
                            .setIgnoreUnmapped(true).setSize(100));

            // mustNot drops documents that the main-resource delete already removes as a whole.
            return QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("jgql:workspace", workspace)).must(nestedQuery)
                    .mustNot(removePathNodes);
        }
    }

    /**
     * Builds a scripted upsert whose stored script receives the nested id to remove; the document
     * id joins the main id and workspace, so main id "abc" in workspace "live" targets "abc_live".
     */
    private static UpdateRequest getDeleteSubNodeByIdRequest(String index, String workspace, String mainNodeId, String subNodeId,
            String updateScriptStr, int retryOnConflict) {
        Map<String, Object> params = new HashMap<>();
        params.put("nested_node_id_to_remove", subNodeId);
        Script updateScript = new Script(ScriptType.STORED, null, updateScriptStr, params);
        return new UpdateRequest().index(index).id(mainNodeId + "_" + workspace).scriptedUpsert(true).script(updateScript)
                .upsert().retryOnConflict(retryOnConflict);
    }

    /**
     * The callback fills the map as a side effect; its values are read only after
     * doWriteInElasticSearch has returned.
     */
    private static Collection<MainResourceDocumentToBeUpdated> getMainResourcesDocumentToBeUpdated(Collection<String> nodePathsToRemove,
            String[] indices, String workspace, ESClientService esClientService) {

        Map<String, MainResourceDocumentToBeUpdated> subNodesToBeDeletedDictionnary = new HashMap<>();

        esClientService.doWriteInElasticSearch(new CustomESCallback(nodePathsToRemove, indices, subNodesToBeDeletedDictionnary, workspace));

        return subNodesToBeDeletedDictionnary.values();
    }

    /**
     * Collects the nested ids to remove from one main document; the set drops ids that repeat
     * across hits or scroll pages.
     */
    private static class MainResourceDocumentToBeUpdated {

        String index;

        String mainResourceId;

        String workspace;

        Set<String> subNodeIdsToDelete;

        MainResourceDocumentToBeUpdated(String index, String workspace, String mainResourceId) {
            this.index = index;
            this.workspace = workspace;
            this.mainResourceId = mainResourceId;
            this.subNodeIdsToDelete = new HashSet<>();
        }

        void addSubNodeIdToBeRemoved(String subNodePath) {
            this.subNodeIdsToDelete.add(subNodePath);
        }

        Set<String> getSubNodeIdsToDelete() {
            return this.subNodeIdsToDelete;
        }
    }

    /**
     * Fills the caller's dictionary, keyed by index and main id, from a scrolled nested search.
     */
    private static class CustomESCallback extends ESClientService.ESCallback<Void> {

        private Collection<String> nodePathsToRemove;
        private String[] indices;
        private String workspace;
        private Map<String, MainResourceDocumentToBeUpdated> subNodesToBeDeletedDictionnary;

        public CustomESCallback(Collection<String> nodePathsToRemove, String[] indices,
                Map<String, MainResourceDocumentToBeUpdated> subNodesToBeDeletedDictionnary, String workspace) {
            this.nodePathsToRemove = nodePathsToRemove;
            this.indices = indices;
            this.workspace = workspace;
            this.subNodesToBeDeletedDictionnary = subNodesToBeDeletedDictionnary;
        }

        @Override
        protected Void doInES(RestHighLevelClient client) {

            final SearchRequest searchRequest = new SearchRequest(indices);
            // Only path and id come from the source; the nested ids are read from the inner hits'
            // stored fields.
            String[] includes = new String[] { "jgql:nodePath", "jgql:id" };

            final SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource().fetchSource(includes, new String[0])
                    .query(getNodesToBeDeletedQuery(nodePathsToRemove, true, workspace)).size(ESConstants.SCROLL_PAGE_SIZE);

            TimeValue keepAlive = new TimeValue(ESConstants.SCROLL_TIMEOUT);

            searchRequest.scroll(keepAlive).source(sourceBuilder);

            List<String> scrollIds = new LinkedList<>();

            try {
                SearchResponse searchResponse = client.search(searchRequest, RequestOptions.DEFAULT);
                // The first page is handled before checking for more; paging stops at the first
                // empty page, and every scroll id collected, including the last, is cleared in one
                // request.
                do {
                    handleHits(searchResponse);

                    // Execute a next scroll search.
                    SearchScrollRequest scrollRequest = new SearchScrollRequest(searchResponse.getScrollId());
                    scrollRequest.scroll(keepAlive);
                    scrollIds.add(searchResponse.getScrollId());
                    searchResponse = client.scroll(scrollRequest, RequestOptions.DEFAULT);

                } while (searchResponse.getHits().getHits().length != 0);

                scrollIds.add(searchResponse.getScrollId());

                ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.setScrollIds(scrollIds);
                client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);

            } catch (IOException ex) {
                logger.error("Failed to to delete node(s) from index due to: {}", ex.getMessage(), ex);
            }

            return null;
        }

        /**
         * A dictionary entry is created the first time an index and main id are seen and reused
         * afterwards; index "idx1" with id "abc" uses key "idx1_abc", so equal ids in different
         * indices stay apart.
         */
        private void handleHits(SearchResponse searchResponse) {
            for (SearchHit hit : searchResponse.getHits().getHits()) {
                String mainResourceId = hit.getSourceAsMap().get("jgql:id").toString();

                String subNodesToBeDeletedKey = getSubNodeToBeDeletedKey(hit.getIndex(), mainResourceId);
                MainResourceDocumentToBeUpdated mainResourceDocumentToBeUpdated;

                if (!subNodesToBeDeletedDictionnary.containsKey(subNodesToBeDeletedKey)) {
                    mainResourceDocumentToBeUpdated = new MainResourceDocumentToBeUpdated(hit.getIndex(), workspace, mainResourceId);
                    subNodesToBeDeletedDictionnary.put(subNodesToBeDeletedKey, mainResourceDocumentToBeUpdated);
                } else {
                    mainResourceDocumentToBeUpdated = subNodesToBeDeletedDictionnary.get(subNodesToBeDeletedKey);
                }

                Map<String, SearchHits> innerHits = hit.getInnerHits();

                // Inner hits are read under the nested path name; a hit without them still adds
                // its document, but with no ids, so no update follows for it.
                if (innerHits != null && innerHits.containsKey("jgql:nodes")) {
                    for (int i = 0; i < innerHits.get("jgql:nodes").getHits().length; i++) {
                        SearchHit searchHit = innerHits.get("jgql:nodes").getHits()[i];
                        DocumentField idField = searchHit.getFields().get("jgql:nodes.jgql:id");
                        mainResourceDocumentToBeUpdated.addSubNodeIdToBeRemoved((String) idField.getValue());
                    }
                }
            }
        }

        private String getSubNodeToBeDeletedKey(String index, String mainResourcePath) {
            return index + "_" + mainResourcePath;
        }

    }
}
