/*
 * Rewrites Elasticsearch documents after content nodes have been moved in the repository.
 * handlePathMove scrolls through the workspace's documents whose nested path_hierarchy field holds
 * an old path. For each hit it maps old paths to new ones, recomputes ACLs from the repository
 * nodes at their new paths, and queues a scripted update on the indexer's bulk processor. A nested
 * node that ends up under a different displayable parent is instead scheduled on the indexer for
 * deletion at its old path and indexing at its new one. The helper methods share the per-hit maps
 * paths, acls and referencerParentPaths through the params map that the stored script receives.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.indexer.generator.ACLNodeData;
import org.selveno.modules.augmentedsearch.indexer.generator.ACLProcessor;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ESIndexerNodeMovedHandler {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexerNodeMovedHandler.class);

    private ESIndexerNodeMovedHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Does nothing when no moves are pending; otherwise the whole search-and-update pass runs
     * inside the client service's write callback.
     */
    static void handlePathMove(ESIndexer esIndexer) {
        if (esIndexer.getNodePathsToMove().isEmpty()) {
            return;
        }

        esIndexer.getEsClientService().doWriteInElasticSearch(new CustomESCallback(esIndexer));
    }


    /**
     * Holds the indexer for the whole pass; the pending moves, workspace, system session and bulk
     * processor all come from it.
     */
    private static class CustomESCallback extends ESClientService.ESCallback<Void> {

        private ESIndexer esIndexer;

        public CustomESCallback(ESIndexer esIndexer) {
            this.esIndexer = esIndexer;
        }

        @Override
        protected Void doInES(RestHighLevelClient client) {
            // One should clause per old path, so a document matches if any of its nested entries
            // has any moved path in its path_hierarchy field.
            BoolQueryBuilder subQuery = QueryBuilders.boolQuery();
            for (String toMove : esIndexer.getNodePathsToMove().keySet()) {
                subQuery.should(QueryBuilders.termQuery("jgql:nodes.jgql:nodePath.path_hierarchy", toMove));
            }

            // ignoreUnmapped keeps indices without a jgql:nodes nested mapping from failing the
            // search; ScoreMode.None because only matching matters here, not scoring.
            QueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("jgql:workspace", esIndexer.getWorkspace()))
                    .must(
                            QueryBuilders.nestedQuery("jgql:nodes", subQuery, ScoreMode.None)
                                    .ignoreUnmapped(true)
                    );

            String[] indices = esIndexer.getService().getWriteIndices().toArray(new String[0]);
            // Only the path, workspace, ACL, role and reference fields that
            // updateNodesAffectedByMove reads are fetched.
            String[] includes = new String[] { "jgql:nodePath", "jgql:parentPath", "jgql:workspace", "jgql:acl", "jgql:roles",
                    "jgql:nodes.jgql:id", "jgql:nodes.jgql:nodePath", "jgql:nodes.jgql:parentPath", "jgql:nodes.jgql:referencer",
                    "jgql:nodes.jgql:acl", "jgql:nodes.jgql:roles", "jgql:nodes.jgql:referencerParentPath"};
            TimeValue keepAlive = new TimeValue(ESConstants.SCROLL_TIMEOUT);

            SearchRequest searchRequest = new SearchRequest(indices);

            SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource().query(query).size(ESConstants.SCROLL_PAGE_SIZE).fetchSource(includes,
                    new String[0]);

            searchRequest.source(sourceBuilder).scroll(keepAlive);

            List<String> scrollIds = new LinkedList<>();
            SearchResponse sr = null;
            try {
                sr = client.search(searchRequest, RequestOptions.DEFAULT);
                // The first page is processed before checking for more, and paging stops at the
                // first empty scroll page; every scroll id seen, including the last one, is
                // collected so all contexts are cleared in one request.
                do {
                    processHits(sr, esIndexer);

                    // Execute a next scroll search.
                    SearchScrollRequest scrollRequest = new SearchScrollRequest();
                    scrollRequest.scrollId(sr.getScrollId());
                    scrollRequest.scroll(keepAlive);
                    scrollIds.add(sr.getScrollId());
                    sr = client.scroll(scrollRequest, RequestOptions.DEFAULT);
                } while (sr.getHits().getHits().length != 0);

                scrollIds.add(sr.getScrollId());
                ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.setScrollIds(scrollIds);
                client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                logger.error("Error while moving node: {}", e.getMessage(), e);
            }
            return null;
        }

        /**
         * A missing repository node only skips its hit. PathNotFoundException must be caught first
         * because it is itself a RepositoryException; any other repository or configuration
         * failure is rethrown unchecked and stops the scroll.
         */
        private void processHits(SearchResponse sr, ESIndexer esIndexer) {
            for (SearchHit hit : sr.getHits().getHits()) {
                try {
                    updateNodesAffectedByMove(hit, esIndexer);
                } catch (PathNotFoundException e) {
                    logger.debug("Cannot find node to index", e);
                } catch (RepositoryException | ESNotConfiguredException e) {
                    throw new SelvenoRuntimeException(e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void updateNodesAffectedByMove(SearchHit hit, ESIndexer esIndexer) throws RepositoryException, ESNotConfiguredException {
            // A hit is left alone when it has no path, when its main node is itself scheduled for
            // removal, or when it has no nested entries.
            final Map<String, Object> source = hit.getSourceAsMap();
            final String path = (String) source.get("jgql:nodePath");
            if (path == null || esIndexer.isMarkedForRemoval(path)) {
                return;
            }

            if (source.get("jgql:nodes") == null) {
                return;
            }

            Map<String, String[]> paths = new HashMap<>();
            Map<String, Object[]> acls = new HashMap<>();
            Map<String, String> referencerParentPath = new HashMap<>();
            // Holds the main document's own path after the move, or its unchanged path; the call
            // also fills paths and acls for the main node.
            String newParentPath = getPathAfterMove(path, source, paths, acls, esIndexer);
            List<Map<String, Object>> array = (List<Map<String, Object>>) source.get("jgql:nodes");

            // Nested entries carrying jgql:referencer are references to other nodes; the rest are
            // sub nodes of the main document.
            List<Map<String, Object>> subNode = array.stream().filter(stringObjectMap -> !stringObjectMap.containsKey("jgql:referencer"))
                    .collect(Collectors.toList());

            List<Map<String, Object>> references = array.stream().filter(stringObjectMap -> stringObjectMap.containsKey("jgql:referencer"))
                    .collect(Collectors.toList());

            // params holds the same map instances, so entries added or removed later, through
            // params or through the local variables, are exactly what the stored script receives.
            Map<String, Object> params = new HashMap<>();
            params.put("paths", paths);
            params.put("acls", acls);
            params.put("referencerParentPaths", referencerParentPath);

            checkNested(hit, subNode, references, paths, acls, params, newParentPath);

            // Nothing is sent when no path, ACL or referencer change was found; otherwise a
            // scripted upsert using the stored updateSelvenoNode script is queued on the bulk
            // processor, retried on version conflicts as often as the service configures.
            if (!paths.isEmpty() || !acls.isEmpty() || !referencerParentPath.isEmpty()) {
                Script updateScript = new Script(ScriptType.STORED, null, "updateSelvenoNode", params);
                UpdateRequest updateRequest = new UpdateRequest().index(hit.getIndex()).id(hit.getId())
                        .scriptedUpsert(true).script(updateScript).upsert()
                        .retryOnConflict(esIndexer.getService().getRetryOnConflict());
                esIndexer.getBulkProcessor().add(updateRequest);
            }
        }

        /**
         * Sub nodes are processed first and get the reference list so their referencers can be
         * updated; references get null, so checkReferences never runs for them. Entries whose path
         * did not change are skipped.
         */
        private void checkNested(SearchHit hit, List<Map<String, Object>> subNode, List<Map<String, Object>> references,
                Map<String, String[]> paths, Map<String, Object[]> acls, Map<String, Object> params, String newParentPath)
                throws RepositoryException, ESNotConfiguredException {
            for (Map<String, Object> nestedSubNode : subNode) {
                final String nestedPath = (String) nestedSubNode.get("jgql:nodePath");
                final String newNestedPath = getPathAfterMove(nestedPath, nestedSubNode, paths, acls, esIndexer);

                if (StringUtils.equals(nestedPath, newNestedPath)) {
                    continue;
                }

                prepareInfosForUpdate(hit, esIndexer, newParentPath, nestedPath, newNestedPath, references, params);

            }
            for (Map<String, Object> nestedReferences : references) {

                final String nestedPath = (String) nestedReferences.get("jgql:nodePath");

                final String newNestedPath = getPathAfterMove(nestedPath, nestedReferences, paths, acls, esIndexer);

                if (StringUtils.equals(nestedPath, newNestedPath)) {
                    continue;
                }

                prepareInfosForUpdate(hit, esIndexer, newParentPath, nestedPath, newNestedPath, null, params);
            }
        }

        /**
         * Reads the nested node at its new path through the system session and finds its
         * displayable parent for the hit's index.
         */
        @SuppressWarnings("unchecked")
        private void prepareInfosForUpdate(SearchHit hit, ESIndexer esIndexer, String newParentPath, String nestedPath,
                String newNestedPath, List<Map<String, Object>> references, Map<String, Object> params)
                throws RepositoryException, ESNotConfiguredException {
            String path = (String) hit.getSourceAsMap().get("jgql:nodePath");

            Map<String, String[]> paths = (Map<String, String[]>) params.get("paths");
            Map<String, Object[]> acls = (Map<String, Object[]>) params.get("acls");
            Map<String, String> referencerParentPath = (Map<String, String>) params.get("referencerParentPaths");

            JCRSessionWrapper systemSession = esIndexer.getSystemSession();
            JCRNodeWrapper nestedNode = systemSession.getNode(newNestedPath);
            JCRNodeWrapper parent = esIndexer.getService()
                    .getParentDisplayableNode(nestedNode, hit.getIndex());

            // When a nested node other than the main node now has a displayable parent other than
            // the main document's new path, it no longer belongs to this document: its path and
            // ACL entries are dropped from the script params, its old path is queued for deletion
            // and its new path for indexing. Otherwise, for sub nodes, the entries referencing it
            // are updated.
            if (!StringUtils.equals(path, nestedPath) && !newParentPath.equals(parent.getPath())) {
                acls.remove(nestedNode.getIdentifier());
                paths.remove(nestedPath);

                esIndexer.addNodeToDelete(nestedPath);
                esIndexer.addNodePathToIndex(newNestedPath);
            } else if (references != null) {
                checkReferences(references, nestedNode, referencerParentPath, acls, newNestedPath);
            }

            // refresh(false) discards pending session changes so the shared system session sees
            // current repository state on the next lookup.
            systemSession.refresh(false);
        }

        /**
         * For each reference whose jgql:referencer is the nested node's identifier, records the
         * referencer's new parent path under the reference's jgql:id; for example "/sites/s/a/b"
         * gives "/sites/s/a".
         */
        private void checkReferences(List<Map<String, Object>> references, JCRNodeWrapper nestedNode,
                Map<String, String> referencerParentPath, Map<String, Object[]> acls, String newNestedPath)
                throws RepositoryException {
            JCRSessionWrapper systemSession = esIndexer.getSystemSession();
            for (Map<String, Object> nestedReference : references) {

                if (!nestedReference.get("jgql:referencer").equals(nestedNode.getIdentifier())) {
                    continue;
                }

                referencerParentPath.put((String) nestedReference.get("jgql:id"),
                        StringUtils.substringBeforeLast(newNestedPath, "/"));

                String referencePath = (String) nestedReference.get("jgql:nodePath");

                try {
                    final JCRNodeWrapper reference = systemSession.getNode(referencePath);
                    final ACLNodeData referenceACLData = ACLProcessor.extractACLs(reference);

                    // The reference's ACL entry combines its own principal keys and roles with the
                    // first element of the referencer's entry; without an entry for the referencer
                    // nothing is written and a warning is logged.
                    if (acls != null && acls.containsKey(nestedNode.getIdentifier())) {
                        acls.put(reference.getIdentifier(), new Object[] { referenceACLData.getPrincipalKeys(),
                                referenceACLData.getRoles(), acls.get(nestedNode.getIdentifier())[0] });
                    } else {
                        logger.warn("Unable to extract acl for reference node: {}", referencePath);
                    }
                } catch (PathNotFoundException e) {
                    logger.warn("Reference node path not found: {} - {}. ACL for indexing cannot be calculated. Ignoring it.", referencePath,
                            e.getMessage());
                }
            }

            systemSession.refresh(false);
        }

        /**
         * Returns the path previousPath has after the pending moves, caching it in paths so that
         * each path is resolved, and its ACL filled, only once per hit.
         */
        private String getPathAfterMove(String previousPath, Map<String, Object> source, Map<String, String[]> paths,
                Map<String, Object[]> acls, ESIndexer esIndexer) throws RepositoryException {

            String path;

            if (!paths.containsKey(previousPath)) {
                JCRSessionWrapper systemSession = esIndexer.getSystemSession();
                // Entries are tried in the map's iteration order and the first match wins. An
                // exact match takes the new path; a descendant swaps the moved prefix, so moving
                // "/sites/a" to "/sites/b" turns "/sites/a/c" into "/sites/b/c", while "/sites/ab"
                // does not match because "/" is appended to the key.
                for (Map.Entry<String, String> entry : esIndexer.getNodePathsToMove().entrySet()) {
                    path = null;
                    if (previousPath.equals(entry.getKey())) {
                        path = entry.getValue();
                    } else if (previousPath.startsWith(entry.getKey() + "/")) {
                        path = entry.getValue() + previousPath.substring(entry.getKey().length());
                    }
                    if (path != null) {
                        try {
                            ESIndexerACLOrRoleChangedHandler.fillAclMap(systemSession.getNode(path), source, acls);
                        } catch (PathNotFoundException | ItemNotFoundException e) {
                            logger.warn("Node not found during ACL recalculation for indexing. Ignoring it. {}", e.getMessage());
                        }
                        String parentPath = StringUtils.substringBeforeLast(path, "/");
                        // Stored as the new path and its parent, e.g. "/sites/b/c" with
                        // "/sites/b".
                        paths.put(previousPath, new String[] { path, parentPath });

                        systemSession.refresh(false);
                        return path;
                    }
                }

                // An unmoved path is returned unchanged and not cached, so callers see equal old
                // and new paths and skip it.
                return previousPath;
            } else {
                return paths.get(previousPath)[0];
            }
        }

    }
}
