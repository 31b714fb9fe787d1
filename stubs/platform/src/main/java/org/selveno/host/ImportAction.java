/*
 * Stand-in of the platform: content import. POST {path}.import.do with a JCR document-view or system-view XML body
 * adds that content below the node (binary values base64-encoded, as JCR exports them).
 */
package org.selveno.host;

import java.util.List;
import java.util.Map;

import javax.jcr.ImportUUIDBehavior;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

class ImportAction extends Action {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        session.importXML(resource.getNode().getPath(), req.getInputStream(),
                ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
        session.save();
        return new ActionResult(HttpServletResponse.SC_OK, null,
                new JSONObject().put("imported", resource.getNode().getPath()));
    }
}
