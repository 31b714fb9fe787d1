/*
 * Handles a workflow work item by scheduling a background action job that runs the remotePublish
 * action on the value of the work item's remotePublicationToExecute variable. The job data carries
 * the current user's key, that value and the action name. The job is scheduled for the end of the
 * current request. The work item is completed right after that call, even when scheduling threw.
 * When the variable is absent, nothing is scheduled or completed.
 */
package org.selveno.modules.remotepublish.jbpm.custom;

import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.rules.ActionJob;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.workflow.WorkflowVariable;
import org.selveno.services.workflow.jbpm.custom.AbstractWorkItemHandler;
import org.kie.api.runtime.process.WorkItem;
import org.kie.api.runtime.process.WorkItemHandler;
import org.kie.api.runtime.process.WorkItemManager;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * workitem handler calls remotepublish
 */
public class ExecuteRemotePublish extends AbstractWorkItemHandler implements WorkItemHandler {

    private static Logger logger = LoggerFactory.getLogger(ExecuteRemotePublish.class);

    @Override
    public void executeWorkItem(WorkItem workItem, WorkItemManager workItemManager) {
        WorkflowVariable wfVar = (WorkflowVariable) workItem.getParameter("remotePublicationToExecute");
        if (wfVar != null) {
            // schedule remotepublish action
            JobDetail jobDetail = BackgroundJob.createSelvenoJob("Remote Publication", ActionJob.class);
            JobDataMap jobDataMap = jobDetail.getJobDataMap();
            // The user key is read from the current session at scheduling time and stored in the
            // job data along with the node value.
            jobDataMap.put("userkey", JCRSessionFactory.getInstance().getCurrentUser().getUserKey());
            jobDataMap.put("node", wfVar.getValue());
            jobDataMap.put("actionToExecute", "remotePublish");
            try {
                // A scheduling failure is only logged and does not stop the completion below.
                ServicesRegistry.getInstance().getSchedulerService().scheduleJobAtEndOfRequest(jobDetail);
            } catch (SchedulerException e) {
                logger.error("Error scheduling job", e);
            }
            // Completion passes no result map back to the process.
            workItemManager.completeWorkItem(workItem.getId(), null);
        }
    }

    @Override
    public void abortWorkItem(WorkItem workItem, WorkItemManager workItemManager) {
        // Aborting only forwards the work item id to the manager; no job is touched.
        workItemManager.abortWorkItem(workItem.getId());
    }

}
