/*
 * Stand-in of the platform: a background job run by the platform's Quartz scheduler, on behalf of the user who
 * created it (data "userkey"), with that user's sessions closed when it ends.
 */
package org.selveno.services.scheduler;

import java.util.UUID;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.usermanager.SelvenoUser;

public abstract class BackgroundJob implements Job {

    /**
     * A job of that class named after it (simple class name and a unique suffix), in the group of its class; the
     * description says what it does. It runs as the current user.
     */
    public static JobDetail createSelvenoJob(String description, Class<? extends Job> jobClass) {
        JobDetail job = new JobDetail(jobClass.getSimpleName() + "-" + UUID.randomUUID(), jobClass.getName(),
                jobClass);
        job.setDescription(description);
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user != null) {
            job.getJobDataMap().put("userkey", user.getUserKey());
        }
        return job;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        String userKey = context.getJobDetail().getJobDataMap().getString("userkey");
        JCRSessionFactory factory = JCRSessionFactory.getInstance();
        factory.setCurrentUser(userKey == null ? null : new SelvenoUser(userKey.substring(userKey.lastIndexOf('/') + 1)));
        try {
            executeSelvenoJob(context);
        } catch (Exception e) {
            throw new JobExecutionException(e);
        } finally {
            factory.closeAllSessions();
        }
    }

    public abstract void executeSelvenoJob(JobExecutionContext context) throws Exception;
}
