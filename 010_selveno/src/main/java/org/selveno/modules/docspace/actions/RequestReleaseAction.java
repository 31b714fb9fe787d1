/*
 * Asks the lock owner of the resource's node to release it by creating a releaseRequest task under
 * the node's "tasks" child. A JCR-SQL2 query first looks for such a task already created by the
 * current user, which makes a repeated request a no-op. The new task is assigned to the lock
 * owner, set to started, and titled with a localized message that names the node.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.query.QueryResultWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.SelvenoResourceBundle;

public class RequestReleaseAction extends Action {

	public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
			JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        // The node path and the user name are both passed through sqlEncode before being placed
        // inside the quoted literals of the query.
        String query = "select * from [jnt:task] where ischildnode(['"
                + JCRContentUtils.sqlEncode(node.getPath())
                + "/tasks']) and [type] = 'releaseRequest'"
                + " and [jcr:createdBy] = '" + JCRContentUtils.sqlEncode(renderContext.getUser().getName()) + "'";
		final Query q = session.getWorkspace().getQueryManager().createQuery(query, Query.JCR_SQL2);
        QueryResultWrapper queryResult = (QueryResultWrapper) q.execute();
        // If this user already has a request there, the action returns OK without creating a
        // second task.
        if (queryResult.getNodes().hasNext()) {
            return ActionResult.OK;
        }
        // The node must already have a "tasks" child; JCR getNode throws if it is missing.
        JCRNodeWrapper tasksRoot = node.getNode("tasks");
        String taskName = "release-" + node.getName();
        // The task is named "release-" plus the node name, and that name is adjusted if it is
        // already taken under tasks.
        JCRNodeWrapper task = tasksRoot.addNode(JCRContentUtils.findAvailableNodeName(tasksRoot, taskName), "jnt:task");
        task.setProperty("assigneeUserKey", node.getLockOwner());
        task.setProperty("state", "started");
        task.setProperty("type", "releaseRequest");
        task.setProperty("jcr:title", new SelvenoResourceBundle("Workspace Factory", session.getLocale(), "Workspace Factory").getFormatted("wsf.requestReleaseAction.unlockRequestedFor", null, node.getDisplayableName()));
        session.save();
        return ActionResult.OK;
	}

}
