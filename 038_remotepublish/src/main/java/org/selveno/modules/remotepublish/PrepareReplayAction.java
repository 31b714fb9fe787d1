package org.selveno.modules.remotepublish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.util.ISO8601;
import org.json.JSONObject;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.remotepublish.RemotePublicationService.ErrorType;
import org.selveno.modules.remotepublish.validation.ValidationContext;
import org.selveno.modules.remotepublish.validation.Validator;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;

/**
 * Target side of a publication, before any log is sent: checks the source (parameter sourceUuid) against the node
 * published to and runs the validators, then answers when the source was last replayed here ({"lastReplay": ISO
 * date}, absent before the first replay) or the refusal ({"error": type, "details": ...}). With getLastReplay=true
 * only the date is asked and the validators do not run.
 */
public class PrepareReplayAction extends Action {

    private List<Validator> validators = new ArrayList<>();

    public static JSONObject toJson(Object[]... pairs) {
        JSONObject json = new JSONObject();
        for (Object[] pair : pairs) {
            json.put((String) pair[0], pair[1]);
        }
        return json;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
            JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver)
            throws Exception {
        if (!RemotePublicationService.isEnabled()) {
            return ActionResult.SERVICE_UNAVAILABLE;
        }
        if (!session.getUser().isRoot()) {
            return new ActionResult(HttpServletResponse.SC_FORBIDDEN);
        }
        JCRNodeWrapper target = resource.getNode();
        List<String> sourceUuid = parameters.get("sourceUuid");
        if (sourceUuid == null || sourceUuid.isEmpty()) {
            return answer(toJson(new Object[] {"error", ErrorType.NO_SOURCE_UUID}));
        }
        if (target.isNodeType("jmix:remotelyPublished") && target.hasProperty("uuid")
                && !sourceUuid.contains(target.getProperty("uuid").getString())) {
            return answer(toJson(new Object[] {"error", ErrorType.INVALID_SOURCE_UUID},
                    new Object[] {"details", target.getProperty("uuid").getString()}));
        }
        if (parameters.get("getLastReplay") == null) {
            // Validators may take values out of the lists they read, so they get copies.
            Map<String, List<String>> copy = new LinkedHashMap<>();
            parameters.forEach((name, values) -> copy.put(name, new ArrayList<>(values)));
            ValidationContext context = new ValidationContext(copy, target, req);
            for (Validator validator : validators) {
                JSONObject errors = validator.validate(context);
                if (errors != null) {
                    return answer(errors);
                }
            }
        }
        JSONObject result = new JSONObject();
        if (target.hasProperty("lastReplay")) {
            result.put(RemotePublicationService.RESULT_LAST_REPLAY,
                    ISO8601.format(target.getProperty("lastReplay").getDate()));
        }
        return answer(result);
    }

    private static ActionResult answer(JSONObject json) {
        return new ActionResult(HttpServletResponse.SC_OK, null, json);
    }

    public void setValidators(List<Validator> validators) {
        this.validators = validators;
    }
}
