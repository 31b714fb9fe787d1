/*
 * Helps templates decide which variant of personalized content, personalized pages or optimization
 * tests a visitor sees, and exchanges visitor context with the site's Apache Unomi server. For
 * personalization, the node's variants and their wem:jsonFilter conditions become a
 * PersonalizationRequest. That request and any events are wrapped in a ContextRequest, posted to
 * context.json, and the chosen identifiers are read back from the response. Optimization tests
 * draw a variant at random (uniformly for node tests, weighted by allocation for template tests),
 * send an optimizationTestEvent, and keep the choice in the HTTP session under
 * wemSelectedVariantId-<test id>. Visitor identity and override values are resolved from request
 * parameters, request attributes and cookies, copied into the HTTP session, and converted with one
 * shared Jackson mapper.
 */
package org.selveno.modules.marketingfactory.tag;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

import org.apache.commons.id.uuid.UUID;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.Persona;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.Session;
import org.apache.unomi.api.conditions.Condition;
import org.apache.unomi.api.services.PersonalizationService.Filter;
import org.apache.unomi.api.services.PersonalizationService.PersonalizationRequest;
import org.apache.unomi.api.services.PersonalizationService.PersonalizedContent;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.modules.marketingfactory.admin.internal.HttpUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.render.URLGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functions library for Web Experience Management in templates.
 */
public class WemFunctions {

    /**
     * Property names read from personalization nodes: the selection strategy, the fallback variant
     * identifier, and the numeric position of a page variant among its siblings.
     */
    public static final String WEM_PERSONALIZED_CONTENT_STRATEGY_PROP_NAME = "wem:personalizationStrategy";
    public static final String WEM_PERSONALIZED_CONTENT_FALLBACK_VARIANT_PROP_NAME = "wem:fallbackVariant";
    public static final String WEM_PERSONALIZED_PAGE_POSITION_PROP_NAME = "wem:position";
    public final static String WEM_PERSONALIZED_PAGE_NODE_TYPE = "wemmix:personalizedPage";
    public final static String WEM_PAGE_VARIANT_NODE_TYPE = "wemnt:pageVariant";

    /**
     * WEM_VARIANT_NODE_TYPE and WEM_JSON_FILTER_MIXIN_NAME hold the same mixin name, so a node of
     * that type is both a selectable variant and the carrier of a wem:jsonFilter.
     */
    public static final String WEM_OPTIMIIZED_PAGE_NODE_TYPE = "wemmix:optimizationTestPage";
    public static final String WEM_VARIANT_NODE_TYPE = "wemmix:editItem";
    public static final String WEM_JSON_FILTER_MIXIN_NAME = "wemmix:editItem";
    public static final String WEM_JSON_FILTER_PROPERTY_NAME = "wem:jsonFilter";
    public static final String WEM_OPTIMIZATION_CONTROL_VARIANT_PROP_NAME = "wem:controlVariant";
    public static final String WEM_OPTIMIZATION_GOALID_PROP_NAME = "wem:goalId";
    /**
     * Used as a prefix, joined with "-" and a test identifier, to form the key of the session
     * attribute and request parameter that hold a visitor's chosen variant.
     */
    public static final String WEM_OPTIMIZATION_SELECTED_VARIANT_PROP_NAME = "wemSelectedVariantId";

    /**
     * Each of these names is looked up as a request parameter and/or request attribute and is also
     * used as the HTTP session attribute that keeps the resolved value.
     */
    public static final String WEM_SESSION_ID = "wemSessionId";
    public static final String WEM_PROFILE_ID = "wemProfileId";
    public static final String WEM_PERSONA_ID = "wemPersonaId";
    public static final String WEM_PERSONA_OVERRIDES = "wemPersonaOverrides";
    public static final String WEM_SESSION_PROPERTIES_OVERRIDES = "wemSessionPropertiesOverrides";

    private static Logger logger = LoggerFactory.getLogger(WemFunctions.class);
    /**
     * Built lazily by getObjectMapper. Volatile, so a mapper assigned by one thread is seen fully
     * built by the others. Two threads may each build one at first, and the last assignment is the
     * one kept.
     */
    private static volatile ObjectMapper objectMapper = null;

    /**
     * A node counts as active only when wem:active is true and the check time lies in the
     * half-open range [wem:startsOn, wem:endsOn). A missing start or end date leaves that side
     * open. For example, with start 10:00 and end 12:00, a check at 10:00 is active and a check at
     * 12:00 is not.
     */
    private static Boolean isBasicControlsActive(JCRNodeWrapper node) throws RepositoryException {
        boolean isActive = node.hasProperty("wem:active") && node.getProperty("wem:active").getBoolean();
        if (isActive) {
            // Verify if "start on" is activated and his date is over the current date.
            Calendar start = node.hasProperty("wem:startsOn") ? node.getProperty("wem:startsOn").getDate() : null;
            // When the JCR session carries a preview date, that date replaces the current time, so
            // a scheduled activation can be previewed as it will look then.
            Calendar previewDate = node.getSession().getPreviewDate();
            long timeToCheck = previewDate != null ? previewDate.getTimeInMillis() : System.currentTimeMillis();
            if (start != null) {
                isActive = start.getTimeInMillis() <= timeToCheck;
            }
            // Verify if "end on" is activated and his date is not over the current date.
            if (isActive) {
                Calendar end = node.hasProperty("wem:endsOn") ? node.getProperty("wem:endsOn").getDate() : null;
                if (end != null) {
                    isActive = end.getTimeInMillis() > timeToCheck;
                }
            }
        }
        return isActive;
    }

    /**
     * To verify if the personalize activation start date and end date are valid.
     *
     * @param node page node or content
     * @return isActive
     * @throws RepositoryException
     */
    public static Boolean isPersonalizationActive(JCRNodeWrapper node) throws RepositoryException {
        // Personalization uses exactly the basic controls: the active flag plus the start and end
        // dates.
        return isBasicControlsActive(node);
    }

    /**
     * To verify if we have a connection with Apache Unomi
     *
     * @param siteKey current site key
     * @return true if the connection with Apache Unomi is OK, false otherwise
     * @throws RepositoryException
     */
    public static Boolean isAvailable(String siteKey) throws RepositoryException {
        // Stays false when the settings service has no instance, when the site has no settings, or
        // when the server status is not online.
        boolean isAvailable = false;
        if (ContextServerSettingsService.getInstance() != null) {
            ContextServerSettings settings = ContextServerSettingsService.getInstance().getSettings(siteKey);
            if (settings != null) {
                isAvailable = settings.getContextServerStatus().isContextServerOnline();
            }
        }

        return isAvailable;
    }

    /**
     * To verify if the optimization activation start date and end date are valid.
     *
     * @param node page node or content
     * @return isActive
     * @throws RepositoryException
     */
    public static Boolean isOptimizationActive(JCRNodeWrapper node) throws RepositoryException {
        // An optimization test first needs the same active flag and date range as personalization,
        // then a non-empty goal id, then remaining hits.
        boolean isActive = isPersonalizationActive(node);
        if (isActive) {
            // Verify if the goal Id property exists.
            isActive = node.hasProperty(WEM_OPTIMIZATION_GOALID_PROP_NAME) && StringUtils.isNotEmpty(node.getPropertyAsString(WEM_OPTIMIZATION_GOALID_PROP_NAME));
            if (isActive) {
                // Verify if the max hit is not reach.
                long maxHits = node.hasProperty("wem:maxHits") ? node.getProperty("wem:maxHits").getLong() : 0;
                long hits = node.getProperty("wem:hits").getLong();
                // A maxHits of 0 or a missing maxHits means unlimited. With maxHits 100, hits 99
                // keeps the test active and hits 100 ends it.
                isActive = (maxHits == 0 || maxHits > hits);
            }
        }
        return isActive;
    }

    /**
     * The context request of the site's visitor: all profile and session properties, the personalizations and events,
     * and the persona and session overrides of the request's parameters.
     */
    public static ContextRequest buildContextRequest(HttpServletRequest httpServletRequest, String siteKey,
                                                     List<PersonalizationRequest> personalizationRequests,
                                                     List<Event> events) {
        // Asks the server for every profile and session property (the "*" wildcard) plus the
        // visitor's segments. One list object serves both settings.
        ContextRequest contextRequest = new ContextRequest();
        List<String> requiredProperties = new ArrayList<>();
        requiredProperties.add("*");
        contextRequest.setRequiredProfileProperties(requiredProperties);
        contextRequest.setRequiredSessionProperties(requiredProperties);
        contextRequest.setRequireSegments(true);

        // Personalizations and events are set only when non-empty; otherwise those fields of the
        // request stay unset.
        if (personalizationRequests != null && !personalizationRequests.isEmpty()) {
            contextRequest.setPersonalizations(personalizationRequests);
        }

        if (events != null && !events.isEmpty()) {
            contextRequest.setEvents(events);
        }

        // The source item marks this server as the caller and scopes the request to the site key.
        CustomItem sourceItem = new CustomItem("SelvenoDXServer", "custom");
        sourceItem.setScope(siteKey);
        contextRequest.setSource(sourceItem);

        // here we perform persona/session properties overrides
        String wemPersonaId = getQueryParameter(httpServletRequest, WEM_PERSONA_ID);

        // getQueryParameter also rewrites the HTTP session copy of each value, so these reads keep
        // the session in step with the current request.
        String wemPersonaOverrides = getQueryParameter(httpServletRequest, WEM_PERSONA_OVERRIDES);

        String wemSessionPropertiesOverrides = getQueryParameter(httpServletRequest, WEM_SESSION_PROPERTIES_OVERRIDES);

        // Overrides apply only when a persona id is present and is not "none" in any letter case.
        if (StringUtils.isNotBlank(wemPersonaId) && !StringUtils.equalsIgnoreCase(wemPersonaId, "none")) {
            if (StringUtils.isNotBlank(wemPersonaOverrides)) {
                // getPersonaOverrides returns null when the JSON is invalid or lacks a required
                // key, leaving the profile overrides unset.
                Persona personaOverrides = getPersonaOverrides(wemPersonaOverrides);
                contextRequest.setProfileOverrides(personaOverrides);
            }

            if (StringUtils.isNotBlank(wemSessionPropertiesOverrides)) {
                Map<String, Object> sessionProperties = getSessionPropertiesOverrides(wemSessionPropertiesOverrides);
                contextRequest.setSessionPropertiesOverrides(sessionProperties);
                // Whenever session property overrides are sent, a profile override is present too.
                // If the persona JSON was absent or invalid, a Persona holding only the id is
                // used.
                if (contextRequest.getProfileOverrides() == null) {
                    contextRequest.setProfileOverrides(new Persona(wemPersonaId));
                }
            }
        }
        return contextRequest;
    }

    /**
     * Wraps a single personalization request in a one-element list. A null request sends no
     * personalizations, which is how event-only calls reach the server.
     */
    private static ContextResponse doCXSContextRequest(HttpServletRequest httpServletRequest,
                                                       String siteKey, PersonalizationRequest personalizationRequest,
                                                       List<Event> events) throws IOException {
        return doCXSContextRequest(httpServletRequest, siteKey, buildContextRequest(httpServletRequest, siteKey,
                personalizationRequest != null ? Arrays.asList(personalizationRequest) : null, events));
    }

    /**
     * Sends the context request to the site's Apache Unomi, with the visitor's profile cookie; null when the site has
     * no settings or its server is not online.
     */
    public static ContextResponse doCXSContextRequest(HttpServletRequest httpServletRequest, String siteKey,
                                                      ContextRequest contextRequest) throws IOException {
        // Returns null without any network call when the settings service has no instance, the
        // site has no settings, or the server is not online.
        if (ContextServerSettingsService.getInstance() != null) {
            ContextServerSettings contextServerSettings = ContextServerSettingsService.getInstance().getSettings(siteKey);
            if (contextServerSettings == null || !contextServerSettings.getContextServerStatus().isContextServerOnline()) {
                return null;
            }

            List<Cookie> cookies = new ArrayList<Cookie>();

            // Resolved with the site's configured cookie name, so a profile cookie the context
            // server set on the browser is recognised.
            String wemProfileId = getProfileId(httpServletRequest, siteKey);

            URL contextServerURL = new URL(contextServerSettings.getContextServerURL());

            if (StringUtils.isNotBlank(wemProfileId)) {
                // The profile id travels as a cookie with the configured name, scoped to the
                // context server's host, so the server ties the request to the existing profile.
                Cookie profileIdCookie = new Cookie(contextServerSettings.getContextServerCookieName(), wemProfileId);
                profileIdCookie.setDomain(contextServerURL.getHost());
                logger.debug("Set new profileId=" + wemProfileId + " cookie domain to " + contextServerURL.getHost());
                cookies.add(profileIdCookie);
            }

            // getSessionId generates an id when none is found. If it still came back blank, the
            // fresh UUID is put in a request attribute so the next getSessionId call in this
            // request copies it into the HTTP session.
            String wemSessionId = getSessionId(httpServletRequest);
            if (StringUtils.isBlank(wemSessionId)) {
                wemSessionId = UUID.randomUUID().toString();
                logger.debug("Generating new WEM sessionId=" + wemSessionId);
                httpServletRequest.setAttribute(WEM_SESSION_ID, wemSessionId);
            }

            String wemPersonaId = getQueryParameter(httpServletRequest, WEM_PERSONA_ID);
            String url = contextServerSettings.getContextServerURL() + "/context.json?sessionId=" + URLEncoder.encode(wemSessionId, "UTF-8") + "&remoteAddr=" + httpServletRequest.getRemoteAddr() + (StringUtils.isNotBlank(wemPersonaId) ? "&personaId=" + URLEncoder.encode(wemPersonaId, "UTF-8") : "");

            // The body is the JSON form of the context request, and the visitor's User-Agent
            // header is forwarded with it.
            HttpEntity httpEntity = HttpUtils.executePostRequest(contextServerSettings.getHttpClient(), url, getObjectMapper().writeValueAsString(contextRequest), cookies, getHeaders(httpServletRequest));

            // The response body is read before the entity is consumed. Consuming it first would
            // release the content stream.
            ContextResponse contextResponse = getObjectMapper().readValue(httpEntity.getContent(), ContextResponse.class);

            EntityUtils.consume(httpEntity);

            // store the profile ID for later use
            httpServletRequest.getSession().setAttribute(WEM_PROFILE_ID, contextResponse.getProfileId());
            return contextResponse;
        }
        return null;
    }

    /**
     * A communication failure is logged and treated as no response, so the result is an empty
     * list. On success it is the list the server returned under the "wempersonalized-<identifier>"
     * key that getPersonalizationRequest set as the request id.
     */
    public static List<String> getWemPersonalizedContents(HttpServletRequest httpServletRequest, String siteKey, JCRNodeWrapper currentNode, List<Event> events) throws RepositoryException {

        PersonalizationRequest personalizationRequest = getPersonalizationRequest(currentNode);

        ContextResponse contextResponse;
        try {
            contextResponse = doCXSContextRequest(httpServletRequest, siteKey, personalizationRequest, events);
        } catch (IOException ioe) {
            contextResponse = null;
            logger.error("Error communicating with Apache Unomi", ioe);
        }

        List<String> selectedNodeIdentifiers = new ArrayList<String>();
        if (contextResponse != null) {
            selectedNodeIdentifiers = contextResponse.getPersonalizations().get("wempersonalized-" + currentNode.getIdentifier());
        }
        return selectedNodeIdentifiers;
    }

    /**
     * Strategy defaults to "matching-first" unless the node sets one. A fallback variant
     * identifier is passed to the server as the "fallback" strategy option.
     */
    private static PersonalizationRequest getPersonalizationRequest(JCRNodeWrapper currentNode) throws RepositoryException {
        String strategy = "matching-first";
        if (currentNode.hasProperty(WEM_PERSONALIZED_CONTENT_STRATEGY_PROP_NAME)) {
            strategy = currentNode.getPropertyAsString(WEM_PERSONALIZED_CONTENT_STRATEGY_PROP_NAME);
        }

        String fallbackVariantIdentifier = null;
        if (currentNode.hasProperty(WEM_PERSONALIZED_CONTENT_FALLBACK_VARIANT_PROP_NAME)) {
            fallbackVariantIdentifier = currentNode.getPropertyAsString(WEM_PERSONALIZED_CONTENT_FALLBACK_VARIANT_PROP_NAME);
        }

        PersonalizationRequest personalizationRequest = new PersonalizationRequest();
        personalizationRequest.setId("wempersonalized-" + currentNode.getIdentifier());
        personalizationRequest.setStrategy(strategy);
        // A fresh mutable map is set first because the fallback option is put into it on the next
        // lines.
        personalizationRequest.setStrategyOptions(new HashMap<String, Object>());
        if (fallbackVariantIdentifier != null) {
            personalizationRequest.getStrategyOptions().put("fallback", fallbackVariantIdentifier);
        }
        personalizationRequest.setContents(new ArrayList<PersonalizedContent>());

        // For a personalized page the variants include the page itself. collectChildFilter adds
        // only nodes of the variant mixin type, so nodes without it are left out of the contents.
        for (JCRNodeWrapper childNode : getVariants(currentNode)) {
            collectChildFilter(childNode, personalizationRequest.getContents());
        }
        return personalizationRequest;

    }

    /**
     * Serializes the same request that getWemPersonalizedContents sends, so client code can
     * receive it in the identical form.
     */
    public static String getPersonalizationRequestAsJson(JCRNodeWrapper currentNode) throws RepositoryException, JsonProcessingException {
        return getObjectMapper().writeValueAsString(getPersonalizationRequest(currentNode));
    }

    /**
     * A personalized page yields its page variants plus itself, ordered by position. Any other
     * node yields its children of the variant mixin type. A node with no children yields an empty
     * list.
     */
    public static List<JCRNodeWrapper> getVariants(JCRNodeWrapper currentNode) throws RepositoryException {
        if (currentNode.isNodeType(WEM_PERSONALIZED_PAGE_NODE_TYPE)) {
            return getPersonalizedPagesOrderedByPosition(currentNode);
        } else if (currentNode.hasNodes()) {
            return JCRContentUtils.getChildrenOfType(currentNode, WEM_VARIANT_NODE_TYPE);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Builds a JSON object keyed by variant identifier. Each entry holds a "wrapper" describing
     * the current node, the variant's id, name, path and display name, its position when set, and
     * a "content" value whose form depends on the node type and the wem:ajaxRender flag.
     */
    public static String getVariantsAsJson(JCRNodeWrapper currentNode, PageContext pageContext) throws RepositoryException, JsonProcessingException {
        Map<String,Object> m = new HashMap<String, Object>();

        // The URL generator is looked up in the page scopes under the attribute name "url"; it is
        // needed only for ajax rendering.
        URLGenerator url = (URLGenerator) pageContext.findAttribute("url");
        HttpServletResponse httpServletResponse = (HttpServletResponse) pageContext.getResponse();

        boolean ajax = currentNode.hasProperty("wem:ajaxRender") && currentNode.getProperty("wem:ajaxRender").getBoolean();
        List<JCRNodeWrapper> variants = getVariants(currentNode);
        for (JCRNodeWrapper variant : variants) {
            Map<String,Object> variantWrapperMap = new HashMap<String, Object>();
            variantWrapperMap.put("id",currentNode.getIdentifier());
            variantWrapperMap.put("path",currentNode.getPath());
            variantWrapperMap.put("name",currentNode.getName());
            variantWrapperMap.put("displayableName",currentNode.getDisplayableName());
            Map<String,Object> variantMap = new HashMap<String, Object>();
            variantMap.put("wrapper", variantWrapperMap);
            variantMap.put("id",variant.getIdentifier());
            variantMap.put("name",variant.getName());
            variantMap.put("path",variant.getPath());
            variantMap.put("displayableName",variant.getDisplayableName());
            if (variant.hasProperty(WEM_PERSONALIZED_PAGE_POSITION_PROP_NAME)) {
                variantMap.put("position", variant.getProperty(WEM_PERSONALIZED_PAGE_POSITION_PROP_NAME).getLong());
            }
            if (currentNode.isNodeType(WEM_PERSONALIZED_PAGE_NODE_TYPE)) {
                // For a personalized page the content is the variant's node name, or an empty
                // string for the page itself.
                variantMap.put("content", variant == currentNode ? "" : variant.getName());
            } else {
                if (!ajax) {
                    // Without ajax the content is an id built from the node identifier with '-'
                    // replaced by '_' and followed by the variant's list index. Identifier "a1-b2"
                    // and index 1 give "wema1_b21".
                    variantMap.put("content", "wem" + currentNode.getIdentifier().replace('-', '_') + variants.indexOf(variant));
                } else {
                    // With ajax the content is the encoded URL of the variant's ajax rendering:
                    // base + path + "." + view + ".html.ajax", where the view is j:view or
                    // "default".
                    variantMap.put("content", httpServletResponse.encodeURL(
                            url.getBase() + variant.getPath() + "." +
                                    (variant.hasProperty("j:view") ? variant.getProperty("j:view").getString() : "default") +
                                    ".html.ajax"));
                }
            }
            m.put(variant.getIdentifier(), variantMap);
        }
        return getObjectMapper().writeValueAsString(m);
    }

    /**
     * Only nodes that have wem:position are kept. Each is inserted at its position when that index
     * does not exceed the current list size, otherwise appended. Positions 2, 0, 1 met in that
     * order as A, B, C give [A], then [B, A], then [B, C, A].
     */
    public static List<JCRNodeWrapper> getPersonalizedPagesOrderedByPosition (JCRNodeWrapper currentNode) throws RepositoryException {
        List<JCRNodeWrapper> pageVariants = JCRContentUtils.getChildrenOfType(currentNode, WEM_PAGE_VARIANT_NODE_TYPE);
        // The page itself is added last, so it is placed by its own position like any variant.
        pageVariants.add(currentNode);
        List<JCRNodeWrapper> orderedPageVariants = new ArrayList<JCRNodeWrapper>();
        for (JCRNodeWrapper variantNode : pageVariants) {
            if (variantNode.hasProperty(WEM_PERSONALIZED_PAGE_POSITION_PROP_NAME)) {
                Long position = variantNode.getProperty(WEM_PERSONALIZED_PAGE_POSITION_PROP_NAME).getLong();
                if (position <= orderedPageVariants.size()) {
                    orderedPageVariants.add(position.intValue(), variantNode);
                } else {
                    orderedPageVariants.add(variantNode);
                }
            }
        }

        return orderedPageVariants;
    }

    /**
     * When personalization is inactive, the choice falls back in this order: the configured
     * fallback variant, the personalized page itself, the first variant child, then null. When it
     * is active, the first identifier the server returns is used, else the fallback, which may be
     * null.
     */
    public static String getWemPersonalizedContent(HttpServletRequest httpServletRequest, String siteKey, JCRNodeWrapper currentNode, List<Event> events) throws RepositoryException {

        String selectedNodeIdentifier = null;

        String fallbackVariantIdentifier = null;
        if (currentNode.hasProperty(WEM_PERSONALIZED_CONTENT_FALLBACK_VARIANT_PROP_NAME)) {
            fallbackVariantIdentifier = currentNode.getPropertyAsString(WEM_PERSONALIZED_CONTENT_FALLBACK_VARIANT_PROP_NAME);
        }

        if (!isPersonalizationActive(currentNode)) {
            if (StringUtils.isNotBlank(fallbackVariantIdentifier)) {
                selectedNodeIdentifier = fallbackVariantIdentifier;
            } else if (currentNode.isNodeType(WEM_PERSONALIZED_PAGE_NODE_TYPE)) {
                selectedNodeIdentifier = currentNode.getIdentifier();
            } else {
                List<JCRNodeWrapper> variantNodes = JCRContentUtils.getChildrenOfType(currentNode, WEM_VARIANT_NODE_TYPE);
                selectedNodeIdentifier = variantNodes.isEmpty() ? null : variantNodes.get(0).getIdentifier();
            }
        } else {

            List<String> ids = getWemPersonalizedContents(httpServletRequest, siteKey, currentNode, events);

            if (!ids.isEmpty()) {
                selectedNodeIdentifier = ids.get(0);
            } else {
                selectedNodeIdentifier = fallbackVariantIdentifier;
            }

        }

        return selectedNodeIdentifier;

    }

    /**
     * Candidates are the node itself (when it is an optimized page or has a template node)
     * followed by its variant children. An active test reuses the stored choice or draws one
     * uniformly; otherwise, or when nothing is drawn, the control variant is returned.
     */
    public static String getWemOptimisationTest(HttpServletRequest httpServletRequest, String siteKey, JCRNodeWrapper currentNode, List<Event> events) throws RepositoryException {
        List<JCRNodeWrapper> variants = new ArrayList<JCRNodeWrapper>();
        if (currentNode.isNodeType(WEM_OPTIMIIZED_PAGE_NODE_TYPE) || currentNode.isNodeType("jmix:hasTemplateNode")) {
            variants.add(currentNode);
        }
        for (JCRNodeWrapper variantNode : JCRContentUtils.getChildrenOfType(currentNode, WEM_VARIANT_NODE_TYPE)) {
            variants.add(variantNode);
        }

        String selectedVariantIdentifier = null;
        String controlVariantNodeIdentifier = null;
        if (currentNode.hasProperty(WEM_OPTIMIZATION_CONTROL_VARIANT_PROP_NAME)) {
            controlVariantNodeIdentifier = currentNode.getPropertyAsString(WEM_OPTIMIZATION_CONTROL_VARIANT_PROP_NAME);
        }

        String goalId = null;
        if (currentNode.hasProperty(WEM_OPTIMIZATION_GOALID_PROP_NAME)) {
            goalId = currentNode.getPropertyAsString(WEM_OPTIMIZATION_GOALID_PROP_NAME);
        }

        if (isOptimizationActive(currentNode)) {

            String sessionId = getSessionId(httpServletRequest);

            // A choice given by request parameter or attribute, or kept in the session from an
            // earlier request, wins over a new draw.
            selectedVariantIdentifier = getSelectedVariantId(httpServletRequest, currentNode);
            if (StringUtils.isBlank(selectedVariantIdentifier) && !variants.isEmpty()) {
                // Choose a variant randomly
                Random random = new Random();
                selectedVariantIdentifier = variants.get(random.nextInt(variants.size())).getIdentifier();

                // When the node is a page variant, the event names the enclosing template node as
                // the test, so all page variants report against one test identifier.
                JCRNodeWrapper testNode = currentNode;
                if (currentNode.isNodeType(WEM_PAGE_VARIANT_NODE_TYPE)) {
                    testNode = JCRContentUtils.getParentOfType(currentNode, "jmix:hasTemplateNode");
                }
                Event event = buildOptimizationTestEvent(currentNode, httpServletRequest, siteKey, testNode.getIdentifier(), selectedVariantIdentifier, goalId);

                // A non-null events list is the caller's own list, and the test event is appended
                // to it.
                if (events == null) {
                    events = new ArrayList<Event>();
                }
                events.add(event);

                try {
                    doCXSContextRequest(httpServletRequest, siteKey, null, events);
                    // The choice is stored only when the send did not throw. After a failure the
                    // next request draws again.
                    httpServletRequest.getSession().setAttribute(WEM_OPTIMIZATION_SELECTED_VARIANT_PROP_NAME + "-" + currentNode.getIdentifier(), selectedVariantIdentifier);
                } catch (IOException e) {
                    logger.error("Error while sending event to Apache Unomi", e);
                }
            }
        }

        // Return the control variant if the selected variant is not found.
        if (StringUtils.isBlank(selectedVariantIdentifier)) {
            selectedVariantIdentifier = controlVariantNodeIdentifier;
        }

        return selectedVariantIdentifier;
    }

    /**
     * The event telling Apache Unomi which variant of an optimization test the visitor was shown, on the page of the
     * node, with the test's goal.
     */
    public static Event buildOptimizationTestEvent(JCRNodeWrapper currentNode, HttpServletRequest httpServletRequest, String siteKey,
                                                   String optimizationTestId, String variantId, String goalId) throws RepositoryException {
        // The event's page is the node itself when it is an optimized page or template node,
        // otherwise its nearest ancestor of type jmix:hasTemplateNode.
        JCRNodeWrapper parentPageNode = JCRContentUtils.getParentOfType(currentNode, "jmix:hasTemplateNode");
        if (currentNode.isNodeType(WEM_OPTIMIIZED_PAGE_NODE_TYPE) || currentNode.isNodeType("jmix:hasTemplateNode")) {
            parentPageNode = currentNode;
        }
        // The source item is a "page" whose pageInfo map carries the page's id, name, path and
        // URL, the request's referer, and the node's language.
        CustomItem sourceItem = new CustomItem(parentPageNode.getIdentifier(), "page");
        sourceItem.setScope(siteKey);
        HashMap<String, Object> pageMap = new HashMap<String, Object>();
        HashMap<String, String> pageInfoMap = new HashMap<String, String>();
        pageInfoMap.put("pageID", parentPageNode.getIdentifier());
        pageInfoMap.put("pageName", parentPageNode.getDisplayableName());
        pageInfoMap.put("pagePath", parentPageNode.getPath());
        pageInfoMap.put("destinationURL", parentPageNode.getUrl());
        pageInfoMap.put("referringURL", httpServletRequest.getHeader("referer"));
        pageInfoMap.put("language", currentNode.getLanguage());
        pageMap.put("pageInfo", pageInfoMap);
        sourceItem.getProperties().put("page", pageMap);

        // The target is an "optimizationTest" item identified by the test id, carrying the shown
        // variant and, when non-blank, the goal id.
        CustomItem targetItem = new CustomItem(optimizationTestId, "optimizationTest");

        targetItem.setScope(siteKey);
        targetItem.getProperties().put("variantId", variantId);

        if (StringUtils.isNotBlank(goalId)) {
            targetItem.getProperties().put("goalId", goalId);
        }

        Profile profile = new Profile();
        // Uses the profile-id lookup without a site key, so the cookie fallback looks for the
        // default cookie name.
        profile.setItemId(getProfileId(httpServletRequest));

        // The Unomi session is built from the visitor's WEM session id, stamped with the current
        // time and scoped to the site.
        Session cxsSession = new Session(getSessionId(httpServletRequest), profile, new Date(), siteKey);

        return new Event("optimizationTestEvent", cxsSession, profile, siteKey, sourceItem, targetItem, null);
    }

    /**
     * The variant of the optimization test that the visitor's session was shown, or null.
     */
    public static String getStoredOptimizationTestVariantId(HttpServletRequest httpServletRequest, String optimizationTestId) {
        // Reads the same session key that storeOptimizationTestVariantId and getSelectedVariantId
        // use.
        return (String) httpServletRequest.getSession().getAttribute(WEM_OPTIMIZATION_SELECTED_VARIANT_PROP_NAME + "-" + optimizationTestId);
    }

    public static void storeOptimizationTestVariantId(HttpServletRequest httpServletRequest, String variantId, String optimizationTestId) {
        httpServletRequest.getSession().setAttribute(WEM_OPTIMIZATION_SELECTED_VARIANT_PROP_NAME + "-" + optimizationTestId, variantId);
    }

    /**
     * A variant of an optimization test with its share of the traffic.
     */
    public static class Variant {
        private final String id;
        /**
         * A relative weight: only its ratio to the other variants' allocations matters, and 0
         * means never drawn while some other variant has weight.
         */
        private final double allocation;

        public Variant(String id, double allocation) {
            this.id = id;
            this.allocation = allocation;
        }

        public String getId() {
            return id;
        }

        public double getAllocation() {
            return allocation;
        }
    }

    /**
     * Adds the variant with its allocation of the traffic JSON (variant id to allocation); every variant weighs the
     * same when there is no traffic JSON, and a variant that it does not name gets no traffic.
     */
    public static void addVariant(String variantId, JSONObject variantsTraffic, List<Variant> variants) {
        // With traffic {"a":3}, variant a gets 3 and variant b gets 0. With no traffic JSON at
        // all, each variant gets 1.
        double allocation = variantsTraffic == null ? 1 : variantsTraffic.optDouble(variantId, 0);
        variants.add(new Variant(variantId, allocation));
    }

    /**
     * A variant drawn at random in proportion to the allocations (all alike when none has any), or null when there
     * is none.
     */
    public static String getRandomVariant(List<Variant> variants) {
        // Draws by cumulative weight. With a=1, b=3 and total 4, a draw in [0,1) picks a and a
        // draw in [1,4) picks b; for example 2.5 becomes 1.5 after a and -1.5 after b.
        if (variants.isEmpty()) {
            return null;
        }
        double total = 0;
        for (Variant variant : variants) {
            total += variant.getAllocation();
        }
        Random random = new Random();
        // When all allocations are zero or the total is not positive, every variant is equally
        // likely.
        if (total <= 0) {
            return variants.get(random.nextInt(variants.size())).getId();
        }
        double draw = random.nextDouble() * total;
        for (Variant variant : variants) {
            draw -= variant.getAllocation();
            if (draw < 0) {
                return variant.getId();
            }
        }
        // Reached only if floating-point rounding leaves the draw at or above zero after every
        // subtraction; the last variant is returned.
        return variants.get(variants.size() - 1).getId();
    }

    /**
     * The content template that the content template optimization test chooses for the visitor, or null when the
     * test is not active.
     */
    public static String getWemContentTemplateOptimizationTest(HttpServletRequest httpServletRequest, String siteKey, JCRNodeWrapper configNode,
                                                               JCRNodeWrapper mainNode, List<Event> events) throws RepositoryException {
        // Content template and page template tests share one implementation and behave
        // identically.
        return getWemTemplateOptimizationTest(httpServletRequest, siteKey, configNode, mainNode, events);
    }

    public static String getWemPageTemplateOptimizationTest(HttpServletRequest httpServletRequest, String siteKey, JCRNodeWrapper configNode,
                                                            JCRNodeWrapper mainNode, List<Event> events) throws RepositoryException {
        return getWemTemplateOptimizationTest(httpServletRequest, siteKey, configNode, mainNode, events);
    }

    /**
     * The template of the test's configuration (wem:config variants, each a templateName with an allocation) kept for
     * the session, else drawn and told to Apache Unomi with the events.
     */
    private static String getWemTemplateOptimizationTest(HttpServletRequest httpServletRequest, String siteKey, JCRNodeWrapper configNode,
                                                         JCRNodeWrapper mainNode, List<Event> events) throws RepositoryException {
        // Returns null when the configuration node is inactive or has no wem:config. Otherwise a
        // choice already stored for this test keeps the visitor on the same template for the whole
        // session.
        if (!isBasicControlsActive(configNode) || !configNode.hasProperty("wem:config")) {
            return null;
        }
        String testId = configNode.getIdentifier();
        String templateName = getStoredOptimizationTestVariantId(httpServletRequest, testId);
        if (templateName != null) {
            return templateName;
        }
        JSONObject variantsTraffic = new JSONObject();
        List<Variant> variants = new ArrayList<>();
        // A config without a "variants" array produces no variants, so getRandomVariant returns
        // null and no event is sent.
        JSONArray variantsJson = new JSONObject(configNode.getPropertyAsString("wem:config")).optJSONArray("variants");
        for (int i = 0; variantsJson != null && i < variantsJson.length(); i++) {
            JSONObject variantJson = variantsJson.getJSONObject(i);
            // The allocation defaults to 1. It is put into the traffic map before addVariant reads
            // it back. A templateName listed twice adds two entries to the list, and each counts
            // toward that template's share.
            variantsTraffic.put(variantJson.getString("templateName"), variantJson.optDouble("allocation", 1));
            addVariant(variantJson.getString("templateName"), variantsTraffic, variants);
        }
        templateName = getRandomVariant(variants);
        if (templateName != null) {
            // A non-null events list belongs to the caller and gets the test event appended.
            List<Event> allEvents = events != null ? events : new ArrayList<>();
            allEvents.add(buildOptimizationTestEvent(mainNode, httpServletRequest, siteKey, testId, templateName, configNode.getPropertyAsString(WEM_OPTIMIZATION_GOALID_PROP_NAME)));
            try {
                doCXSContextRequest(httpServletRequest, siteKey, null, allEvents);
            } catch (IOException e) {
                logger.error("Error while sending event to Apache Unomi", e);
            }
            // Unlike getWemOptimisationTest, the choice is stored even when sending the event
            // failed, so the visitor keeps this template.
            storeOptimizationTestVariantId(httpServletRequest, templateName, testId);
        }
        return templateName;
    }

    /**
     * Only the User-Agent header is forwarded. Its value is null when the request has none.
     */
    private static Map<String, String> getHeaders(HttpServletRequest httpServletRequest) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", httpServletRequest.getHeader("User-Agent"));
        return headers;
    }

    /**
     * A request attribute overrides a request parameter, because it is copied into the session
     * later. Blank values are logged and ignored. Without any stored id, a new UUID is generated
     * and kept, so the result is never blank. getSession() creates an HTTP session when none
     * exists.
     */
    public static String getSessionId(HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();

        if (httpServletRequest.getParameter(WEM_SESSION_ID) != null) {
            String wemSessionId = httpServletRequest.getParameter(WEM_SESSION_ID);
            if (StringUtils.isNotBlank(wemSessionId)) {
                session.setAttribute(WEM_SESSION_ID, wemSessionId);
            } else {
                logger.warn("Empty " + WEM_SESSION_ID + " found in request URL parameters!");
            }
        }
        if (httpServletRequest.getAttribute(WEM_SESSION_ID) != null) {
            String wemSessionId = (String) httpServletRequest.getAttribute(WEM_SESSION_ID);
            if (StringUtils.isNotBlank(wemSessionId)) {
                session.setAttribute(WEM_SESSION_ID, wemSessionId);
            } else {
                logger.warn("Empty " + WEM_SESSION_ID + " found in request attributes !");
            }
        }
        String id = (String) session.getAttribute(WEM_SESSION_ID);

        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
            logger.info("Generating new wemSessionId value {}", id);

            session.setAttribute(WEM_SESSION_ID, id);

            return id;
        }
        return id;
    }

    /**
     * With no site key, the cookie fallback uses the default cookie name.
     */
    public static String getProfileId(HttpServletRequest httpServletRequest) {
        return getProfileId(httpServletRequest, null);
    }

    /**
     * The profile of the visitor, kept in the visitor's session; else read from the profile cookie that the site's
     * context server sets (its configured cookie name).
     */
    public static String getProfileId(HttpServletRequest httpServletRequest, String siteKey) {
        // Precedence is request attribute, then request parameter, then cookie. Blank values are
        // logged and leave the session unchanged. When the request has no cookies at all, the
        // stored profile id is removed; cookies without a match leave it as it was.
        HttpSession session = httpServletRequest.getSession();
        ContextServerSettings settings = siteKey != null && ContextServerSettingsService.getInstance() != null
                ? ContextServerSettingsService.getInstance().getSettings(siteKey) : null;
        // "context-profile-id" is used when no site key or no settings are available.
        String cookieName = settings != null ? settings.getContextServerCookieName() : "context-profile-id";

        // we override the profile ID if a value has been supplied

        if (httpServletRequest.getAttribute(WEM_PROFILE_ID) != null) {
            String wemProfileId = (String) httpServletRequest.getAttribute(WEM_PROFILE_ID);
            if (StringUtils.isNotBlank(wemProfileId)) {
                session.setAttribute(WEM_PROFILE_ID, wemProfileId);
            } else {
                logger.warn("Empty " + WEM_PROFILE_ID + " found in request attributes!");
            }
        } else if (httpServletRequest.getParameter(WEM_PROFILE_ID) != null) {
            String wemProfileId = httpServletRequest.getParameter(WEM_PROFILE_ID);
            if (StringUtils.isNotBlank(wemProfileId)) {
                session.setAttribute(WEM_PROFILE_ID, wemProfileId);
            } else {
                logger.warn("Empty " + WEM_PROFILE_ID + " found in request URL parameters");
            }
        } else if (httpServletRequest.getCookies() != null) {
            // Every matching cookie is checked, so with duplicates the last non-blank value wins.
            for (Cookie cookie : httpServletRequest.getCookies()) {
                if (cookieName.equals(cookie.getName())) {
                    if (StringUtils.isNotBlank(cookie.getValue())) {
                        logger.debug("Found profile ID=" + cookie.getValue() + " in cookies");
                        session.setAttribute(WEM_PROFILE_ID, cookie.getValue());
                    } else {
                        logger.warn("Found empty profile ID in cookie " + cookieName + " !");
                    }
                }
            }
        } else {
            session.removeAttribute(WEM_PROFILE_ID);
        }

        return (String) session.getAttribute(WEM_PROFILE_ID);
    }

    /**
     * Expects an object with itemId, a scores object, a segments array and a properties object. A
     * missing key or malformed JSON is logged and yields null.
     */
    private static Persona getPersonaOverrides(String wemPersonaOverrides) {
        try {
            JSONObject jsonObject = new JSONObject(wemPersonaOverrides);
            Persona persona = new Persona((String) jsonObject.get("itemId"));

            JSONObject scoresJsonObject = jsonObject.getJSONObject("scores");
            // Read into a raw HashMap, so the values are whatever Jackson produces for each JSON
            // number and are not checked as Integer.
            Map<String, Integer> scores = getObjectMapper().readValue(scoresJsonObject.toString(), HashMap.class);
            persona.setScores(scores);

            Set<String> segments = new HashSet<>();
            JSONArray segmentsJsonArray = jsonObject.getJSONArray("segments");
            for (int i = 0; i < segmentsJsonArray.length(); i++) {
                Object value = segmentsJsonArray.get(i);
                // Each segment is stored through toString, so non-string entries become their text
                // form.
                segments.add(value.toString());
            }
            persona.setSegments(segments);

            JSONObject propertiesJsonObject = jsonObject.getJSONObject("properties");
            Map<String, Object> properties = getObjectMapper().readValue(propertiesJsonObject.toString(), HashMap.class);
            persona.setProperties(properties);

            return persona;

        } catch (JSONException | JsonParseException | JsonMappingException e) {
            logger.error("Error can't create the JSON object", e);
        } catch (IOException e) {
            logger.error("Unable to read the value of the JSON object", e);
        }
        return null;
    }

    /**
     * The text is parsed by org.json first, then re-read by Jackson into a map. Any parse error is
     * logged and yields null.
     */
    private static Map<String, Object> getSessionPropertiesOverrides(String wemSessionPropertiesOverrides) {
        try {
            JSONObject jsonObject = new JSONObject(wemSessionPropertiesOverrides);
            return getObjectMapper().readValue(jsonObject.toString(), HashMap.class);
        } catch (JSONException | JsonParseException | JsonMappingException e) {
            logger.error("Error can't create the JSON object", e);
        } catch (IOException e) {
            logger.error("Unable to read the value of the JSON object", e);
        }
        return null;
    }

    /**
     * Only nodes of the variant mixin type contribute. A filter starting exactly with {"filters"
     * is read as a whole PersonalizedContent; anything else is read as one Condition wrapped in a
     * single Filter with an empty appliesOn list. A leading space therefore sends even a full
     * content object down the Condition path.
     */
    private static void collectChildFilter(JCRNodeWrapper node, List<PersonalizedContent> contents) throws RepositoryException {
        String wemJsonFilter = null;
        if (node.hasProperty(WEM_JSON_FILTER_PROPERTY_NAME)) {
            wemJsonFilter = node.getPropertyAsString(WEM_JSON_FILTER_PROPERTY_NAME);
        }
        if (node.isNodeType(WEM_VARIANT_NODE_TYPE)) {
            PersonalizedContent filteredContent = new PersonalizedContent();
            if (StringUtils.isNotBlank(wemJsonFilter)) {
                try {
                    if (wemJsonFilter.startsWith("{\"filters\"")) {
                        filteredContent = getObjectMapper().readValue(wemJsonFilter, PersonalizedContent.class);
                    } else {
                        Condition jsonFilterCondition = getObjectMapper().readValue(wemJsonFilter, Condition.class);
                        List<Filter> filters = new ArrayList<>();
                        Filter filter = new Filter();
                        filter.setAppliesOn(new ArrayList<>());
                        filter.setCondition(jsonFilterCondition);
                        filters.add(filter);
                        filteredContent.setFilters(filters);
                    }
                } catch (JsonParseException | JsonMappingException e) {
                    // After a parse failure the node is still added below, with whatever filters
                    // were set before the failure.
                    logger.error("Error parsing wem:jsonFilter=" + wemJsonFilter + " property on node " + node.getPath(), e);
                } catch (IOException e) {
                    logger.error("Error parsing wem:jsonFilter=" + wemJsonFilter + " property on node " + node.getPath(), e);
                }
            }
            // The id is always the node identifier, replacing any id given in the JSON.
            filteredContent.setId(node.getIdentifier());
            contents.add(filteredContent);
        }
    }

    /**
     * A parameter beats an attribute, and the winner overwrites the session copy. When neither is
     * present the session copy is removed, so a value lasts only for requests that carry it. The
     * stored value is cast to String, so an attribute must be a String.
     */
    private static String getQueryParameter(HttpServletRequest httpServletRequest, String parameterName) {
        HttpSession session = httpServletRequest.getSession();

        // we override the stored value if a value has been supplied

        if (httpServletRequest.getParameter(parameterName) != null) {
            session.setAttribute(parameterName, httpServletRequest.getParameter(parameterName));
        } else if (httpServletRequest.getAttribute(parameterName) != null) {
            session.setAttribute(parameterName, httpServletRequest.getAttribute(parameterName));
        } else {
            session.removeAttribute(parameterName);
        }

        return (String) session.getAttribute(parameterName);
    }

    /**
     * Created on first use and then shared. The JAXB annotation module makes JAXB annotations on
     * mapped classes take effect.
     */
    public static ObjectMapper getObjectMapper() {
        if (objectMapper != null) {
            return objectMapper;
        }
        JaxbAnnotationModule module = new JaxbAnnotationModule();
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        objectMapper = mapper;
        return mapper;
    }

    /**
     * A request attribute overrides a request parameter because it is written second. Either one
     * is saved in the session, and the session value, or null, is returned.
     */
    private static String getSelectedVariantId (HttpServletRequest httpServletRequest, JCRNodeWrapper node) throws RepositoryException {
        HttpSession httpSession = httpServletRequest.getSession();
        String propIdentifier = WEM_OPTIMIZATION_SELECTED_VARIANT_PROP_NAME + "-" + node.getIdentifier();

        if (httpServletRequest.getParameter(propIdentifier) != null) {
            httpSession.setAttribute(propIdentifier, httpServletRequest.getParameter(propIdentifier));
        }
        if (httpServletRequest.getAttribute(propIdentifier) != null) {
            httpSession.setAttribute(propIdentifier, httpServletRequest.getAttribute(propIdentifier));
        }
        String selectedVariantId = (String) httpSession.getAttribute(propIdentifier);
        if (selectedVariantId != null) {
            return selectedVariantId;
        }
        return null;
    }
}
