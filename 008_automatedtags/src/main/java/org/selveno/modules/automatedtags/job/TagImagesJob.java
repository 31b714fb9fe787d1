/*
 * Runs as a scheduled background job that tags one chunk of images by handing the path list stored
 * in its job data to the automated tag service.
 */
package org.selveno.modules.automatedtags.job;

import java.util.List;

import org.selveno.modules.automatedtags.service.AutomatedTagService;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Async method to tag images.
*/
public class TagImagesJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(TagImagesJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        // Looked up when the job runs; if no service is registered, the job does nothing.
        AutomatedTagService automatedTagService = BundleUtils.getOsgiService(AutomatedTagService.class, null);
        if (automatedTagService != null) {
            // launchTagImagesJob stores this list under "paths", and it holds at most 100 entries.
            List<String> paths = (List<String>) jobExecutionContext.getJobDetail().getJobDataMap().get("paths");
            logger.info("Launching image tagging job for {} images", paths.size());
            automatedTagService.tagNodes(paths);
        }
    }
}
