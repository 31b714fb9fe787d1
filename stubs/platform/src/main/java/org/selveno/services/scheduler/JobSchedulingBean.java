/*
 * Stand-in of the platform: a module's Spring bean that schedules its Quartz job with its trigger on the platform's
 * scheduler (afterPropertiesSet, replacing an earlier job of the same name) and unschedules it (unscheduleJob).
 */
package org.selveno.services.scheduler;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

public class JobSchedulingBean {

    private SchedulerService schedulerService;
    private JobDetail jobDetail;
    private Trigger trigger;

    public void afterPropertiesSet() throws Exception {
        unscheduleJob();
        schedulerService.getScheduler().scheduleJob(jobDetail, trigger);
    }

    public void unscheduleJob() throws SchedulerException {
        schedulerService.getScheduler().deleteJob(jobDetail.getName(), jobDetail.getGroup());
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    public void setJobDetail(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }
}
