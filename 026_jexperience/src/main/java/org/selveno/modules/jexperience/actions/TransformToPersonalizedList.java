/*
 * Converts the request's resource node through a PersonalizedList handler. create runs with the
 * handler's content node and the request's session. The reply is status 200 with a payload asking
 * the client to refresh all data.
 */
package org.selveno.modules.jexperience.actions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.PersonalizedList;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action to transform a content list in a personalized list.
 */
public class TransformToPersonalizedList extends Action {

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource,
                                  final JCRSessionWrapper session, final Map<String, List<String>> parameters, final URLResolver urlResolver) throws Exception {
        JCRNodeWrapper node = resource.getNode();

        PersonalizedList personalizedList = new PersonalizedList();
        personalizedList.setContentNode(node);
        personalizedList.create(session);

        final JSONObject obj = new JSONObject();
        try {
            // This is the same refresh payload shape RemoveExperience returns, built here on each
            // request from an immutable singleton map.
            obj.put("refreshData", Collections.singletonMap("refreshAll", "true"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, obj);
    }
}
