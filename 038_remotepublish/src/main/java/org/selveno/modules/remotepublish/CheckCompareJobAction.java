/*
 * Answers whether a comparison job is currently scheduled. After a permission check, it lists the
 * scheduler's trigger names in the "instant" group and keeps those beginning with
 * CompareRemotePublicationJob's simple class name. It then returns a JSON object whose
 * compareJobRunning flag is true when at least one such trigger remains. The scheduler service is
 * injected through the setter and must be set before the action runs.
 */
package org.selveno.modules.remotepublish;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.scheduler.SchedulerService;
import org.json.JSONObject;

/**
 * API action to check if certain compare remote publication job is active
 *
 */
public class CheckCompareJobAction extends Action {

    /**
     * JSON key of the single boolean in the response body.
     */
    public static final String COMPARE_JOB_RUNNING = "compareJobRunning";

    private SchedulerService schedulerService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, final RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // Callers without remote publication admin permission get a 403 response, and no scheduler
        // lookup happens.
        if (!RemotePublishUtils.hasRemotePublicationAdminPermission(renderContext)) {
            return new ActionResult(HttpServletResponse.SC_FORBIDDEN);
        }

        final Collection<String> compareJobTriggerNames = Collections2.filter(Arrays.asList(schedulerService.getScheduler().getTriggerNames("instant")), new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                // Null names are dropped. Because this is a prefix match, a trigger named
                // CompareRemotePublicationJob followed by any suffix counts as running.
                return input != null &&
                        input.startsWith(CompareRemotePublicationJob.class.getSimpleName());
            }
        });

        JSONObject result = new JSONObject();
        // The flag is true when one or more triggers matched and false when the instant group has
        // none or none match.
        result.put(COMPARE_JOB_RUNNING, compareJobTriggerNames.size() > 0);

        return new ActionResult(HttpServletResponse.SC_OK, null, result);
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }
}
