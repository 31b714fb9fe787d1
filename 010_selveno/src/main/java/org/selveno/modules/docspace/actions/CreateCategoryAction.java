/*
 * Creates a jnt:category under the node whose identifier is given in "parent", taking its node
 * name from "categoryName" and storing the original text as its title, then saves the session.
 * Both parameters must be present, because get(0) is called on each list directly.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

public class CreateCategoryAction extends Action {
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String newCategoryName     = parameters.get("categoryName").get(0);
        String categoryParent      = parameters.get("parent").get(0);

        JCRNodeWrapper categoryParentNode = session.getNodeByIdentifier(categoryParent);

        // The generated name is passed through findAvailableNodeName so that it does not clash
        // with an existing sibling category, while the title keeps the text exactly as typed.
        String newCategoryNodeName = JCRContentUtils.findAvailableNodeName(categoryParentNode, JCRContentUtils.generateNodeName(newCategoryName));
        JCRNodeWrapper newCategoryNode = categoryParentNode.addNode(newCategoryNodeName, "jnt:category");
        newCategoryNode.setProperty("jcr:title", newCategoryName);

        // Save changes
        session.save();

        return ActionResult.OK_JSON;
    }
}
