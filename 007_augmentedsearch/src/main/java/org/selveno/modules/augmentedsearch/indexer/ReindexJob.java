/*
 * Quartz background job that queues an asynchronous SITE_INDEX of /sites/<siteKey> in
 * Elasticsearch. It reads siteKey and an optional workspace from the job data, stops if the
 * augmented-search module is missing, and throws a SelvenoException if ESService or ESConfig is
 * not registered. Which workspaces are submitted depends on both the request and the configured
 * WorkspacesToIndex: with ALL, indexSpecifiedWorkspaces picks live, default or both; otherwise
 * only live can be indexed. Each batch has reference following turned off.
 */
package org.selveno.modules.augmentedsearch.indexer;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.augmentedsearch.ESNotConnectedException;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.modules.augmentedsearch.settings.ESConfig;
import org.selveno.modules.augmentedsearch.settings.ESNotConfiguredException;
import org.selveno.osgi.BundleUtils;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job handling the reindexing of a site.
 */
public class ReindexJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(org.selveno.modules.augmentedsearch.indexer.ReindexJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        String siteKey = jobExecutionContext.getJobDetail().getJobDataMap().getString("siteKey");
        String workspace = jobExecutionContext.getJobDetail().getJobDataMap().getString("workspace");


        // A null workspace is logged as "all", matching how the dispatch below treats null.
        logger.info("Starting Site {} indexation job in workspace {}, injecting operation into ESService", siteKey, workspace == null ? "all" : workspace);

        SelvenoTemplateManagerService selvenoTemplateManagerService = ServicesRegistry.getInstance().getSelvenoTemplateManagerService();

        SelvenoTemplatesPackage module = selvenoTemplateManagerService.getTemplatePackageById("augmented-search");

        // A missing module returns without error, unlike the missing-service cases below, which
        // throw.
        if (module == null) {
            logger.error("Cannot find module augmented-search, indexation of {} cancelled", siteKey);
            return;
        }

        ESService esService = BundleUtils.getOsgiService(ESService.class, null);

        if (esService == null) {
            logger.error("Indexation of site {} can not be executed as we did not found esService using the OSGI framework", siteKey);
            throw new SelvenoException("Indexation of site " + siteKey + " can not be executed as we did not found esService using the OSGI framework", "No ESService found", 12, 2);
        }

        ESConfig esConfig = BundleUtils.getOsgiService(ESConfig.class, null);

        if (esConfig == null) {
            logger.error("Indexation of site {} can not be executed as we did not found esConfig using the OSGI framework", siteKey);
            throw new SelvenoException("Indexation of site " + siteKey + " can not be executed as we did not found esConfig using the OSGI framework", "No ESConfig found", 12, 2);
        }

        // siteKey is not checked here; a null key gives the path "/sites/null".
        String sitePath = "/sites/" + siteKey;
        // Built before the branch because both the ALL path and the live-only path can submit this
        // batch.
        ESIndexOperations liveOperations = new ESIndexOperations("live");
        liveOperations.setFollowReferences(false);
        liveOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, sitePath));
        // Example: with a non-ALL setting and workspace "default", neither branch runs and nothing
        // is queued or logged.
        if(esConfig.getWorkspacesToIndex() == ESConfig.WorkspacesToIndex.ALL) {
            indexSpecifiedWorkspaces(workspace, esService, sitePath, liveOperations);
        } else if (workspace == null || workspace.equals("live")) {
            esService.produceSiteAsynchronousIndexations(sitePath, liveOperations);
        }
    }

    /**
     * Builds the default-workspace batch, then submits both batches for a null workspace, only
     * default for "default", and only live for any other name, unknown names included. For null,
     * both batches are passed in a single call.
     */
    private void indexSpecifiedWorkspaces(String workspace, ESService esService,
            String sitePath, ESIndexOperations liveOperations)
            throws ESNotConfiguredException, ESNotConnectedException {
        ESIndexOperations defaultOperations = new ESIndexOperations("default");
        defaultOperations.setFollowReferences(false);
        defaultOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.SITE_INDEX, sitePath));
        if (workspace == null) {
            esService.produceSiteAsynchronousIndexations(sitePath, liveOperations, defaultOperations);
        } else if (workspace.equals("default")) {
            esService.produceSiteAsynchronousIndexations(sitePath, defaultOperations);
        } else {
            esService.produceSiteAsynchronousIndexations(sitePath, liveOperations);
        }
    }
}
