/*
 * Background job that purges a site's documents from the search indexes once the site is no longer
 * among the indexed sites. It reads a path from the job data and takes its last segment as the
 * site key. It then checks that the augmented-search template package and the ESService are
 * available. If the site key is absent from the service's indexed sites, it queues a node-removal
 * operation for the path in both the default and live workspaces as asynchronous operations.
 */
package org.selveno.modules.augmentedsearch.indexer;

import org.apache.commons.lang3.StringUtils;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.augmentedsearch.indexer.listener.ESIndexOperations;
import org.selveno.modules.augmentedsearch.service.ESService;
import org.selveno.osgi.BundleUtils;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveSiteJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(RemoveSiteJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        final JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();

        String path = jobDataMap.getString("path");
        // For a path such as /sites/mysite the key is mysite; a path with no slash yields an empty
        // key, and a null path yields null.
        final String siteKey = StringUtils.substringAfterLast(path, "/");

        final SelvenoTemplateManagerService templateManagerService = ServicesRegistry
                .getInstance().getSelvenoTemplateManagerService();


        final SelvenoTemplatesPackage module = templateManagerService.getTemplatePackageById("augmented-search");
        // Either missing dependency ends the job after logging, so no removal is queued.
        if (module == null) {
            logger.error("Cannot find module augmented-search, reindexation cancelled");
            return;
        }

        final ESService esService = BundleUtils.getOsgiService(ESService.class, null);
        if (esService == null) {
            logger.error("Cannot find ESService, site removal cancelled");
            return;
        }


        // if the site is no longer indexed, remove its documents from both workspaces
        if (!esService.getIndexedSites().containsKey(siteKey)) {
            ESIndexOperations indexOperationsDefault = new ESIndexOperations("default");
            indexOperationsDefault.setSiteKey(StringUtils.substringAfterLast(path, "/"));
            indexOperationsDefault.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_REMOVE, path));
            ESIndexOperations indexOperationsLive = new ESIndexOperations("live");
            indexOperationsLive.setSiteKey(StringUtils.substringAfterLast(path, "/"));
            indexOperationsLive.addOperation(new ESIndexOperations.ESIndexOperation(ESIndexOperations.ESOperationType.NODE_REMOVE, path));
            // Both workspaces are handed over in one call, live first.
            esService.produceAsynchronousOperations(indexOperationsLive, indexOperationsDefault);
        }
    }
}
