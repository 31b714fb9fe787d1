/*
 * Runs as an HTTP action that queues synchronization of a localized copy with its master. It first
 * resolves the loc:source reference with the user's session; if that lookup throws
 * ItemNotFoundException, it returns a "no access to source" alert. A detached node is refused,
 * unless a whole-subtree sync is asked for and the subtree still holds at least one copy that is
 * not detached. The work itself is queued through LocalSiteService rather than done inside the
 * request, and the response is OK_JSON.
 */
package org.selveno.modules.localsite.action;

import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.impl.LocalSiteUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.query.QueryWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = org.selveno.bin.Action.class, immediate = true)
public class SynchronizeAction extends LocalSiteAction {
    private static final String ACTION_NAME = "localsiteSynchronize";
    private static final String PARAM_ALL_SUB_TREE = "allSubTree";
    private LocalSiteService service;

    public SynchronizeAction() {
        setRequiredPermission("jcr:write");
        setRequiredWorkspace("default");
        setName(ACTION_NAME);
    }

    @Reference(service = LocalSiteService.class)
    public void bindService(LocalSiteService service) {
        this.service = service;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper localNode = resource.getNode();

        // Here, unlike DetachAction, nothing runs under a system session. So a master that has
        // been removed and one the user cannot read lead to the same alert.
        try {
            localNode.getProperty("loc:source").getNode();
        } catch (ItemNotFoundException e) {
            return new ActionResult(200, null, getMessage("label.edit.Synchronize.action.error.title",
                    "label.edit.action.error.noAccessToSource", renderContext.getUILocale()));
        }
        
        // Defaults to the whole subtree, unlike DetachAction which defaults to false; only the
        // text "true", in any case, counts as true.
        Boolean allSubTree = Boolean.valueOf(getParameter(parameters, PARAM_ALL_SUB_TREE, "true"));

        if (LocalSiteUtils.isDetached(localNode)) {
            // For example, a detached page with allSubTree=false is rejected at once. With
            // allSubTree=true, it is rejected only if every jmix:publication node below it is
            // detached too.
            if (!allSubTree || areAllDetached(session, localNode)) {
                return new ActionResult(200, null, getMessage("label.edit.Synchronize.action.error.title",
                        "label.edit.Detach.action.error.detached", renderContext.getUILocale()));
            }
        }

        // Only schedules the work, so success here means the job was queued, not that the content
        // is in sync.
        service.scheduleSynchronize(resource.getNode().getPath(), allSubTree);

        return ActionResult.OK_JSON;
    }

    /**
     * Returns true when no descendant jmix:publication node is still attached, including when the
     * query finds none at all. Iteration stops at the first attached node.
     */
    private boolean areAllDetached(JCRSessionWrapper session, JCRNodeWrapper localNode) throws RepositoryException, JSONException {
        // Single quotes in the path are doubled to keep the SQL2 literal intact
        QueryWrapper q = session.getWorkspace().getQueryManager().createQuery(
                "select * from [jmix:publication] where isdescendantnode('" + localNode.getPath().replace("'", "''") + "')", "JCR-SQL2");
        NodeIterator nodes = q.execute().getNodes();
        while (nodes.hasNext()) {
            JCRNodeWrapper nodeWrapper = (JCRNodeWrapper) nodes.nextNode();
            if (!LocalSiteUtils.isDetached(nodeWrapper)) {
                return false;
            }
        }
        return true;
    }
}
