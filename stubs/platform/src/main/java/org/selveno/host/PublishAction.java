/*
 * Stand-in of the platform: publication. POST {path}.publish.do in the default workspace copies the node and its
 * subtree to the live workspace, keeping identifiers (sub-nodes made since, too, moving those moved since with what was
 * made in live below them, and removing those that the default workspace no longer has, unless made in live); a node
 * never published needs its parent published before, a published node moved since publishes its new parent first.
 */
package org.selveno.host;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

class PublishAction extends Action {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        String path = resource.getNode().getPath();
        JCRTemplate.getInstance().doExecuteWithSystemSession(null, "live", live -> {
            JCRPublicationService.updateSubNodes(resource.getNode(), live);
            return null;
        });
        return new ActionResult(HttpServletResponse.SC_OK, null, new JSONObject().put("published", path));
    }
}
