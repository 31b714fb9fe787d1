/*
 * Collects paths of one workspace through the add methods into ordered, duplicate-free sets, then
 * sends them all from perform. perform first deletes documents, which can queue the paths of
 * containing documents for indexing. It then opens a system session to apply role changes and
 * build update requests for whole sites and single paths. Next it sends those requests in two
 * bulks, and it refreshes the write indices when anything was sent. init and the three setters
 * must be called before perform.
 */
package org.selveno.modules.elasticsearch.indexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.selveno.modules.elasticsearch.ESConstants;
import org.selveno.modules.elasticsearch.ESNotConnectedException;
import org.selveno.modules.elasticsearch.indexer.generator.ACLProcessor;
import org.selveno.modules.elasticsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.elasticsearch.service.ESService;
import org.selveno.modules.elasticsearch.service.client.ESClientService;
import org.selveno.modules.elasticsearch.settings.ESNotConfiguredException;
import org.selveno.modules.elasticsearch.settings.ESSettingsService;
import org.selveno.modules.elasticsearch.util.Utils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes one batch of operations of one workspace (a prototype bean, one per batch): nodes to index, delete or
 * move, roles whose read access changed, sites to index whole. Nothing reaches Elasticsearch before perform().
 */
public class ESIndexer {

    private static final Logger logger = LoggerFactory.getLogger(ESIndexer.class);

    /**
     * Injected through the setters below; perform and the delete and bulk steps use them without a
     * null check.
     */
    private ESService esService;
    private ESClientService esClientService;
    private ESSettingsService esSettingsService;

    /**
     * Set by init. It chooses the session's workspace, the indices that deletions search and
     * whether inactive live languages are dropped.
     */
    private String workspace;
    /**
     * deletePaths also adds to this set: documents whose nested entries were removed are indexed
     * again in the same perform.
     */
    private final Set<String> pathsToIndex = new LinkedHashSet<>();
    private final Set<String> pathsToDelete = new LinkedHashSet<>();
    /**
     * Whole subtrees to index. Moves and role changes add to it as well as addSiteToIndex.
     */
    private final Set<String> sitesToIndex = new LinkedHashSet<>();
    private final Set<String> rolesToProcess = new LinkedHashSet<>();
    private final Set<String> rolesToRemove = new LinkedHashSet<>();

    public void init(String workspace, boolean followReferences) throws RepositoryException {
        this.workspace = workspace;
    }

    public void addNodePathToIndex(String path) {
        pathsToIndex.add(path);
    }

    public void addExternalNodeToIndex(ESIndexOperations.ESIndexOperationExternal operation) {
        // Only the path of the external operation is kept; it is then indexed like any other path.
        pathsToIndex.add(operation.getNodePath());
    }

    public void addNodeToDelete(String path) {
        pathsToDelete.add(path);
    }

    /** The node and what was below it leave the index at the source path and are indexed at the destination. */
    public void addNodePathToMove(String sourcePath, String destinationPath) {
        // The destination is indexed as a tree, so its descendants get documents under their new
        // paths too.
        pathsToDelete.add(sourcePath);
        sitesToIndex.add(destinationPath);
    }

    public void addRoleToProcess(String path) {
        // Keeps the parent of the event path, which is taken to be the role node:
        // "/roles/editor/j:permissionNames" becomes "/roles/editor". The path must contain a '/'.
        rolesToProcess.add(path.substring(0, path.lastIndexOf('/')));
    }

    public void addRoleToRemove(String path) {
        rolesToRemove.add(path);
    }

    public void addSiteToIndex(String path) {
        sitesToIndex.add(path);
    }

    /** Sends the batch: deletions first, then the documents; answers the number of requests sent. */
    public int perform() throws RepositoryException, ESNotConnectedException, ESNotConfiguredException {
        // addIndexRequests sorts each request into one of these two sets; the second set is sent
        // in a bulk of its own after the first.
        Set<UpdateRequest> requests = new LinkedHashSet<>();
        Set<UpdateRequest> requestsAfterAdd = new LinkedHashSet<>();
        // Deletions run before the session work because they can add paths of containing documents
        // to pathsToIndex, which the loop below then reads.
        int count = deletePaths();
        // The callback may only throw RepositoryException, so an ESNotConfiguredException is
        // wrapped below and leaves perform as a RepositoryException.
        JCRTemplate.getInstance().doExecuteWithSystemSessionAsUser(null, workspace, null, session -> {
            try {
                processRoles(session);
                for (String path : sitesToIndex) {
                    if (session.nodeExists(path)) {
                        addTree(session.getNode(path), requests, requestsAfterAdd);
                    }
                }
                for (String path : pathsToIndex) {
                    try {
                        JCRNodeWrapper node = session.getNode(path);
                        // A node may stand for several paths to index; each is looked up again and
                        // given its own requests.
                        for (String pathToIndex : esService.getNodePathsToIndex(node)) {
                            addNode(session.getNode(pathToIndex), requests, requestsAfterAdd);
                        }
                    } catch (PathNotFoundException e) {
                        // removed since the event
                    }
                }
            } catch (ESNotConfiguredException e) {
                throw new RepositoryException(e);
            }
            return null;
        });
        // The first set is sent before requestsAfterAdd. The count adds deletions and updates to
        // the actions sent by deletePaths.
        count += bulk(requests) + bulk(requestsAfterAdd);
        // Refresh makes the changes searchable at once; it is skipped when no request was sent.
        if (count > 0) {
            esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Object>() {
                @Override
                protected Object doInES(TransportClient client) {
                    return client.admin().indices().prepareRefresh(esService.getWriteIndices().toArray(new String[0])).get();
                }
            });
        }
        return count;
    }

    /**
     * Roles whose permissions changed or that were removed change who reads: every site is indexed again, in both
     * workspaces (roles live in default; the other workspace's sites go on the queue).
     */
    private void processRoles(JCRSessionWrapper session) throws RepositoryException {
        // Returning early keeps an ordinary batch from indexing every site again.
        if (rolesToProcess.isEmpty() && rolesToRemove.isEmpty()) {
            return;
        }
        // A removed role stops being a reader in both workspaces, whatever its permissions were.
        for (String rolePath : rolesToRemove) {
            String role = Utils.getRoleNameFromPath(rolePath);
            for (String workspaceName : new String[] {"default", "live"}) {
                esService.removeReaderRole(workspaceName, role);
            }
        }
        for (String rolePath : rolesToProcess) {
            // A role node deleted since its event is skipped here; its removal comes through
            // rolesToRemove.
            if (session.nodeExists(rolePath)) {
                String role = Utils.getRoleNameFromPath(rolePath);
                // Example: permissions [jcr:read_live] make the role a reader in live and remove
                // it as a reader in default.
                Set<String> readWorkspaces = ACLProcessor.getWorkspaceNamesWithReadAccess(session.getNode(rolePath));
                for (String workspaceName : new String[] {"default", "live"}) {
                    if (readWorkspaces.contains(workspaceName)) {
                        esService.setReaderRole(workspaceName, role);
                    } else {
                        esService.removeReaderRole(workspaceName, role);
                    }
                }
            }
        }
        // This session sees only its own workspace, so the sites of the other workspace are queued
        // for asynchronous indexing.
        ESIndexOperations otherWorkspace = new ESIndexOperations("live".equals(workspace) ? "default" : "live");
        for (NodeIterator sites = session.getNode("/sites").getNodes(); sites.hasNext();) {
            String site = sites.nextNode().getPath();
            // processRoles runs before the sitesToIndex loop in perform, so the sites added here
            // are indexed in this same call.
            sitesToIndex.add(site);
            otherWorkspace.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, site));
        }
        esService.produceAsynchronIndexation(otherWorkspace);
    }

    /**
     * Depth first, each node before its children; the recursion goes as deep as the tree.
     */
    private void addTree(JCRNodeWrapper node, Set<UpdateRequest> requests, Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        addNode(node, requests, requestsAfterAdd);
        for (NodeIterator children = node.getNodes(); children.hasNext();) {
            addTree((JCRNodeWrapper) children.nextNode(), requests, requestsAfterAdd);
        }
    }

    private void addNode(JCRNodeWrapper node, Set<UpdateRequest> requests, Set<UpdateRequest> requestsAfterAdd) throws RepositoryException, ESNotConfiguredException {
        // Only this node is skipped; addTree still visits the children of a skipped node.
        if (node.getName().startsWith("j:") || node.getResolveSite() == null) {
            return;
        }
        // One set of requests per site language. A site without j:languages yields no languages,
        // so its nodes are not indexed.
        for (String language : getLanguages(node)) {
            esService.addIndexRequests(node, language, workspace, requests, requestsAfterAdd);
        }
    }

    /** The languages of the node's site (in live, those active in live). */
    private Collection<String> getLanguages(JCRNodeWrapper node) throws RepositoryException {
        JCRNodeWrapper site = node.getResolveSite();
        if (!site.hasProperty("j:languages")) {
            return Collections.emptySet();
        }
        Set<String> languages = Utils.getPropertyValuesAsSet(site, "j:languages");
        // Example: j:languages [en, fr] with j:inactiveLiveLanguages [fr] gives only en in live
        // and both in default.
        if ("live".equals(workspace) && site.hasProperty("j:inactiveLiveLanguages")) {
            languages.removeAll(Utils.getPropertyValuesAsSet(site, "j:inactiveLiveLanguages"));
        }
        return languages;
    }

    /**
     * Documents of main resources at or below a deleted path go; the nested entries of nodes at or below it are
     * taken out of the documents that hold them, which are then indexed again (their text loses the nodes').
     */
    private int deletePaths() {
        if (pathsToDelete.isEmpty()) {
            return 0;
        }
        // With no write index for this workspace, nothing is deleted and no containing document is
        // queued.
        String[] indices = esService.getWriteIndices(null, workspace).toArray(new String[0]);
        if (indices.length == 0) {
            return 0;
        }
        return esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Integer>() {
            @Override
            protected Integer doInES(TransportClient client) {
                BulkRequestBuilder bulk = client.prepareBulk();
                // Keys are index/id, so a document matched by two deleted paths, such as a node
                // and its parent, gets one delete only.
                Set<String> deleted = new HashSet<>();
                for (String path : pathsToDelete) {
                    // The path_hierarchy term matches documents whose path is the deleted path or
                    // lies below it.
                    QueryBuilder mainResources = QueryBuilders.termQuery("jfs:nodePath.path_hierarchy", path);
                    // Pages of 10000 hits through a one-minute scroll until a page comes back
                    // empty; the scroll is then cleared.
                    SearchResponse response = client.prepareSearch(indices).setQuery(mainResources)
                            .setScroll(TimeValue.timeValueMinutes(1)).setSize(10000).get();
                    while (response.getHits().getHits().length > 0) {
                        for (SearchHit hit : response.getHits()) {
                            if (deleted.add(hit.getIndex() + "/" + hit.getId())) {
                                bulk.add(client.prepareDelete(hit.getIndex(), ESConstants.DOCUMENT_TYPE, hit.getId()));
                            }
                        }
                        response = client.prepareSearchScroll(response.getScrollId())
                                .setScroll(TimeValue.timeValueMinutes(1)).get();
                    }
                    client.prepareClearScroll().addScrollId(response.getScrollId()).get();
                    QueryBuilder subNodes = QueryBuilders.nestedQuery("jfs:nodes",
                            QueryBuilders.termQuery("jfs:nodes.jfs:nodePath.path_hierarchy", path), ScoreMode.None);
                    // This nested search is not scrolled, so it reads at most 10000 containing
                    // documents for each path.
                    for (SearchHit hit : client.prepareSearch(indices).setQuery(subNodes).setSize(10000).get().getHits()) {
                        // Documents already being deleted are not updated.
                        if (!deleted.contains(hit.getIndex() + "/" + hit.getId())) {
                            pathsToIndex.add((String) hit.getSourceAsMap().get("jfs:nodePath"));
                            Map<String, Object> params = new HashMap<>();
                            params.put("removePath", path);
                            // The update script gets removePath to drop the nested entries;
                            // retryOnConflict repeats the update when the document changed
                            // meanwhile.
                            bulk.add(new UpdateRequest(hit.getIndex(), ESConstants.DOCUMENT_TYPE, hit.getId())
                                    .retryOnConflict(esService.getRetryOnConflict())
                                    .script(new Script(ScriptType.INLINE, "painless", esSettingsService.getUpdateScript(), params)));
                        }
                    }
                }
                // Nothing is sent when neither deletes nor updates were gathered.
                if (bulk.numberOfActions() == 0) {
                    return 0;
                }
                logFailures(bulk.get());
                // The count includes the script updates as well as the deletes, and refused items
                // are only logged.
                return bulk.numberOfActions();
            }
        });
    }

    private int bulk(Set<UpdateRequest> requests) {
        if (requests.isEmpty()) {
            return 0;
        }
        return esClientService.doWriteInElasticSearch(new ESClientService.ESCallback<Integer>() {
            @Override
            protected Integer doInES(TransportClient client) {
                BulkRequestBuilder bulk = client.prepareBulk();
                requests.forEach(bulk::add);
                logFailures(bulk.get());
                // Answers the number of requests sent, whether or not Elasticsearch accepted each
                // of them.
                return requests.size();
            }
        });
    }

    /**
     * Gathers the id and message of each failed item into a single warning instead of logging one
     * line per item.
     */
    private static void logFailures(BulkResponse response) {
        if (response.hasFailures()) {
            List<String> failures = new ArrayList<>();
            for (BulkItemResponse item : response.getItems()) {
                if (item.isFailed()) {
                    failures.add(item.getId() + ": " + item.getFailureMessage());
                }
            }
            logger.warn("Elasticsearch refused {} request(s): {}", failures.size(), failures);
        }
    }

    public void setEsService(ESService esService) {
        this.esService = esService;
    }

    public void setEsClientService(ESClientService esClientService) {
        this.esClientService = esClientService;
    }

    public void setEsSettingsService(ESSettingsService esSettingsService) {
        this.esSettingsService = esSettingsService;
    }
}
