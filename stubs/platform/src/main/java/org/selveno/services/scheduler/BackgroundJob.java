/* Stand-in of the platform: a background job run by the platform's Quartz scheduler. */
package org.selveno.services.scheduler;

import java.util.UUID;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class BackgroundJob implements Job {

    /** A job of that class with a name of its own, in the group of its class; the description says what it does. */
    public static JobDetail createSelvenoJob(String description, Class<? extends Job> jobClass) {
        JobDetail job = new JobDetail("BackgroundJob-" + UUID.randomUUID(), jobClass.getName(), jobClass);
        job.setDescription(description);
        return job;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            executeSelvenoJob(context);
        } catch (Exception e) {
            throw new JobExecutionException(e);
        }
    }

    public abstract void executeSelvenoJob(JobExecutionContext context) throws Exception;
}
