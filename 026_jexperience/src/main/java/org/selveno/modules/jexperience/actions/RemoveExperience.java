/*
 * Deletes one experience through ExperienceService. The target is the node whose identifier is the
 * "id" parameter, or the request's resource node when that id is blank. After a delete, the parent
 * loses its wemmix:parentContainer mixin once no personalized content or optimization test
 * children remain. A successful call returns a shared result that tells the client to refresh
 * everything. A LockException is instead reported as a localized alert message, also with status
 * 200.
 */
package org.selveno.modules.jexperience.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.lock.LockException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.utils.i18n.ResourceBundles;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveExperience extends Action {

    public static final Logger logger = LoggerFactory.getLogger(RemoveExperience.class);

    /**
     * Built once and shared by every request. Its body is {"refreshData": {"refreshAll": "true"}}.
     */
    private static final ActionResult ACTION_RESULT;

    static {
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<>(1);
        value.put("refreshAll", "true");
        try {
            obj.put("refreshData", value);
        } catch (JSONException e) {
            // A static initializer cannot throw a checked exception, so JSONException is rethrown
            // unchecked.
            throw new IllegalArgumentException(e);
        }
        ACTION_RESULT = new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }

    private ExperienceService experienceService;

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource,
                                  final JCRSessionWrapper session, final Map<String, List<String>> parameters, final URLResolver urlResolver) throws Exception {

        String experienceId = getParameter(parameters, "id");
        final JCRNodeWrapper experienceNode;
        if (StringUtils.isNotBlank(experienceId)) {
            experienceNode = session.getNodeByIdentifier(experienceId);
        } else{
            experienceNode = resource.getNode();
        }
        // If the service finds no experience for the node, nothing is deleted, yet the refresh
        // result is still returned.
        Experience experience = experienceService.getExperience(experienceNode);
        // The parent is taken before deleteExperiences runs, while the experience node is still in
        // place.
        JCRNodeWrapper experienceParent = experienceNode.getParent();
        try {
            if (experience != null) {
                experienceService.deleteExperiences(req, experience);
                removeParentMixin(experienceParent, session);
            }
        } catch (LockException lockException) {
            final JSONObject obj = new JSONObject();
            final HashMap<String, String> value = new HashMap<>(1);
            value.put("title", ResourceBundles.getInternal(renderContext.getUILocale()).getString("label.lock"));
            // The text is the node name, then the localized "locked by" label, a space and the
            // current lock owner.
            value.put("text", experienceNode.getName() + ResourceBundles.getInternal(renderContext.getUILocale()).getString("label.gwt.error.locked.by") + " " + experienceNode
                    .getLockOwner());
            value.put("messageBoxType", "alert");
            try {
                obj.put("messageDisplay", value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return new ActionResult(HttpServletResponse.SC_OK, null, obj);
        }

        return ACTION_RESULT;
    }

    public void setExperienceService(ExperienceService experienceService) {
        this.experienceService = experienceService;
    }

    /**
     * Removes the container mixin only when the parent has it and neither experience child type is
     * left. The change is saved straight away with the session.
     */
    private void removeParentMixin(JCRNodeWrapper parentNode, JCRSessionWrapper session) throws RepositoryException {
        if (parentNode.isNodeType("wemmix:parentContainer")) {
            if (JCRContentUtils.getChildrenOfType(parentNode, "wemnt:personalizedContent").isEmpty() && JCRContentUtils
                    .getChildrenOfType(parentNode, "wemnt:optimizationTest").isEmpty()) {
                parentNode.removeMixin("wemmix:parentContainer");
                session.save();
            }
        }
    }

}
