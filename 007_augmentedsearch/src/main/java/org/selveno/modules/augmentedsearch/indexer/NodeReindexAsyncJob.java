/*
 * Static helpers that queue Elasticsearch indexing of individual nodes and return a GraphQL job
 * model. triggerJob gets one ESIndexOperations batch per target workspace from
 * initIndexOperations, checks the current user's rights on each node path, appends one operation
 * per path to every batch, and submits all batches in a single asynchronous call. Every batch has
 * reference following turned off. The returned GqlIndexingJob only reports STARTED and is built
 * without any link to the submitted work.
 */
package org.selveno.modules.augmentedsearch.indexer;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlIndexingJob;
import org.selveno.modules.augmentedsearch.graphql.extensions.models.GqlProjectInfo;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.modules.augmentedsearch.settings.ESSettingsService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actually, NodeReindexAsyncJob is not a real Quartz job, but rather a way to gather some processing helpers
 */
public class NodeReindexAsyncJob {
    private static final Logger logger = LoggerFactory.getLogger(org.selveno.modules.augmentedsearch.indexer.NodeReindexAsyncJob.class);


    /**
     * Each path is checked before anything is submitted, so one denied path fails the whole call
     * with nothing queued. With two paths and both workspaces selected, two batches of two
     * operations each are sent.
     */
    public static GqlIndexingJob triggerJob(List<String> nodePaths, String workspace, boolean inclDescendants) throws ESNotConfiguredException, ESNotConnectedException, RepositoryException {
        ESService esService = BundleUtils.getOsgiService(ESService.class, null);

        // Can be empty, e.g. for workspace "default" when only live is configured, or for any
        // other workspace name; the loops then add nothing and an empty array is submitted.
        List<ESIndexOperations> workspaceOps = initIndexOperations(workspace);

        for(String nodePath: nodePaths) {
            checkAdminPermission(nodePath);
            for (ESIndexOperations wop: workspaceOps) {
                // inclDescendants picks TREE_INDEX when true and NODE_INDEX otherwise, the same
                // type for every path and workspace in the call.
                ESIndexOperations.ESOperationType indexOp = inclDescendants ?
                        ESIndexOperations.ESOperationType.TREE_INDEX : ESIndexOperations.ESOperationType.NODE_INDEX;
                wop.addOperation(new ESIndexOperations.ESIndexOperation(indexOp, nodePath));
            }
        }

        esService.produceAsynchronousOperations(workspaceOps.toArray(new ESIndexOperations[0]));
        return new GqlIndexingJob("Node reindex Job", new GqlProjectInfo("ALL"), GqlIndexingJob.JobStatus.STARTED);
    }


    /**
     * Returns the batches to fill, "default" first, then "live". "default" is added only when the
     * config indexes ALL workspaces and the request is null or "default"; "live" is added whenever
     * the request is null or "live", whatever the config.
     */
    private static List<ESIndexOperations> initIndexOperations(String workspace) throws ESNotConfiguredException {
        List<ESIndexOperations> indexOps = new ArrayList<>();
        ESConfig esConfig = BundleUtils.getOsgiService(ESConfig.class, null);
        boolean isAllWorkspaces = esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.ALL;
        if (isAllWorkspaces && (workspace == null || "default".equals(workspace))) {
            ESIndexOperations op = createIndexOperation("default");
            indexOps.add(op);
        }
        if (workspace == null || "live".equals(workspace)) {
            ESIndexOperations op = createIndexOperation("live");
            indexOps.add(op);
        }
        return indexOps;
    }

    /**
     * Two gates: the license must allow the feature, then the current user's session must resolve
     * the node and hold "site-admin" on its resolved site. A path the session cannot reach fails
     * in getNode before the permission test.
     */
    private static void checkAdminPermission(String path) throws RepositoryException {
        String permission = "site-admin";
        if (!ESSettingsService.isAllowedByLicense()) {
            throw new AccessDeniedException("Cannot start Augmented Search service because it's not authorized by your license.");
        }
        if (!JCRSessionFactory.getInstance().getCurrentUserSession().getNode(path).getResolveSite().hasPermission(permission)){
            throw new AccessDeniedException(permission);
        }
    }

    private static ESIndexOperations createIndexOperation(String workspace) {
        ESIndexOperations op = new ESIndexOperations((workspace));
        op.setFollowReferences(false);
        return op;
    }
}
