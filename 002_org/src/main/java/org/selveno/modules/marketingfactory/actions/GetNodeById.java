/*
 * Looks up a node by the identifier sent as the raw request body and returns its name, displayable
 * name, path, node types and the supertypes of those types as JSON.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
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

/**
 * Returns a JSONObject that embeds some useful informations about the node, from a given ID.
 */
public class GetNodeById extends Action {
    public static final Logger logger = LoggerFactory.getLogger(GetNodeById.class);

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String,List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();

        // The body is the identifier itself, not JSON, so any surrounding whitespace or quotes
        // become part of the lookup string.
        String nodeId = IOUtils.toString(req.getReader());

        JCRNodeWrapper node = session.getNodeByUUID(nodeId);
        // A set, so a supertype shared by several of the node's types is listed once.
        Set<String> inheritedNodeTypes = new HashSet<String>();

        for (String nodeType : node.getNodeTypes()) {
            // Each type name is resolved through the registry to read its supertypes. A supertype
            // that the node also has directly still appears in the inherited list, since nothing
            // filters it out.
            ExtendedNodeType[] supertypes = NodeTypeRegistry.getInstance().getNodeType(nodeType).getSupertypes();
            for (ExtendedNodeType supertype : supertypes) {
                inheritedNodeTypes.add(supertype.getName());
            }
        }

        response.put("name", node.getName());
        response.put("displayableName", node.getDisplayableName());
        response.put("nodeTypes", node.getNodeTypes());
        response.put("inheritedNodeTypes", inheritedNodeTypes);
        response.put("path", node.getPath());

        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }
}
