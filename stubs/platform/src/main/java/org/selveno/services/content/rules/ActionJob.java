/*
 * Stand-in of the platform: the job that runs a module's BackgroundAction (data "actionToExecute") on a node (data
 * "node", its identifier, in the workspace of data "workspace", default when absent). The host registers the
 * BackgroundAction beans of the modules.
 */
package org.selveno.services.content.rules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.scheduler.BackgroundJob;

public class ActionJob extends BackgroundJob {

    private static final Map<String, BackgroundAction> ACTIONS = new ConcurrentHashMap<>();

    public static void registerAction(BackgroundAction action) {
        ACTIONS.put(action.getName(), action);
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
