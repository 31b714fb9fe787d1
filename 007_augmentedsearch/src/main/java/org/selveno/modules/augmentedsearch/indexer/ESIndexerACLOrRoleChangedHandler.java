/*
 * Keeps the search index's ACL and role data in step with the repository after permissions change.
 * ACL changes search for documents at or under each changed path; role changes first update the
 * service's reader-role-per-workspace records, then search for documents whose nested nodes carry
 * an affected role. Both searches go to a scroll callback that re-extracts ACLs from the
 * repository and runs an update script only for nodes whose stored data differs. The ESIndexer
 * passed in supplies the workspace, the system session, the service and the pending-change sets
 * used by every step.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.augmentedsearch.ESConstants;
import org.selveno.modules.augmentedsearch.indexer.generator.ACLNodeData;
import org.selveno.modules.augmentedsearch.indexer.generator.ACLProcessor;
import org.selveno.modules.augmentedsearch.service.client.ESClientService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing logic for handling ACL and role changes in the repository.
 */
final class ESIndexerACLOrRoleChangedHandler extends ESIndexerNodeHandler {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexerACLOrRoleChangedHandler.class);

    /**
     * Throws so that this all-static class is never instantiated.
     */
    private ESIndexerACLOrRoleChangedHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Each queued path runs its own search and scroll over the write indices.
     */
    static void handleAclChanges(ESIndexer esIndexer) {
        for (String path : esIndexer.getAclNodePathsToReIndex()) {
            processNodesImpactedByAclChange(path, esIndexer);
        }
    }

    /**
     * Returns early when both role sets are empty. Otherwise it reconciles, per role, the
     * workspaces the service has recorded against those the repository now grants read access to.
     * It reindexes only if some role had a workspace set or removed.
     */
    static void handleRoleChanges(ESIndexer esIndexer) throws RepositoryException {
        if (esIndexer.getRolesToProcess().isEmpty() && esIndexer.getRolesToRemove().isEmpty()) {
            return;
        }

        Set<String> effectiveRoles = new HashSet<>();
        Set<String> effectiveWorkspaces = new HashSet<>();

        JCRSessionWrapper systemSession = esIndexer.getSystemSession();
        // Example: a role recorded for {default, live} that now reads only default is set again
        // for default, and default is dropped from the previous set. That leaves live to be
        // removed below, and both workspaces count as effective.
        for (String role : esIndexer.getRolesToProcess()) {
            Set<String> previousWorkspacesWithReadAccess = esIndexer.getService().getWorkspacesForReaderRole(role);
            Set<String> workspacesWithReadAccess = ACLProcessor.getWorkspaceNamesWithReadAccess(role, systemSession);
            for (String workspaceWithReadAccess : workspacesWithReadAccess) {
                effectiveWorkspaces.add(workspaceWithReadAccess);
                effectiveRoles.add(role);
                esIndexer.getService().setReaderRole(workspaceWithReadAccess, role);
                previousWorkspacesWithReadAccess.remove(workspaceWithReadAccess);
            }
            for (String previousWorkspaceWithReadAccess : previousWorkspacesWithReadAccess) {
                effectiveWorkspaces.add(previousWorkspaceWithReadAccess);
                effectiveRoles.add(role);
                esIndexer.getService().removeReaderRole(previousWorkspaceWithReadAccess, role);
            }
        }
        // A role being removed loses every recorded workspace. A role with none recorded adds
        // nothing and triggers no reindex by itself.
        for (String roleToRemove : esIndexer.getRolesToRemove()) {
            Set<String> workspacesWithReadAccess = esIndexer.getService().getWorkspacesForReaderRole(roleToRemove);
            for (String workspaceWithReadAccess : workspacesWithReadAccess) {
                effectiveWorkspaces.add(workspaceWithReadAccess);
                effectiveRoles.add(roleToRemove);
                esIndexer.getService().removeReaderRole(workspaceWithReadAccess, roleToRemove);
            }
        }
        if (!effectiveRoles.isEmpty()) {
            processNodesImpactedByRoleChange(effectiveRoles,
                    esIndexer.getService().getWriteIndices().toArray(new String[0]), esIndexer);
        }
        // refresh(false) discards unsaved changes and cached state in the shared system session.
        systemSession.refresh(false);
    }

    private static void processNodesImpactedByAclChange(final String parentPath,
            final ESIndexer esIndexer) {
        // The workspace term is a filter, so it restricts results without scoring. The two should
        // clauses cover top-level documents and nested jgql:nodes entries, matched on node path or
        // referencer parent path hierarchy. minimumShouldMatch(1) is required because, next to a
        // filter, should clauses are otherwise optional and every workspace document would match.
        // ignoreUnmapped(true) makes indices without the nested mapping yield no nested matches
        // instead of failing.
        QueryBuilder query = QueryBuilders
                .boolQuery()
                .filter(QueryBuilders.termQuery(
                        "jgql:workspace",
                        esIndexer.getWorkspace()))
                .should(QueryBuilders.boolQuery()
                        .should(QueryBuilders.termQuery(
                                "jgql:nodePath.path_hierarchy",
                                parentPath))
                        .should(QueryBuilders.termQuery(
                                "jgql:referencerParentPath.path_hierarchy", parentPath)))
                .should(
                        QueryBuilders
                                .nestedQuery(
                                        "jgql:nodes",
                                        QueryBuilders.boolQuery()
                                                .should(QueryBuilders
                                                        .termQuery(
                                                                "jgql:nodes.jgql:nodePath.path_hierarchy",
                                                                parentPath))
                                                .should(QueryBuilders
                                                        .termQuery(
                                                                "jgql:nodes.jgql:referencerParentPath.path_hierarchy",
                                                                parentPath)),
                                        ScoreMode.None)
                                .ignoreUnmapped(true))
                .minimumShouldMatch(1);

        // Passing parentPath with null roles means hits are later narrowed by path only.
        final String[] indices = esIndexer.getService().getWriteIndices().toArray(new String[0]);
        updateNodesAffectedByAclOrRoleChange(query, indices, parentPath, null, esIndexer);
    }

    private static void processNodesImpactedByRoleChange(final Set<String> effectiveRoles, String[] indices,
            final ESIndexer esIndexer) {
        // Matches current-workspace documents having a nested entry whose roles include any
        // effective role; termsQuery needs just one value to match.
        QueryBuilder query = QueryBuilders
                .boolQuery()
                .filter(QueryBuilders.termQuery(
                        "jgql:workspace",
                        esIndexer.getWorkspace()))
                .must(QueryBuilders.nestedQuery(
                        "jgql:nodes",
                        QueryBuilders
                                .boolQuery()
                                .must(QueryBuilders.matchAllQuery())
                                .filter(QueryBuilders
                                        .termsQuery("jgql:nodes.jgql:roles", effectiveRoles.toArray(new String[0]))),
                        ScoreMode.None).ignoreUnmapped(true));

        // A null parentPath later disables the path check, so hits are narrowed by role only.
        updateNodesAffectedByAclOrRoleChange(query, indices, null, effectiveRoles, esIndexer);
    }

    private static void updateNodesAffectedByAclOrRoleChange(QueryBuilder query, final String[] indices,
            String parentPath, Set<String> effectiveRoles, final ESIndexer esIndexer) {
        esIndexer.getEsClientService().doWriteInElasticSearch(
                new CustomESCallback(query, indices, parentPath, effectiveRoles, esIndexer));
    }

    /**
     * Stored jgql:acl, jgql:aclRef and jgql:roles lists become null when missing and are compared
     * with freshly extracted data, plus the referencer's principal keys when one is recorded. An
     * entry [principal keys, roles, referencer keys] keyed by node identifier is added only on a
     * difference. Example: stored acl [u:a] against extracted [u:a, g:b] differs, so the entry is
     * added. Arrays.equals treats two nulls as equal.
     */
    static void fillAclMap(JCRNodeWrapper node, Map<String, Object> source, Map<String, Object[]> aclsMap)
            throws RepositoryException {
        final String[] originalAcls = source.get("jgql:acl") != null ?
                ((List<String>) source.get("jgql:acl")).toArray(new String[0]) : null;
        final String[] originAclsRef = source.get("jgql:aclRef") != null ?
                ((List<String>) source.get("jgql:aclRef")).toArray(new String[0]) : null;
        final String[] originalRoles = source.get("jgql:roles") != null ?
                ((List<String>) source.get("jgql:roles")).toArray(new String[0]) : null;
        ACLNodeData aclData = ACLProcessor.extractACLs(node);

        String[] newAclsRef = null;
        // A referencer that no longer resolves leaves newAclsRef null and is logged, rather than
        // failing the recalculation.
        if (source.containsKey("jgql:referencer")) {
            try {
                JCRNodeWrapper referencer = node.getSession().getNodeByIdentifier((String) source.get("jgql:referencer"));
                newAclsRef = ACLProcessor.extractACLs(referencer).getPrincipalKeys();
            } catch (ItemNotFoundException e) {
                logger.warn("Referencer node {} not found during ACL recalculation for indexing. Ignoring it. {}", source.get("jgql:referencer"), e.getMessage());
            }
        }

        if (!Arrays.equals(aclData.getPrincipalKeys(), originalAcls) || !Arrays.equals(aclData.getRoles(), originalRoles) ||
                !Arrays.equals(newAclsRef, originAclsRef)) {

            // Keying by identifier gives a node reached twice within one hit a single entry.
            aclsMap.put(node.getIdentifier(),
                    new Object[]{ aclData.getPrincipalKeys(), aclData.getRoles(), newAclsRef});
        }
    }

    /**
     * Holds one query and its narrowing criteria. parentPath is set only for ACL changes and
     * effectiveRoles only for role changes; the other is null.
     */
    private static class CustomESCallback extends ESClientService.ESCallback<Void> {

        private QueryBuilder query;
        private String[] indices;
        private String parentPath;
        private Set<String> effectiveRoles;
        private ESIndexer esIndexer;

        public CustomESCallback(QueryBuilder query, final String[] indices,
                                String parentPath, Set<String> effectiveRoles, final ESIndexer esIndexer) {
            this.query = query;
            this.indices = indices;
            this.parentPath = parentPath;
            this.effectiveRoles = effectiveRoles;
            this.esIndexer = esIndexer;
        }

        /**
         * Processes each page's hits before scrolling to the next and stops at the first empty
         * page. Every scroll id, including the final empty page's, is cleared in one request.
         * Example: pages of 3, 2 and 0 hits give three ids. Repository and IO failures are
         * rethrown unchecked, which aborts the scroll.
         */
        @Override
        protected Void doInES(RestHighLevelClient client) {
            try {
                SearchRequest searchRequest = new SearchRequest(indices);

                // Fetches only the fields needed to locate nodes and compare ACL data, at top
                // level and for nested nodes.
                final String[] includes = new String[]{
                        "jgql:nodePath",
                        "jgql:workspace",
                        "jgql:acl",
                        "jgql:roles",
                        "jgql:id",
                        "jgql:referencerParentPath",
                        "jgql:nodes.jgql:id",
                        "jgql:nodes.jgql:nodePath",
                        "jgql:nodes.jgql:acl",
                        "jgql:nodes.jgql:roles",
                        "jgql:nodes.jgql:referencer",
                        "jgql:nodes.jgql:referencerParentPath"
                };

                SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                        .query(query)
                        .fetchSource(includes, new String[]{}).size(ESConstants.SCROLL_PAGE_SIZE);
                TimeValue keepAlive = new TimeValue(ESConstants.SCROLL_TIMEOUT);
                searchRequest.scroll(keepAlive).source(sourceBuilder);
                SearchResponse sr = client.search(searchRequest, RequestOptions.DEFAULT);
                List<String> scrollIds = new LinkedList<>();
                do {
                    for (SearchHit hit : sr.getHits().getHits()) {
                        processHitAffectedByAclOrRoleChange(hit, parentPath, effectiveRoles, esIndexer);
                    }
                    SearchScrollRequest scrollRequest = new SearchScrollRequest(sr.getScrollId());
                    scrollRequest.scroll(keepAlive);
                    scrollIds.add(sr.getScrollId());
                    sr = client.scroll(scrollRequest, RequestOptions.DEFAULT);
                } while (sr.getHits().getHits().length != 0);
                scrollIds.add(sr.getScrollId());
                ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
                clearScrollRequest.setScrollIds(scrollIds);
                client.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
            } catch (RepositoryException | IOException ex) {
                throw new SelvenoRuntimeException(ex);
            }

            return null;
        }

        /**
         * Collects changed ACL data for one hit and runs the update script with it under the
         * params key acls.
         */
        private void processHitAffectedByAclOrRoleChange(SearchHit hit, String parentPath, Set<String> effectiveRoles,
                final ESIndexer esIndexer) throws RepositoryException {

            Map<String, Object> source = hit.getSourceAsMap();
            String path = (String) source.get("jgql:nodePath");
            String hitWorkspace = (String) source.get("jgql:workspace");
            boolean sameWorkspace = hitWorkspace.equals(esIndexer.getWorkspace());

            // A hit is handled when it has a path and is either not queued for removal, or is in
            // the current workspace and also queued to be added or reindexed; && binds tighter
            // than ||.
            if (path != null && (!esIndexer.isMarkedForRemoval(path) || sameWorkspace && esIndexer.containsNodePathToAddOrReIndex(path))) {

                Map<String, Object> params = new HashMap<>();
                Map<String, Object[]> acls = new HashMap<>();
                params.put("acls", acls);

                // A hit from another workspace gets its own system session, which is logged out in
                // finally even if recalculation throws. The shared session is reused for the
                // current workspace and refreshed afterwards instead.
                if (!sameWorkspace) {
                    JCRSessionWrapper hitWorkspaceSession = null;
                    try {
                        hitWorkspaceSession = JCRTemplate.getInstance().getSessionFactory().getCurrentSystemSession(hitWorkspace, null, null);
                        fillAclMapWithSession(source, parentPath, effectiveRoles, acls, hitWorkspaceSession);
                    } finally {
                        if (hitWorkspaceSession != null) {
                            hitWorkspaceSession.logout();
                        }
                    }
                } else {
                    JCRSessionWrapper systemSession = esIndexer.getSystemSession();
                    fillAclMapWithSession(source, parentPath, effectiveRoles, acls, systemSession);
                    systemSession.refresh(false);
                }

                // Nothing is rewritten when no node changed.
                if (!acls.isEmpty()) {
                    runUpdateScript(esIndexer, hit, params);
                }
            }
        }

        /**
         * Nested entries are checked before the top-level document, all into the same map.
         */
        private void fillAclMapWithSession(Map<String, Object> source, String parentPath, Set<String> effectiveRoles,
                Map<String, Object[]> acls, JCRSessionWrapper session) throws RepositoryException {
            if (source.get("jgql:nodes") != null) {
                final List<Map<String, Object>> array = (List<Map<String, Object>>) source
                        .get("jgql:nodes");
                for (Map<String, Object> nested : array) {
                    checkIfNodeShouldBeUpdated(nested, parentPath, effectiveRoles, acls, session);
                }
            }
            checkIfNodeShouldBeUpdated(source, parentPath, effectiveRoles, acls, session);
        }

        /**
         * A null parentPath skips the path check, and null effectiveRoles skips the role check.
         * For ACL changes, an entry qualifies when its node path or referencer parent path starts
         * with parentPath. For role changes, it qualifies when its roles share a value with
         * effectiveRoles.
         */
        private void checkIfNodeShouldBeUpdated(Map<String, Object> source, String parentPath, Set<String> effectiveRoles,
                Map<String, Object[]> acls, JCRSessionWrapper session) throws RepositoryException {

            if (parentPath == null || ((String) source.get("jgql:nodePath")).startsWith(parentPath) || (source.containsKey("jgql:referencerParentPath") && ((String) source.get("jgql:referencerParentPath")).startsWith(parentPath))) {
                if (effectiveRoles == null || !Collections.disjoint((List<String>) source.get("jgql:roles"), effectiveRoles)) {
                    try {
                        // Nodes deleted since indexing are logged and skipped, so the rest of the
                        // hit is still processed.
                        fillAclMap(session.getNodeByIdentifier((String) source.get("jgql:id")), source, acls);
                    } catch (ItemNotFoundException e) {
                        logger.warn("Node {} not found during ACL recalculation for indexing. Ignoring it. {}", source.get("jgql:id"), e.getMessage());
                    }
                }
            }
        }
    }

}
