/*
 * Stand-in of the platform: the job that runs a module's BackgroundAction (data "actionToExecute") on a node (data
 * "node", its identifier, in the workspace of data "workspace", default when absent). The host registers the
 * BackgroundAction beans of the modules.
 */
package org.selveno.services.content.rules;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.RepositoryException;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.JobExecutionContext;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.scheduler.BackgroundJob;

public class ActionJob extends BackgroundJob {

    private static final Map<String, BackgroundAction> ACTIONS = new ConcurrentHashMap<>();

    public static void registerAction(BackgroundAction action) {
        ACTIONS.put(action.getName(), action);
    }

    /** Runs the background action on the node at the date (one such run per action and node: a later call moves it). */
    public static void executeAt(String action, JCRNodeWrapper node, Calendar date) throws RepositoryException, SchedulerException {
        String name = action + "-" + node.getIdentifier();
        JobDetail job = createSelvenoJob(action, ActionJob.class);
        job.setName(name);
        job.getJobDataMap().put("actionToExecute", action);
        job.getJobDataMap().put("node", node.getIdentifier());
        job.getJobDataMap().put("workspace", node.getSession().getWorkspace().getName());
        Scheduler scheduler = ServicesRegistry.getInstance().getSchedulerService().getScheduler();
        scheduler.deleteJob(name, job.getGroup());
        scheduler.scheduleJob(job, new SimpleTrigger(name, job.getGroup(), date.getTime()));
    }

    @Override
    public void executeSelvenoJob(JobExecutionContext context) throws Exception {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        BackgroundAction action = ACTIONS.get(data.getString("actionToExecute"));
        if (action == null) {
            throw new IllegalStateException("No background action " + data.getString("actionToExecute"));
        }
        String workspace = data.containsKey("workspace") ? data.getString("workspace") : "default";
        action.executeBackgroundAction(JCRSessionFactory.getInstance().getCurrentUserSession(workspace, null)
                .getNodeByIdentifier(data.getString("node")));
    }
}
