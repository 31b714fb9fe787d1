/*
 * Handles ajax requests that add, edit or remove skill nodes under the "j:skills" child of the
 * user node the request targets. Each change is saved, and then the module cache entries for that
 * user node are invalidated so rendered views pick up the change. An unknown action returns OK
 * without touching anything.
 */
package org.selveno.modules.docspace.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.render.filter.cache.ModuleCacheProvider;

/**
 * The action that receives ajax requests coming from the front-end to manage skills for a docspace user
 *
 */
public class ManageSkillAction extends Action {

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext,
                                  Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters,
                                  URLResolver urlResolver) throws Exception {
        String action = parameters.get("action").get(0);
        if ("add".equals(action)) {
            return addSkill(resource, session, parameters);
        }
        if ("edit".equals(action)) {
            return editSkill(resource, session, parameters);
        }
        if ("remove".equals(action)) {
            return removeSkill(resource, session, parameters);
        }
        return ActionResult.OK;
    }

    /**
     * Adds the skills mixin to the user node and saves before reading "j:skills", which the code
     * expects to exist once the mixin is present. The skill node name is derived from "skillName"
     * and limited to 30 characters, while the raw name is kept as "jcr:title". If a skill with
     * that node name already exists, OK is returned with no new node and no cache invalidation.
     */
    private ActionResult addSkill(Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters) throws RepositoryException {
        JCRNodeWrapper user = resource.getNode();
        user.addMixin("docmix:skillsMixin");
        session.save();
        JCRNodeWrapper skillsNode = user.getNode("j:skills");
        String skillName = parameters.get("skillName").get(0);
        String skillNodeName = JCRContentUtils.generateNodeName(skillName, 30);
        if (skillsNode.hasNode(skillNodeName)) {
            return ActionResult.OK;
        }
        JCRNodeWrapper skillNode = skillsNode.addNode(skillNodeName, "docnt:skill");
        skillNode.setProperty("jcr:title", skillName);
        session.save();

        ModuleCacheProvider.getInstance().invalidate(resource.getNode().getPath(), true);

        return ActionResult.OK;
    }

    /**
     * Finds the skill by using "skillName" directly as the child node name, not the derived name
     * that addSkill builds, so the client must send the node name. Only the first "level" value is
     * stored, as a string.
     */
    private ActionResult editSkill(Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters) throws RepositoryException {
        JCRNodeWrapper skillsNode = resource.getNode().getNode("j:skills");
        String skillName = parameters.get("skillName").get(0);
        JCRNodeWrapper skillNode = skillsNode.getNode(skillName);
        skillNode.setProperty("level", parameters.get("level").get(0));
        session.save();

        ModuleCacheProvider.getInstance().invalidate(resource.getNode().getPath(), true);

        return ActionResult.OK;
    }

    /**
     * Looks up the skill the same way as editSkill, by node name, and deletes it.
     */
    private ActionResult removeSkill(Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters) throws RepositoryException {
        JCRNodeWrapper skillsNode = resource.getNode().getNode("j:skills");
        String skillName = parameters.get("skillName").get(0);
        JCRNodeWrapper skillNode = skillsNode.getNode(skillName);
        skillNode.remove();
        session.save();

        ModuleCacheProvider.getInstance().invalidate(resource.getNode().getPath(), true);

        return ActionResult.OK;
    }
}
