/*
 * Runs as an HTTP action that detaches the localized copy in the current resource from
 * synchronization. It first rejects nodes that are already detached or have no loc:source
 * reference. Those rejections come back as a 200 response carrying an alert message, not as an
 * HTTP error. Next it checks under a system session whether the master still exists. Only an
 * existing master must also be readable by the current user. A master that is gone does not block
 * detaching. The detach itself is then done directly through LocalSiteService.
 */
package org.selveno.modules.localsite.action;

import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.localsite.LocalSiteService;
import org.selveno.modules.localsite.impl.LocalSiteUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = Action.class, immediate = true)
public class DetachAction extends LocalSiteAction {
    private static final String ACTION_NAME = "localsiteDetach";
    private static final String PARAM_ALL_SUB_TREE = "allSubTree";
    private LocalSiteService service;

    public DetachAction() {
        // Limits the action to callers holding jcr:write, and only in the default workspace.
        setRequiredPermission("jcr:write");
        setRequiredWorkspace("default");
        setName(ACTION_NAME);
    }

    /**
     * OSGi injects the service before the action runs; doExecute relies on this field being set.
     */
    @Reference(service = LocalSiteService.class)
    public void bindService(LocalSiteService service) {
        this.service = service;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper localNode = resource.getNode();

        // A node with no loc:source was never a copy, so it gets the same "already detached"
        // alert.
        if (LocalSiteUtils.isDetached(localNode) || !localNode.hasProperty("loc:source")) {
            return new ActionResult(200, null, getMessage("label.edit.Detach.action.error.title",
                    "label.edit.Detach.action.error.alreadyDetached", renderContext.getUILocale()));
        }

        JCRPropertyWrapper sourceProp = localNode.getProperty("loc:source");

        // The system session sees the master no matter what the user may read. It can therefore
        // tell "deleted" apart from "hidden". A master that is marked for deletion counts as gone.
        boolean masterNodeExist = JCRTemplate.getInstance().doExecuteWithSystemSession(systemSession -> {
            try {
                JCRNodeWrapper masterNode = systemSession.getNodeByIdentifier(sourceProp.getString());
                return !masterNode.isMarkedForDeletion();
            } catch (ItemNotFoundException e1) {
                return false;
            }
        });
        if (masterNodeExist) {
            // The master exists, check that the current user can read it
            try {
                // Dereferencing with the user's own session throws ItemNotFoundException when the
                // user cannot read the master.
                sourceProp.getNode();
            } catch (ItemNotFoundException e) {
                return new ActionResult(200, null, getMessage("label.edit.Synchronize.action.error.title",
                        "label.edit.action.error.noAccessToSource", renderContext.getUILocale()));
            }
        }

        // Defaults to detaching only this node. Boolean.valueOf is true only for the text "true",
        // ignoring case, so any other value means false.
        service.detachFromSynchronization(localNode.getPath(), Boolean.valueOf(getParameter(parameters, PARAM_ALL_SUB_TREE, "false")));

        return ActionResult.OK_JSON;
    }
}
