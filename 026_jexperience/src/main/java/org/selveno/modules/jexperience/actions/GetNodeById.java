/*
 * Finds a node by the identifier in the "nodeId" parameter and returns its name, displayable name,
 * path and node types. It also returns the names of those types' supertypes, taken from the node
 * type registry.
 */
package org.selveno.modules.jexperience.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetNodeById extends Action {
    public static final Logger logger = LoggerFactory.getLogger(GetNodeById.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        // Only the first value is used; the parameter must be present, since the list is read
        // without a null check.
        String nodeId = parameters.get("nodeId").get(0);
        JCRNodeWrapper node = session.getNodeByUUID(nodeId);
        // A set, so a supertype shared by several of the node's types appears only once; its order
        // is not kept.
        Set<String> inheritedNodeTypes = new HashSet<String>();
        for (String nodeType : node.getNodeTypes()) {
            ExtendedNodeType[] supertypes = NodeTypeRegistry.getInstance().getNodeType(nodeType).getSupertypes();
            for (ExtendedNodeType supertype : supertypes) {
                inheritedNodeTypes.add(supertype.getName());
            }
        }
        response.put("name", node.getName());
        response.put("displayableName", node.getDisplayableName());
        // nodeTypes holds the node's own types as getNodeTypes returns them, kept apart from the
        // supertype names.
        response.put("nodeTypes", node.getNodeTypes());
        response.put("inheritedNodeTypes", inheritedNodeTypes);
        response.put("path", node.getPath());
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }
}
