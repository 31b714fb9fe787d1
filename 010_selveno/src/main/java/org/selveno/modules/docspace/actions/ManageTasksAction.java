/*
 * Deletes or updates the task node named by the "taskId" parameter, with the "actionType"
 * parameter choosing which. Any other action type answers BAD_REQUEST, and both operations save
 * the session before answering OK.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

/**
 *
 * This is the action class for the task views
 * It's used to perform operations on tasks
 *
 */
public class ManageTasksAction extends Action {

    /**
     * Request parameter names and action values read by doExecute; ASSIGNEE_PROPERTY also names
     * the task property that receives the assignee.
     */
    private final String ACTION_TYPE = "actionType";
    private final String DELETE_TASK = "deleteTask";
    private final String UPDATE_TASK = "updateTask";
    private final String TASK_UUID = "taskId";
    private final String ASSIGNEE_PROPERTY = "assigneeUserKey";

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        if (parameters.get(ACTION_TYPE).get(0).equals(DELETE_TASK)) {
            session.getNodeByUUID(parameters.get(TASK_UUID).get(0)).remove();
            session.save();
            return ActionResult.OK;
        } else if (parameters.get(ACTION_TYPE).get(0).equals(UPDATE_TASK)) {
            String description = parameters.get("description").get(0);
            String assignee = parameters.get(ASSIGNEE_PROPERTY).get(0);
            JCRNodeWrapper task = session.getNodeByUUID(parameters.get(TASK_UUID).get(0));
            // Title, due date and priority are always overwritten, as strings, from the first
            // value of their parameters.
            task.setProperty("jcr:title", parameters.get("jcr:title").get(0));
            task.setProperty("dueDate", parameters.get("dueDate").get(0));
            task.setProperty("priority", parameters.get("priority").get(0));
            // Description and assignee are written only when the first parameter value is not
            // null; otherwise the existing values stay.
            if (description != null) {
                task.setProperty("description", description);
            }
            if (assignee != null) {
                task.setProperty(ASSIGNEE_PROPERTY, assignee);
            }
            session.save();
            return ActionResult.OK;
        }
        return ActionResult.BAD_REQUEST;
    }

}
