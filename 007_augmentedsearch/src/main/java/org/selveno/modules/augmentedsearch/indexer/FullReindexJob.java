/*
 * Quartz background job that hands a full-reindex request to the Elasticsearch service. It reads
 * an optional "workspace" value from the job data map, checks that the augmented-search module is
 * deployed and that an ESService is registered in OSGi, then builds one ESIndexOperations batch
 * holding a single operation. Without a workspace the batch targets "default" with FULL_REINDEX;
 * with one it targets that workspace with FULL_WORKSPACE_REINDEX. The indexing itself runs
 * asynchronously inside ESService, so the job ends once the batch is handed over.
 */
package org.selveno.modules.augmentedsearch.indexer;

import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.exceptions.SelvenoException;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.osgi.BundleUtils;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FullReindexJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(org.selveno.modules.augmentedsearch.indexer.FullReindexJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        logger.info("Starting Full indexation job, injecting operation into ESService");

        // Null when the scheduler put no workspace into the job data; null selects the
        // FULL_REINDEX branch below.
        String workspace = jobExecutionContext.getJobDetail().getJobDataMap().getString("workspace");

        SelvenoTemplateManagerService selvenoTemplateManagerService = ServicesRegistry.getInstance().getSelvenoTemplateManagerService();

        SelvenoTemplatesPackage module = selvenoTemplateManagerService.getTemplatePackageById("augmented-search");

        // A missing augmented-search module ends the job quietly without throwing, while a missing
        // ESService below fails the job with a SelvenoException.
        if (module == null) {
            logger.error("Cannot find module augmented-search, indexation cancelled");
            return;
        }

        // Looked up on every run, so the job uses whichever ESService is registered at execution
        // time.
        ESService esService = BundleUtils.getOsgiService(ESService.class, null);

        if (esService == null) {
            logger.error("Full indexation can not be executed as we did not found esService using the OSGI framework");
            throw new SelvenoException("Full indexation can not be executed as we did not found esService using the OSGI framework", "No ESService found", 12, 2);
        }

        ESIndexOperations defaultOperations = new ESIndexOperations("default");
        if (workspace == null) {
            defaultOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.FULL_REINDEX));
        } else{
            defaultOperations = new ESIndexOperations(workspace);
            defaultOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.FULL_WORKSPACE_REINDEX));
        }

        // The job's last step; any exception this call throws propagates out of executeSelvenoJob
        // to the scheduler.
        esService.produceAsynchronousFullIndexation(defaultOperations);
    }


}
