/*
 * Reads a JSON body that names a node by "nodeIdentifier" and passes it to
 * WemUtils.addPublicationDataForNode. That helper fills the response object using the render
 * context, the session and the injected workflow service. The filled object is returned with
 * status 200.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.workflow.WorkflowService;
import org.json.JSONObject;

public class GetPublicationDataForNode extends Action {

    /**
     * Injected through the setter below and passed as is to the helper.
     */
    private WorkflowService workflowService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        // The whole body is read as one JSON object; malformed JSON or a missing "nodeIdentifier"
        // throws before the helper runs.
        JSONObject body = new JSONObject(IOUtils.toString(req.getReader()));
        String nodeIdentifier = body.getString("nodeIdentifier");
        WemUtils.addPublicationDataForNode(renderContext, session, workflowService, response, nodeIdentifier);
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }
}
