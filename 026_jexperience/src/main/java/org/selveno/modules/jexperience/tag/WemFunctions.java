package org.selveno.modules.jexperience.tag;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.unomi.api.Event;
import org.json.JSONException;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Functions of the module's pages about experiences.
 */
public final class WemFunctions {

    private WemFunctions() {
    }

    /** An optimization test runs when it is active and today lies between its start and end dates, where set. */
    public static Boolean isOptimizationActive(JCRNodeWrapper node) throws RepositoryException {
        if (!node.hasProperty("wem:active") || !node.getProperty("wem:active").getBoolean()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        if (node.hasProperty("wem:startsOn") && now.before(node.getProperty("wem:startsOn").getDate())) {
            return false;
        }
        return !node.hasProperty("wem:endsOn") || !now.after(node.getProperty("wem:endsOn").getDate());
    }

    /**
     * The page template of the visitor in the page template test configNode: the one kept in the visitor's session,
     * else a pick by the test's allocation (kept in the session, with the test's event), else the control template.
     * The event is added to events when given, as it is to the request's events for the context server.
     */
    public static String getWemPageTemplateOptimizationTest(HttpServletRequest request, String siteKey, JCRNodeWrapper configNode,
                                                            JCRNodeWrapper mainNode, List<Event> events) throws RepositoryException, JSONException {
        return getTemplateOptimizationTest(request, siteKey, configNode, events);
    }

    /** The content template of the visitor in the content template test configNode, as for page templates. */
    public static String getWemContentTemplateOptimizationTest(HttpServletRequest request, String siteKey, JCRNodeWrapper configNode,
                                                               JCRNodeWrapper mainNode, List<Event> events) throws RepositoryException, JSONException {
        return getTemplateOptimizationTest(request, siteKey, configNode, events);
    }

    private static String getTemplateOptimizationTest(HttpServletRequest request, String siteKey, JCRNodeWrapper configNode,
                                                      List<Event> events) throws RepositoryException, JSONException {
        ExperienceService experienceService = ExperienceService.getInstance();
        Experience experience = experienceService.getExperience(configNode);
        if (experience == null) {
            return null;
        }
        experienceService.resolveExperiences(request, siteKey, experience);
        String template = experience.getResolvedVariant();
        if (events != null && template != null && experience.isActive()) {
            events.add(experience.getEvent(Collections.singletonList(template)));
        }
        return template;
    }
}
