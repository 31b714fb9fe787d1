/*
 * Resolves a personalization experience in two steps around a call to the personalization service.
 * prepareResolution builds a request from node properties and one filter per variant, and queues
 * it in the caller's list when the experience is active. finalizeResolution then finds this
 * request's answer in the context response by request id, picks the variant ids, keeps only the
 * first unless isMultiple is true, and pushes an event in the live workspace. With no usable
 * answer it tries the editor preview variant, then falls back to the control variant or the
 * editItem children. prepareResolution must run first, since it stores the request that
 * finalizeResolution reads.
 */
package org.selveno.modules.jexperience.api.experiences.impl.handlers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.PersonalizationResult;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.api.experiences.impl.ExperienceImpl;
import org.selveno.modules.jexperience.api.experiences.variant.Variant;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.touk.throwing.ThrowingFunction;

public abstract class Personalization extends ExperienceImpl {

    public static final Logger logger = LoggerFactory.getLogger(Personalization.class);

    private static final String PERMISSION = "canPersonalizeWithJExperience";
    /**
     * Set in prepareResolution and read in finalizeResolution for its id, so finalizeResolution
     * depends on prepareResolution having run on this instance.
     */
    private transient PersonalizationService.PersonalizationRequest personalizationRequest;
    /**
     * Updated from the service result and passed into getEvent, so events carry whether the
     * visitor was in the control group.
     */
    private transient boolean inControlGroup = false;
    /**
     * Null means no threshold option is sent; it is only used with the score-sorted strategy.
     */
    private Integer threshold = null;

    @Override
    public void delete(ComplexPublicationService publicationService, HttpServletRequest request) throws RepositoryException {
        if (!contentNode.hasPermission(PERMISSION)) {
            throw new AccessDeniedException("Unauthorized action on jExperience Experience: " + contentNode.getPath());
        }

        variants.delete(getExperienceType(), publicationService);
    }

    @Override
    public void prepareResolution(HttpServletRequest request, List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) throws RepositoryException, JSONException {
        personalizationRequest = getPersonalizationRequest();
        // The request is always built and stored, but queued only when active, enabled for the
        // request and holding at least one variant filter; otherwise finalizeResolution finds no
        // answer and falls back.
        if (isActive() && WemUtils.isWemEnabled(request) && !personalizationRequest.getContents().isEmpty()) {
            personalizationRequests.add(personalizationRequest);
        }
    }

    @Override
    public void finalizeResolution(HttpServletRequest request, ContextResponse contextResponse) throws RepositoryException, JSONException {
        if (contextResponse != null) {
            List<String> variants;
            // Detailed results keyed by request id are checked first; otherwise the plain
            // personalizations map is read, which may return null.
            if (contextResponse.getPersonalizationResults() != null && contextResponse.getPersonalizationResults().containsKey(personalizationRequest.getId())) {
                PersonalizationResult personalizationResult = contextResponse.getPersonalizationResults().get(personalizationRequest.getId());
                inControlGroup = personalizationResult.isInControlGroup();
                // Control-group visitors get the fallback variants instead of the content ids the
                // service chose.
                variants = inControlGroup ? resolveFallbackVariants() : personalizationResult.getContentIds();
            } else {
                variants = contextResponse.getPersonalizations().get(personalizationRequest.getId());
            }
            if (variants != null && !variants.isEmpty()) {
                // A single-variant experience keeps only the first id, e.g. [b, c] becomes [b].
                setResolvedVariants(isMultiple() ? variants : variants.subList(0, 1));
                if ("live".equals(contentNode.getSession().getWorkspace().getName())) {
                    Event event = getEvent(getResolvedVariants());
                    WemUtils.pushSSREventToClientSide(request, event);
                }
                return;
            }
        }
        // Reached with no response or an empty or null variant list; a preview variant, if set,
        // ends resolution here.
        if (checkForContentEditorPreviewVariant(request)) {
            return;
        }
        setResolvedVariants(resolveFallbackVariants());
    }

    /**
     * Resolves fallback variants if personalizationRequest fails (for example the service is not reachable, or a problem in the personalized request)
     *
     * @return the fallback variants
     * @throws RepositoryException in case of node reading problems
     */
    public List<String> resolveFallbackVariants() throws RepositoryException {
        // Multiple experiences fall back to every wemmix:editItem child id, in the order the
        // children are returned.
        if (isMultiple()) {
            return (List<String>) JCRContentUtils.getChildrenOfType(contentNode, "wemmix:editItem")
                            .stream()
                            .map(ThrowingFunction.unchecked(node -> ((Node) node).getIdentifier()))
                            .collect(Collectors.toList());
        }
        if (contentNode.hasProperty("wem:controlVariant")) {
            return Collections.singletonList(contentNode.getPropertyAsString("wem:controlVariant"));
        }
        // With no control variant, the first editItem child is used; no such child makes next()
        // throw NoSuchElementException.
        return Collections.singletonList(((JCRNodeWrapper) JCRContentUtils.getChildrenOfType(contentNode, "wemmix:editItem").iterator().next()).getIdentifier());
    }

    /**
     * Generates event from the personalization
     *
     * @return the event
     * @throws RepositoryException in case of node reading problems
     */
    @Override
    public Event getEvent(List<String> variantIds) throws RepositoryException {
        Event event = new Event();
        event.setEventType("personalizationEvent");
        CustomItem targetItem = new CustomItem(WemUtils.resolveIdentifier(contentNode), "personalization");
        targetItem.getProperties().putAll(variants.getEventProperties(variantIds, inControlGroup));
        event.setTarget(targetItem);
        return event;
    }

    /**
     * Generates the personalizationRequest to execute
     *
     * @return the personalizationRequest to execute
     * @throws JSONException     in case of json content property malformed errors
     * @throws RepositoryException in case of JCR node reading problems
     */
    public PersonalizationService.PersonalizationRequest getPersonalizationRequest() throws RepositoryException, JSONException {
        // Used when the node has no wem:personalizationStrategy property.
        String strategy = "matching-first";
        if (contentNode.hasProperty("wem:personalizationStrategy")) {
            strategy = contentNode.getPropertyAsString("wem:personalizationStrategy");
        }
        String fallbackVariantIdentifier = null;
        if (contentNode.hasProperty("wem:controlVariant")) {
            fallbackVariantIdentifier = contentNode.getPropertyAsString("wem:controlVariant");
        }

        PersonalizationService.PersonalizationRequest personalizationRequest = new PersonalizationService.PersonalizationRequest();
        // This id is the key finalizeResolution later looks up in the context response.
        personalizationRequest.setId("wempersonalized-" + WemUtils.resolveIdentifier(contentNode));
        personalizationRequest.setStrategy(strategy);
        personalizationRequest.setStrategyOptions(new HashMap<>());
        // Threshold is added only for score-sorted with a non-null value, e.g. 0 as set by
        // PersonalizedList.
        if("score-sorted".equals(strategy) && threshold != null) {
            personalizationRequest.getStrategyOptions().put("threshold", threshold);
        }
        if (fallbackVariantIdentifier != null) {
            personalizationRequest.getStrategyOptions().put("fallback", fallbackVariantIdentifier);
        }

        // control group status
        if (contentNode.hasProperty("wem:persoControlGroupActive") && contentNode.getProperty("wem:persoControlGroupActive").getBoolean()) {
            Map<String, Object> controlGroupInfo = new HashMap<>();
            // Percentage defaults to 0 when absent; storeInSession is true only if that property
            // exists and is true.
            controlGroupInfo.put("percentage", contentNode.hasProperty("wem:persoControlGroupPercentage") ? contentNode.getProperty("wem:persoControlGroupPercentage").getDouble() : 0d);
            controlGroupInfo.put("storeInSession", contentNode.hasProperty("wem:persoControlGroupSessionStorage") && contentNode.getProperty("wem:persoControlGroupSessionStorage").getBoolean());
            personalizationRequest.getStrategyOptions().put("controlGroup", controlGroupInfo);
        }

        // variants filters
        personalizationRequest.setContents(new ArrayList<>());

        // One filter per variant, in the order variants.get() returns them.
        for (Variant variant : variants.get()) {
            personalizationRequest.getContents().add(variant.getFilter());
        }

        return personalizationRequest;
    }

    public void setThresholdValue(Integer threshold) {
        this.threshold = threshold;
    }
}
