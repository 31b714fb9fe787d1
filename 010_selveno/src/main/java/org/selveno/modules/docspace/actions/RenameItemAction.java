/*
 * Renames a node in one of two modes chosen by the request parameters. With "newName" and "uuid",
 * the name is escaped for JCR and the node is renamed in the main resource's session, and a
 * failing rename returns a localized conflict message inside a 200 JSON body. With "basedOnTitle"
 * set to true, the resource's node gets a name built from its jcr:title and made unique among its
 * siblings. Any other request, or a title-based request on a node with no title, returns the
 * internal-error JSON result.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.Messages;
import org.json.JSONObject;

/**
 * Renames a node, either to a given name or to a name based on its title.
 * 
 */
public class RenameItemAction extends Action {


    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        if (parameters.containsKey("newName") && parameters.containsKey("uuid")) {
            String newName = parameters.get("newName").get(0);
            String uuid = parameters.get("uuid").get(0);
            // This branch looks up and saves through the session of the main resource's node, not
            // the session passed in.
            JCRSessionWrapper sessionWrapper = renderContext.getMainResource().getNode().getSession();

            final String escapedNewName = JCRContentUtils.escapeLocalNodeName(newName);
            JCRNodeWrapper node = sessionWrapper.getNodeByIdentifier(uuid);
            // Comparing against the escaped form makes a request for the current name a no-op,
            // with no rename or save.
            if (node.getName().equals(escapedNewName)) {
                return ActionResult.OK_JSON;
            }            
            try {
                node.rename(escapedNewName);
                sessionWrapper.save();
                return ActionResult.OK_JSON;
            } catch (RepositoryException e) {
                JSONObject json = new JSONObject();
                json.append("code", HttpServletResponse.SC_CONFLICT);
                json.append(
                        "message",
                        Messages.getWithArgs("resources.workspace-factory", "docnt_docspaceActions.renameItem.conflict",
                                renderContext.getUILocale(), newName));
                return new ActionResult(HttpServletResponse.SC_OK, null, json);
            }
        } else if (parameters.containsKey("basedOnTitle") && "true".equalsIgnoreCase(parameters.get("basedOnTitle").get(0))) {
            JCRNodeWrapper node = resource.getNode();
            if (node.hasProperty("jcr:title")) {
                String title = node.getProperty("jcr:title").getString();
                // The title becomes a name of at most 255 characters, and findAvailableNodeName
                // changes it if a sibling already uses it, so the response holds the name actually
                // applied.
                String newName = JCRContentUtils.generateNodeName(title, 255);
                newName = JCRContentUtils.findAvailableNodeName(node.getParent(), newName);
                node.rename(newName);
                session.save();
                JSONObject result = new JSONObject();
                result.put("newName", newName);
                return new ActionResult(HttpServletResponse.SC_OK, null, result);
            }
        }
        return ActionResult.INTERNAL_ERROR_JSON;
    }
}
