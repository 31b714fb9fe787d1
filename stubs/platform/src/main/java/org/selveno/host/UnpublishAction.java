/*
 * Stand-in of the platform: unpublication. POST {path}.unpublish.do in the default workspace removes the node and its
 * subtree from the live workspace (the publication service's unpublish); the edit workspace keeps them.
 */
package org.selveno.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.PublicationInfo;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

class UnpublishAction extends Action {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        List<String> uuids = new ArrayList<>();
        for (PublicationInfo info : JCRPublicationService.getInstance().getPublicationInfo(
                resource.getNode().getIdentifier(), null, false, true, false, "default", "live")) {
            uuids.addAll(info.getAllUuids());
        }
        JCRPublicationService.getInstance().unpublish(uuids, false);
        return new ActionResult(HttpServletResponse.SC_OK, null,
                new JSONObject().put("unpublished", resource.getNode().getPath()));
    }
}
