package org.selveno.modules.jexperience.api.experiences.impl.handlers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.api.experiences.impl.ExperienceImpl;
import org.selveno.services.content.ComplexPublicationService;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AB/Multivariate test class
 */
public abstract class OptimizationTest extends ExperienceImpl {

    /**
     * The permission is checked before delete removes any variant.
     */
    private static Logger logger = LoggerFactory.getLogger(OptimizationTest.class);
    private static final String PERMISSION = "canOptimizeWithJExperience";

    @Override
    public boolean isActive() throws RepositoryException {
        // Check active node
        boolean isActive = super.isActive();
        // An active test also needs a non-empty goal id. A missing or zero wem:maxHits means there
        // is no hit limit.
        if (isActive) {
            isActive = contentNode.hasProperty("wem:goalId") && StringUtils.isNotEmpty(contentNode.getPropertyAsString("wem:goalId"));
            if (isActive) {
                long maxHits = contentNode.hasProperty("wem:maxHits") ? contentNode.getProperty("wem:maxHits").getLong() : 0;
                long hits = contentNode.getProperty("wem:hits").getLong();
                isActive = maxHits == 0 || maxHits > hits;
            }
        }
        return isActive;
    }

    @Override
    public void delete(ComplexPublicationService publicationService, HttpServletRequest request) throws RepositoryException {
        // The permission check comes first so that nothing is deleted without it.
        if (!contentNode.hasPermission(PERMISSION)) {
            throw new AccessDeniedException("Unauthorized action on jExperience Experience: " + contentNode.getPath());
        }
        variants.delete(getExperienceType(), publicationService);
        // Clears this user's stored choice so a later test with the same identifier draws again.
        cleanOptimizationTest(request, contentNode.getIdentifier());
    }

    @Override
    public void prepareResolution(HttpServletRequest request, List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) throws RepositoryException {
        // Optimization test are not affected by SSR pre-processing
    }

    @Override
    public void finalizeResolution(HttpServletRequest request, ContextResponse contextResponse) throws RepositoryException {
        // This is the fallback when the test is inactive or JSON parsing fails. It stays null if
        // the property is absent.
        String controlVariantNodeIdentifier = null;
        if (contentNode.hasProperty("wem:controlVariant")) {
            controlVariantNodeIdentifier = contentNode.getPropertyAsString("wem:controlVariant");
        }
        try {
            String selectedVariantIdentifier = null;
            if (isActive() && WemUtils.isWemEnabled(request)) {
                // True when the variant was already stored in the session, so the event is marked
                // not to be sent again. A fresh draw sets it to false so only the first assignment
                // is reported.
                boolean doNotSendEventToUnomi = true;
                // Get selected variant from the session. If it does not exist, get a random one and store it in session.
                // To force to use a specific variant, you can add request param
                selectedVariantIdentifier = getSavedOptimizationTest(request, contentNode.getIdentifier());
                if (StringUtils.isBlank(selectedVariantIdentifier)) {
                    selectedVariantIdentifier = variants.getRandom().getIdentifier();
                    saveOptimizationTest(request, selectedVariantIdentifier, contentNode.getIdentifier());
                    doNotSendEventToUnomi = false;
                }

                // Events are pushed only in the live workspace, so other workspaces never record
                // test traffic.
                if ("live".equals(contentNode.getSession().getWorkspace().getName())) {
                    Event event = getEvent(Collections.singletonList(selectedVariantIdentifier));
                    event.setProperties(new HashMap<>());
                    event.getProperties().put("doNotSendToUnomi", doNotSendEventToUnomi);
                    WemUtils.pushSSREventToClientSide(request, event);
                }
            }

            // Runs after the event push. When it returns true, no resolved variant is set here.
            if (checkForContentEditorPreviewVariant(request)) {
                return;
            }

            if (StringUtils.isBlank(selectedVariantIdentifier)) {
                // Set default variant (if test is not active)
                selectedVariantIdentifier = controlVariantNodeIdentifier;
            }
            setResolvedVariants(Collections.singletonList(selectedVariantIdentifier));
        } catch (JSONException e) {
            logger.error("Error with JSON variant parsing for node " + contentNode.getPath(), e);
            setResolvedVariants(Collections.singletonList(controlVariantNodeIdentifier));
        }
    }

    /**
     * Generates event for optimization test
     *
     * @param variantIds list of resolved variant ids
     * @return generated event
     * @throws RepositoryException
     */
    @Override
    public Event getEvent(List<String> variantIds) throws RepositoryException {
        Event event = new Event();
        event.setEventType("optimizationTestEvent");

        CustomItem targetItem = new CustomItem(WemUtils.resolveIdentifier(contentNode), "optimizationTest");
        Map<String, Object> eventProperties = variants.getEventProperties(variantIds, false);
        List<Map<String, Object>> variantProps = (List<Map<String, Object>>) eventProperties.get("variants");
        if(variantProps != null && !variantProps.isEmpty()) {
            // variantId is taken from the first resolved variant only.
            targetItem.getProperties().put("variantId", variantProps.get(0).get("id"));
        }
        // Added after variantId, so a "variantId" key in the event properties replaces it.
        targetItem.getProperties().putAll(eventProperties);
        // Written last, so the node's goal id wins over any goalId in the event properties.
        if (contentNode.hasProperty("wem:goalId")) {
            targetItem.getProperties().put("goalId", contentNode.getPropertyAsString("wem:goalId"));
        }

        event.setTarget(targetItem);
        return event;
    }

    /**
     * Used to clear selected variant for optimization test from session for current user.
     *
     * @param request             current request
     * @param optimizationTestId optimization test identifier
     */
    private void cleanOptimizationTest(HttpServletRequest request, String optimizationTestId) {
        request.getSession().removeAttribute("wemSelectedVariantId-" + optimizationTestId);
    }

    /**
     * Used to save selected variant for optimization test from session for current user.
     *
     * @param request             current request
     * @param variantId           identifier of selected variant to be saved in the session
     * @param optimizationTestId optimization test identifier
     */
    private void saveOptimizationTest(HttpServletRequest request, String variantId, String optimizationTestId) {
        request.getSession().setAttribute("wemSelectedVariantId-" + optimizationTestId, variantId);
    }


    /**
     * Get selected variant for optimization test from session for current user.
     *
     * @param httpServletRequest current request
     * @param optimizationTestId optimization test identifier
     * @return selected variant identifier or null if none
     */
    private String getSavedOptimizationTest(HttpServletRequest httpServletRequest, String optimizationTestId) {
        // getSession() creates a session if none exists, so a choice can always be stored.
        HttpSession httpSession = httpServletRequest.getSession();
        String propIdentifier = "wemSelectedVariantId-" + optimizationTestId;
        // A request parameter or attribute with this key forces a variant and is stored in the
        // session. The attribute is written last, so it wins when both are present.
        if (httpServletRequest.getParameter(propIdentifier) != null) {
            httpSession.setAttribute(propIdentifier, httpServletRequest.getParameter(propIdentifier));
        }
        if (httpServletRequest.getAttribute(propIdentifier) != null) {
            httpSession.setAttribute(propIdentifier, httpServletRequest.getAttribute(propIdentifier));
        }
        return (String) httpSession.getAttribute(propIdentifier);
    }



    /**
     * Sets goalId associated to this Optimization Test
     *
     * @param goalId to set
     * @throws javax.jcr.RepositoryException
     */
    public void setGoalId(String goalId) throws RepositoryException {
        contentNode.setProperty("wem:goalId", goalId);
    }

    /**
     * To define the end strategy.
     *
     * @param testEndStrategy
     * @throws javax.jcr.RepositoryException
     */
    public void setTestEndStrategy(String testEndStrategy) throws RepositoryException {
        contentNode.setProperty("wem:testEndStrategy", testEndStrategy);
    }

    /**
     * To set the max number of hits after that performance should not be taken into account.
     *
     * @param maxHits number of hits
     * @throws javax.jcr.RepositoryException
     */
    public void setMaxHits(long maxHits) throws RepositoryException {
        contentNode.setProperty("wem:maxHits", maxHits);
    }

}
