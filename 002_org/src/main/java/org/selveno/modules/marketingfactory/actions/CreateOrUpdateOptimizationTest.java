/*
 * Passes an optimization test, sent as a JSON request body, to OptimizationTestService and returns
 * whatever JSON the service produces with status 200. The action keeps no state apart from the
 * injected service.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.admin.internal.services.OptimizationTestService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or updates an optimization test from the JSON object sent in the request body.
 */
public class CreateOrUpdateOptimizationTest extends Action {
    public static final Logger logger = LoggerFactory.getLogger(CreateOrUpdateOptimizationTest.class);
    private OptimizationTestService optimizationTestService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String,List<String>> parameters, URLResolver urlResolver) throws Exception {
        // The whole body is read and parsed before the service runs, so malformed JSON fails with
        // a JSONException and the service is never called.
        JSONObject response = optimizationTestService.createOrUpdateOptimizationTest(renderContext, resource, session, new JSONObject(IOUtils.toString(req.getReader())));
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setOptimizationTestService(OptimizationTestService optimizationTestService) {
        this.optimizationTestService = optimizationTestService;
    }
}
