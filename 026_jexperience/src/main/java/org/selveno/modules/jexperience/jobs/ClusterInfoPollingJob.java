/*
 * Scheduled job that asks the context server settings service to refresh all its settings; while
 * the service singleton is null, a run does nothing.
 */
package org.selveno.modules.jexperience.jobs;

import org.selveno.modules.jexperience.admin.internal.ContextServerSettingsService;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterInfoPollingJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(ClusterInfoPollingJob.class);

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        if(ContextServerSettingsService.getInstance() != null) {
            logger.debug("Executing Job and refresh all MF settings");
            ContextServerSettingsService.getInstance().refreshAll();
        }
    }
}
