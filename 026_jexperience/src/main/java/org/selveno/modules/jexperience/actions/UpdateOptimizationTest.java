/*
 * Handles a request whose body is a JSON document describing an optimization test. The whole body
 * is read and parsed, then passed with the render context and session to the injected
 * OptimizationTestService, and the service's JSON result is sent back with HTTP 200. The service
 * has to be set through its setter before a request reaches doExecute.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.admin.internal.services.OptimizationTestService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateOptimizationTest extends Action {

    public final static Logger logger = LoggerFactory.getLogger(UpdateOptimizationTest.class);

    private OptimizationTestService optimizationTestService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                    JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // The request reader is consumed in full here, so the body can't be read again later in
        // this request. A malformed body makes the JSONObject constructor throw, and the exception
        // leaves doExecute because it declares throws Exception.
        JSONObject response = optimizationTestService.updateOptimizationTest(renderContext, session, new JSONObject(IOUtils.toString(req.getReader())));
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setOptimizationTestService(OptimizationTestService optimizationTestService) {
        this.optimizationTestService = optimizationTestService;
    }

}
