/*
 * Deletes one consent type, named by the identifier request parameter, from the resource node's
 * "consentTypes" child and saves. It answers 200 after removal and 404 when no child of that name
 * exists. It answers 400 when the name is null, blank, contains a slash or is "." or "..".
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

public class DeleteConsentType extends Action {
    
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        JCRNodeWrapper consentTypesNode = null;
        // The container is added if absent so the lookup below has a parent to search; with no
        // children yet, any valid identifier then yields 404.
        if (!node.hasNode("consentTypes")) {
            session.checkout(node);
            consentTypesNode = node.addNode("consentTypes", "wemnt:consentTypes");
        } else {
            consentTypesNode = node.getNode("consentTypes");
        }
        
        // Unlike the create action, the identifier comes from a request parameter, not from a JSON
        // body.
        String name = req.getParameter("identifier");
        
        JCRNodeWrapper consentTypeNode = null;
        if (isSingleNodeName(name)) {
            if (consentTypesNode.hasNode(name)) {
                consentTypeNode = consentTypesNode.getNode(name);
                // Removal and save happen together, and only on the path that answers 200.
                consentTypeNode.remove();
                session.save();
                return new ActionResult(HttpServletResponse.SC_OK, null);
            } else {
                return new ActionResult(HttpServletResponse.SC_NOT_FOUND, null);
            }
        } else {
            return new ActionResult(HttpServletResponse.SC_BAD_REQUEST, null);
        }
    }
    
    private static boolean isSingleNodeName(String name) {
        return name != null && name.trim().length() > 0 && name.indexOf('/') < 0
                && !".".equals(name) && !"..".equals(name);
    }
    
}
