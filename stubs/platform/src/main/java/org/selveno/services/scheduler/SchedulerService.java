/*
 * Stand-in of the platform: the scheduler service, one Quartz 1.8 scheduler in memory started with the host.
 * Jobs run once are triggered in the group "instant", under the job's name.
 */
package org.selveno.services.scheduler;

import java.util.Properties;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

public class SchedulerService {

    private final Scheduler scheduler;

    public SchedulerService() throws SchedulerException {
        Properties settings = new Properties();
        settings.setProperty("org.quartz.scheduler.instanceName", "SelvenoScheduler");
        settings.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        settings.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        settings.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        settings.setProperty("org.quartz.threadPool.threadCount", "5");
        settings.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        settings.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(settings).getScheduler();
        scheduler.start();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /** Runs the job once, as soon as a thread of the scheduler is free. */
    public void scheduleJobNow(JobDetail job) throws SchedulerException {
        scheduler.scheduleJob(job, new SimpleTrigger(job.getName(), "instant"));
    }

    /** Runs the job once the current request has ended; the stand-in's requests save before they schedule, so now. */
    public void scheduleJobAtEndOfRequest(JobDetail job) throws SchedulerException {
        scheduleJobNow(job);
    }

    /** The scheduler of jobs kept in memory only: the stand-in's one scheduler. */
    public Scheduler getRAMScheduler() {
        return scheduler;
    }
}
