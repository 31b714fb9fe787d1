/*
 * Deletes one optimization test configuration node, given by its identifier in the id request
 * parameter, after checking that it lies below the current site's
 * marketing-factory/optimization-test-config folder. It answers bad request for a missing or blank
 * id or for a node elsewhere. It answers not found when no node has that identifier, and OK once
 * the removal is saved.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteOptimizationTestConfig extends Action {
    public static final Logger logger = LoggerFactory.getLogger(DeleteOptimizationTestConfig.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {
        // The id must be present in the parsed parameters and non-blank in the raw request.
        if (parameters.containsKey("id") && (!parameters.containsKey("id") || !StringUtils.isBlank(req.getParameter("id")))) {
            String nodeId = req.getParameter("id");
            try {
                JCRNodeWrapper nodeToDelete = session.getNodeByIdentifier(nodeId);
                // The trailing slash means the config folder itself never matches, only nodes
                // below it.
                String configPath = renderContext.getSite().getPath() + "/marketing-factory/optimization-test-config/";
                if (!nodeToDelete.getPath().startsWith(configPath)) {
                    return ActionResult.BAD_REQUEST;
                }
                nodeToDelete.remove();
                session.save();
                return ActionResult.OK;
            } catch (ItemNotFoundException e) {
                logger.error("Could not find node to delete with id: " + nodeId, e);
                return new ActionResult(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        return ActionResult.BAD_REQUEST;
    }
}
