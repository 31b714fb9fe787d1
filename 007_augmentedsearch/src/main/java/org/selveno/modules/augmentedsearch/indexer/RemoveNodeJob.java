/*
 * Queues removal of a node from the search index for the "default" and "live" sets as a scheduled
 * background job. It reads the node path from the job data and finds the esService bean in the
 * augmented-search template package context. It then builds one NODE_REMOVE operation per set and
 * hands both to the service for asynchronous processing.
 */
package org.selveno.modules.augmentedsearch.indexer;

import org.apache.commons.lang3.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveNodeJob extends BackgroundJob {
    
    private static final Logger logger = LoggerFactory.getLogger(RemoveNodeJob.class);

    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {

        String path = jobExecutionContext.getJobDetail().getJobDataMap().getString("path");

        SelvenoTemplatesPackage module = ServicesRegistry.getInstance().getSelvenoTemplateManagerService().getTemplatePackageById("augmented-search");
        // If the template package is not deployed, the job logs an error and queues nothing.
        if (module == null) {
            logger.error("Cannot find module augmented-search, reindexation cancelled");
            return;
        }
        ESService esService = (ESService) module.getContext().getBean("esService");

        ESIndexOperations defaultOperations = new ESIndexOperations("default");
        // The site key is the text after the last slash, so "/sites/demo" gives "demo".
        defaultOperations.setSiteKey(StringUtils.substringAfterLast(path,"/"));
        defaultOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_REMOVE, path));


        ESIndexOperations liveOperations = new ESIndexOperations("live");
        liveOperations.setSiteKey(StringUtils.substringAfterLast(path,"/"));
        liveOperations.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_REMOVE, path));

        // Both sets of operations go in one call, with the live operations passed first.
        esService.produceAsynchronousOperations(liveOperations, defaultOperations);
    }
}
