/*
 * Removes one consent type from the resource node's "consentTypes" container, choosing it by the
 * "identifier" request parameter. It returns 200 after removing and saving, 404 when no child has
 * that name, and 400 when the identifier is missing or blank.
 */
package org.selveno.modules.jexperience.actions;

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
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session,
                                  Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JCRNodeWrapper node = resource.getNode();
        JCRNodeWrapper consentTypesNode = null;
        // When the container is absent it is created here too, so the lookup below runs against an
        // empty container and ends in 404.
        if (!node.hasNode("consentTypes")) {
            session.checkout(node);
            consentTypesNode = node.addNode("consentTypes", "wemnt:consentTypes");
        } else {
            consentTypesNode = node.getNode("consentTypes");
        }
        // The identifier comes from a plain request parameter, not from a JSON body as in the
        // create/update action.
        String name = req.getParameter("identifier");

        JCRNodeWrapper consentTypeNode = null;
        if (name != null && name.trim().length() > 0) {
            if (consentTypesNode.hasNode(name)) {
                consentTypeNode = consentTypesNode.getNode(name);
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
}
