/*
 * On each scheduled run, asks the settings service singleton to refresh all of its settings. When
 * getInstance() returns null, the run ends quietly, so a trigger that fires while no instance
 * exists neither fails nor logs.
 */
package org.selveno.modules.marketingfactory.jobs;

import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.services.scheduler.BackgroundJob;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterInfoPollingJob extends BackgroundJob {
    private static final Logger logger = LoggerFactory.getLogger(ClusterInfoPollingJob.class);


    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {

        if (ContextServerSettingsService.getInstance() != null) {
            logger.debug("Executing Job and refresh all MF settings");
            ContextServerSettingsService.getInstance().refreshAll();
        }

    }



}
