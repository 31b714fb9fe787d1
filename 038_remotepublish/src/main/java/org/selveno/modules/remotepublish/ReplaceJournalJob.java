package org.selveno.modules.remotepublish;

import org.quartz.JobExecutionContext;
import org.selveno.services.scheduler.BackgroundJob;

/**
 * Replaces the journal of a configuration (data CONFIGURATION_NAME) by one made from the live content, and moves its
 * last replay, here and on the target, to the moment before.
 */
public class ReplaceJournalJob extends BackgroundJob {

    public static final String CONFIGURATION_NAME = "configurationName";

    @Override
    public void executeSelvenoJob(JobExecutionContext jobExecutionContext) throws Exception {
        RemotePublicationService.getInstance().replaceJournal(
                jobExecutionContext.getJobDetail().getJobDataMap().getString(CONFIGURATION_NAME));
    }
}
