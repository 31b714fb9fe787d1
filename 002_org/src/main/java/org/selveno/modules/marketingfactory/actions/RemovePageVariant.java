/*
 * Deletes one child node of a personalized or optimization-test page, named by the currentVariant
 * parameter, and persists the removal.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public class RemovePageVariant extends Action {
    public ActionResult doExecute(HttpServletRequest httpServletRequest, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper pageNode = resource.getNode();
        // Pages without either variant mixin are rejected with status 400 before anything is
        // removed.
        if (!pageNode.isNodeType("wemmix:personalizedPage") && !pageNode.isNodeType("wemmix:optimizationTestPage")) {
            return new ActionResult(HttpServletResponse.SC_BAD_REQUEST, renderContext.getMainResource().getNode().getPath());
        }
        // When the parameter is missing or empty, nothing is removed and the action still answers
        // 200.
        List<String> currentVariantValues = parameters.get("currentVariant");
        if (currentVariantValues!=null && currentVariantValues.size()>0) {
            // The first value is resolved as a relative path under the page; getNode throws if no
            // such child exists.
            JCRNodeWrapper currentVariant = pageNode.getNode(currentVariantValues.get(0));
            currentVariant.remove();
            // Saving the session makes the removal persistent; without it the deletion stays
            // pending in the session.
            session.save();
        }
        return new ActionResult(HttpServletResponse.SC_OK, renderContext.getMainResource().getNode().getPath());
    }
}
