/*
 * Keeps one Quartz cron job per remote publication configuration in step with its "schedule"
 * property. onEvent passes each event on a schedule property to schedule, which always drops the
 * configuration's job first. It then registers a new job only while the configuration exists and
 * its schedule is not blank. Jobs are named by the configuration's identifier, so a later change
 * replaces the same job and a running job finds its configuration by that name.
 */
package org.selveno.modules.remotepublish;

import javax.jcr.RepositoryException;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;
import org.selveno.services.content.DefaultEventListener;
import org.selveno.services.content.JCREventIterator;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each configuration's publication on its schedule (property "schedule", a Quartz cron expression), as a
 * scheduled execution: the configuration's trigger is set anew when its schedule changes, and dropped with the
 * schedule or the configuration.
 */
public class RemotePublicationScheduler extends DefaultEventListener {

    private static final Logger logger = LoggerFactory.getLogger(RemotePublicationScheduler.class);
    /**
     * Quartz group of all these jobs; with the identifier as job and trigger name it gives each
     * configuration one unique key.
     */
    private static final String GROUP = "remotePublication";

    private SchedulerService schedulerService;

    @Override
    public int getEventTypes() {
        return Event.PROPERTY_ADDED + Event.PROPERTY_CHANGED + Event.PROPERTY_REMOVED;
    }

    @Override
    public String getPath() {
        return RemotePublicationService.REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH.substring(0,
                RemotePublicationService.REMOTE_PUBLICATIONS_CONFIGS_ROOT_PATH.length() - 1);
    }

    @Override
    public void onEvent(EventIterator events) {
        while (events.hasNext()) {
            Event event = events.nextEvent();
            try {
                // Only a property named schedule whose path has exactly three slashes counts, such
                // as /a/b/schedule; schedule properties at other depths are ignored.
                if (event.getPath().endsWith("/schedule")
                        && StringUtils.countMatches(event.getPath(), "/") == 3) {
                    // For property events JCR gives the identifier of the parent node, here the
                    // configuration.
                    schedule(((JCREventIterator) events).getSession(), event.getIdentifier());
                }
            } catch (Exception e) {
                // A failure is logged per event, so the remaining events are still handled.
                logger.error("Unable to schedule the remote publication of {}", event, e);
            }
        }
    }

    private void schedule(org.selveno.services.content.JCRSessionWrapper session, String identifier)
            throws Exception {
        // Deleting before reading means a removed schedule or configuration ends with no job, and
        // a changed schedule replaces the old trigger.
        schedulerService.getScheduler().deleteJob(identifier, GROUP);
        JCRNodeWrapper config;
        try {
            // A configuration removed meanwhile leaves nothing scheduled.
            config = session.getNodeByIdentifier(identifier);
        } catch (javax.jcr.ItemNotFoundException e) {
            return;
        }
        String schedule = config.getPropertyAsString("schedule");
        if (StringUtils.isNotBlank(schedule)) {
            JobDetail job = BackgroundJob.createSelvenoJob("Remote publication " + config.getName(), Job.class);
            job.setName(identifier);
            job.setGroup(GROUP);
            // Scheduled publications run as the administrator.
            job.getJobDataMap().put("userkey", "/users/root");
            // An invalid cron expression makes the CronTrigger constructor throw; onEvent logs it,
            // and the old job is already gone.
            schedulerService.getScheduler().scheduleJob(job, new CronTrigger(identifier, GROUP, schedule));
            logger.info("Remote publication {} scheduled: {}", config.getName(), schedule);
        }
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /** One scheduled execution of a configuration (the job's name is its identifier); never two at once. */
    public static class Job extends BackgroundJob implements StatefulJob {

        @Override
        public void executeSelvenoJob(JobExecutionContext context) throws Exception {
            JCRNodeWrapper config;
            try {
                config = JCRSessionFactory.getInstance().getCurrentUserSession("default", null)
                        .getNodeByIdentifier(context.getJobDetail().getName());
            } catch (RepositoryException e) {
                // When the configuration can no longer be read, the job removes itself so that it
                // stops firing.
                context.getScheduler().deleteJob(context.getJobDetail().getName(), GROUP);
                return;
            }
            RemotePublicationService.getInstance().executeRemotePublication(config, true, 0, 0);
        }
    }
}
