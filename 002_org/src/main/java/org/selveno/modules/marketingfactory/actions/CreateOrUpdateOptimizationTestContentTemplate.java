/*
 * Creates or updates a content-template optimization test from a JSON request body. The test is
 * stored as a node under the site's marketing-factory/optimization-test-config folder, and both
 * folders are created when missing. A body with a blank id creates a new node named after
 * displayableName. A non-blank id loads that node and, if it has the content-template type,
 * rewrites its configuration and renames it after name. WemUtils.updateConfigNode writes the
 * properties with the contentTemplate kind, and one session save at the end persists the changes.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOrUpdateOptimizationTestContentTemplate extends Action {
    public static final Logger logger = LoggerFactory.getLogger(CreateOrUpdateOptimizationTestContentTemplate.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {
        JCRNodeWrapper site = renderContext.getSite();
        JCRNodeWrapper marketingFactoryNode = JCRContentUtils.getOrAddPath(session, site, "marketing-factory", "wemnt:marketingFactory");
        JCRNodeWrapper optimizationTestsConfigNode = JCRContentUtils.getOrAddPath(session, marketingFactoryNode, "optimization-test-config", "wemnt:optimizationTestConfig");
        // The whole body is read as one JSON object; getString throws when the id key is absent,
        // so callers must always send id, blank for a create.
        String bodyString = IOUtils.toString(req.getReader());
        JSONObject optimizationTestJson = new JSONObject(bodyString);
        JSONObject response = new JSONObject();
        JCRNodeWrapper optimizationTestNode;
        String identifier = optimizationTestJson.getString("id");
        if (StringUtils.isNotBlank(identifier)) {
            // edit
            optimizationTestNode = resource.getNode().getSession().getNodeByIdentifier(identifier);
            // Only nodes of this type are changed; for any other type nothing is written and the
            // response carries the id without a status.
            if (optimizationTestNode.isNodeType("wemnt:optimizationContentTemplate")) {
                updateConfigNode(optimizationTestJson, optimizationTestNode);
                String nodeName = JCRContentUtils.generateNodeName(optimizationTestJson.getString("name"));
                if (!optimizationTestNode.getName().equals(nodeName)) {
                    // A rename is only attempted when the generated name differs from the current
                    // one, so an unchanged name leaves the node as it is; the free name is chosen
                    // among the config folder's children, where created nodes live.
                    nodeName = JCRContentUtils.findAvailableNodeName(optimizationTestsConfigNode, nodeName);
                    optimizationTestNode.rename(nodeName);
                }
                response.put("status", "updated");
            }
        } else {
            // create
            String nodeName = JCRContentUtils.findAvailableNodeName(optimizationTestsConfigNode,
                    JCRContentUtils.generateNodeName(optimizationTestJson.getString("displayableName")));
            optimizationTestNode = optimizationTestsConfigNode.addNode(nodeName, "wemnt:optimizationContentTemplate");
            // The new identifier is written back into the JSON before the update, so the stored
            // configuration carries the node's own id.
            optimizationTestJson.put("id", optimizationTestNode.getIdentifier());
            updateConfigNode(optimizationTestJson, optimizationTestNode);
            response.put("status", "created");
        }

        // The node changes made above on this session are persisted together in this one save.
        session.save();

        // The identifier is read after saving and is returned for both a create and an update.
        response.put("id", optimizationTestNode.getIdentifier());
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    /**
     * Fixes the configuration kind handed to the shared updater; the page-template action differs
     * only in this kind and in the node type it checks.
     */
    private void updateConfigNode(JSONObject optimizationTestJson, JCRNodeWrapper configNode) throws RepositoryException, JSONException {
        WemUtils.updateConfigNode(optimizationTestJson, configNode, "contentTemplate");
    }
}
