/*
 * Reads nodeIdentifier from a JSON request body and passes it, with an empty response object, the
 * session and the workflow service, to WemUtils.addPublicationDataForNode. That same object is
 * returned with status 200.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.workflow.WorkflowService;
import org.json.JSONObject;

/**
 * Return workflow and publication infos of a node
 */
public class GetPublicationDataForNode extends Action {
    private WorkflowService workflowService;
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String,List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();

        JSONObject body = new JSONObject(IOUtils.toString(req.getReader()));
        // getString throws on a missing key, so a body without nodeIdentifier fails before any
        // lookup.
        String nodeIdentifier = body.getString("nodeIdentifier");

        WemUtils.addPublicationDataForNode(renderContext, session, workflowService, response, nodeIdentifier);

        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }
}
