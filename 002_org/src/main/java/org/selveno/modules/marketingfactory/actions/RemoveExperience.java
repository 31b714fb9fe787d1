/*
 * Deletes an experience node through the experience service and tells the client how to react. The
 * node comes from the "id" parameter or, when that is blank, from the resource the action runs on.
 * A successful delete returns a prebuilt result that asks for a full data refresh. A LockException
 * becomes an alert message naming the lock owner.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.lock.LockException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.api.experiences.MFExperience;
import org.selveno.modules.marketingfactory.api.experiences.MFExperienceService;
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
     * This result is built once in the static block and returned by every successful call; its
     * body is {"refreshData":{"refreshAll":"true"}}, with the flag as a string. JSONException is
     * rethrown unchecked because a static initializer cannot throw checked exceptions.
     */
    private static final ActionResult ACTION_RESULT;
    static {
        JSONObject obj = new JSONObject();
        HashMap<String, String> value = new HashMap<>(1);
        value.put("refreshAll", "true");
        try {
            obj.put("refreshData", value);
        } catch (JSONException e){
            throw new IllegalArgumentException(e);
        }
        ACTION_RESULT = new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }


    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        String experienceId = getParameter(parameters, "id");

        JCRNodeWrapper experienceNode;
        if (StringUtils.isNotBlank(experienceId)) {
            experienceNode = session.getNodeByIdentifier(experienceId);
        } else {
            experienceNode = resource.getNode();
        }
        // The service wraps the node as an experience; this fails unless mfExperienceService was
        // injected through the setter.
        MFExperience experience = mfExperienceService.getExperience(experienceNode);

        try {
            experience.delete();
        }catch (LockException lockException){
            JSONObject obj = new JSONObject();
            HashMap<String, String> value = new HashMap<>(1);
            value.put("title", ResourceBundles.getInternal(renderContext.getUILocale()).getString("label.lock"));
            // The text is the node name followed directly by the localized locked-by label, then a
            // space and the lock owner.
            value.put("text", experienceNode.getName() + ResourceBundles.getInternal(renderContext.getUILocale()).getString("label.gwt.error.locked.by") + " "+ experienceNode.getLockOwner());
            value.put("messageBoxType", "alert");
            try {
                obj.put("messageDisplay", value);
            } catch (JSONException e){
                throw new IllegalArgumentException(e);
            }
            // The status stays 200; the client reads messageDisplay and shows an alert box instead
            // of refreshing.
            return new ActionResult(HttpServletResponse.SC_OK, null, obj);
        }


        return ACTION_RESULT;

    }

    private MFExperienceService mfExperienceService;

    public void setMfExperienceService(MFExperienceService mfExperienceService) {
        this.mfExperienceService = mfExperienceService;
    }
}
