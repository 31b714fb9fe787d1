/*
 * Handles a request that creates a user, records consent, or anonymizes a profile in Apache Unomi.
 * doExecute reads the request parameters, requires sessionId, profileId and operation, and
 * dispatches case-insensitively to one of three flows. ADD creates a JCR user through a system
 * session, copies its non-blank properties into a map, and sends a login event followed by a
 * consent event. UPDATE sends one consent event, and ANONYMIZE sends one anonymizeProfile event.
 * Every flow posts its events through sendEventsToEventCollector, which blocks until the response
 * arrives and returns null on failure, and each outcome is wrapped by createResult as JSON with
 * "message" and "results".
 */
package org.selveno.modules.seguro.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.Profile;
import org.apache.unomi.api.Session;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that creates a user and sends login and consent events to Unomi, updates consent, or anonymizes a profile.
 */
public class NewSeguroUser extends Action {

    private static Logger logger = LoggerFactory.getLogger(NewSeguroUser.class);

    private static final String ADD_OPERATION ="ADD";
    private static final String UPDATE_OPERATION ="UPDATE";
    private static final String ANONYMIZE_OPERATION ="ANONYMIZE";
    private SelvenoUserManagerService userManagerService;
    private ContextServerService contextServerService;
    /**
     * Consent type id written into every consent event, as its typeIdentifier and as the target
     * item id; stays empty until the setter is called.
     */
    private String targetConsent = "";

    public void setContextServerService(ContextServerService contextServerService) {
        this.contextServerService = contextServerService;
    }

    public void setUserManagerService(SelvenoUserManagerService userManagerService) {
        this.userManagerService = userManagerService;
    }

    public void setTargetConsent(String targetConsent) {
        this.targetConsent = targetConsent;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        
    
        // The username is read from the email parameter, so the created account is named by the
        // email address.
        String username = getParameter(parameters, "email");
        String password = getParameter(parameters, "password");
        String email = getParameter(parameters, "email");
        String firstName = getParameter(parameters, "firstName");
        String lastName = getParameter(parameters, "lastName");
        String siteKey = getParameter(parameters, "siteKey");

        String profileId = getParameter(parameters, "profileId");
        String sessionId = getParameter(parameters, "sessionId");

        // Boolean.valueOf yields true only for "true" in any letter case; a missing parameter or
        // any other value records DENIED.
        boolean consent = Boolean.valueOf(getParameter( parameters, "consent" ) );
        String operation = getParameter(parameters, "operation");

        List<Event> events = new ArrayList<>();
        Map<String,Object> userProperties = new HashMap<>();

        // Profile and Session are built only from the ids the client sent; they carry those ids
        // into the events and are not looked up.
        Profile profile = new Profile(profileId);
        Session unomiSession = new Session();
        unomiSession.setItemId(sessionId);

        // The scope is the site key itself; siteKey is not checked for emptiness, and an empty key
        // gives the source item id "/sites/".
        final String scope = siteKey;

        // This check comes before any repository or network work, so a request missing any of the
        // three values returns 400 with no side effects.
        if (StringUtils.isEmpty(sessionId) || StringUtils.isEmpty(profileId) || StringUtils.isEmpty(operation))
        {
            return createResult(HttpServletResponse.SC_BAD_REQUEST, "Required parameter(s) missing.", null);
        }

        // Upper-casing makes "add", "Add" and "ADD" equivalent; any other value gets a 400 that
        // echoes the operation.
        switch (operation.toUpperCase()) {
            case ADD_OPERATION:
                return doAddUser(username, password, email, firstName, lastName, siteKey, consent, events, userProperties, profile, unomiSession);
            case UPDATE_OPERATION:
                return doUpdateProfile(siteKey, consent, events, profile, unomiSession, scope);
            case ANONYMIZE_OPERATION:
                return doAnonymizeProfile(siteKey, profile, unomiSession, scope);
            default:
                return createResult(HttpServletResponse.SC_BAD_REQUEST,  String.format("Operation %s is not valid.", operation), null);

        }

    }

    /**
     * Sends a single anonymizeProfile event whose source is the site item and whose target is the
     * profile itself. A 200 from the collector becomes 202 with the response body; any other
     * status, or a null response, becomes 500.
     */
    private ActionResult doAnonymizeProfile(String siteKey, Profile profile, Session session, String scope) throws JSONException, IOException
    {
        //send profile anonymize event
        CustomItem source = new CustomItem();
        source.setScope(siteKey);
        source.setItemType("site");
        source.setItemId("/sites/"+siteKey);
        
        List<Event> events = new ArrayList<>();
        Event anonymizeProfileEvent = new Event("anonymizeProfile", session, profile, siteKey, source, profile, new Date() );
        events.add(anonymizeProfileEvent);
        Response response = sendEventsToEventCollector(scope, session, events);
        
        if(response != null && response.getStatusCode() == HttpServletResponse.SC_OK)
        {
            return createResult(HttpServletResponse.SC_ACCEPTED,  "Profile has been anonymized.", (response.getResponseBody()!=null?response.getResponseBody():""));
        }
        return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Profile could not be anonymized.", (response!=null && response.getResponseBody()!=null?response.getResponseBody():""));
        
    }
    
    /**
     * The events list comes in empty from doExecute, so only the consent event is sent. A
     * serialization failure is logged and returned as 500 with no results.
     */
    private ActionResult doUpdateProfile(String siteKey, boolean consent, List<Event> events, Profile profile, Session unomiSession, String scope) throws JSONException, IOException {
        Event consentEvent = createConsentEvent(siteKey, unomiSession, profile, consent);
        events.add(consentEvent);
        try
        {
            Response response = sendEventsToEventCollector(scope, unomiSession, events);
            if (response != null && response.getStatusCode() == HttpServletResponse.SC_OK)
            {
                return createResult(HttpServletResponse.SC_ACCEPTED, "Consent saved to Unomi", (response.getResponseBody()!=null?response.getResponseBody():""));
            }
            return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error saving consent to Unomi", (response!=null && response.getResponseBody()!=null?response.getResponseBody():""));
        } catch (JsonProcessingException jpe)
        {
            String message = "Error saving consent to Unomi";
            logger.error(message, jpe);
            return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null);
        }
    }

    private ActionResult doAddUser(String username, String password, String email, String firstName, String lastName, String siteKey, boolean consent, List<Event> events, Map<String, Object> userProperties, Profile profile, Session unomiSession) throws RepositoryException, JSONException, IOException {
        // All five fields are required for ADD only; UPDATE and ANONYMIZE never read them.
        if (StringUtils.isEmpty(username)
                || StringUtils.isEmpty(password)
                || StringUtils.isEmpty(email)
                || StringUtils.isEmpty(firstName)
                || StringUtils.isEmpty(lastName))
        {
            return createResult(HttpServletResponse.SC_BAD_REQUEST, "Required user property or properties are missing.", null);
        }
        // Repository errors thrown while creating the user propagate out of doExecute; a null node
        // leads to the "Error saving user to JCR" result.
        JCRUserNode userNode = createJCRUser( userProperties, username, password, email, firstName, lastName );
        if (userNode != null) {
            try
            {
                Response response = saveLoginEvent(siteKey, unomiSession, profile, userNode, userProperties, events, consent);
                // A null response covers an interrupted or failed HTTP call; in both failure cases
                // no response body is returned, while success returns the body as results.
                if (response == null || response.getStatusCode() != HttpServletResponse.SC_OK)
                {
                    return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error saving profile to Unomi", null);
                }
                return createResult(HttpServletResponse.SC_ACCEPTED,  "Profile saved to Unomi", (response!=null?response.getResponseBody():""));
            } catch (JsonProcessingException jpe)
            {
                String message = "Error saving profile to Unomi";
                logger.error(message, jpe);
                return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null);
            }
        } else {
            String message = "Error saving user to JCR";
            return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null);
        }
    }

    /**
     * Creates the user with fixed properties (email, first name, last name and organization
     * "Unspecified") inside a system-session callback, then fills userProperties as a side effect
     * for the login event. Returns the node when the callback reports true, otherwise null.
     */
    private JCRUserNode createJCRUser( Map<String, Object> userProperties, String username, String password, String email, String firstName, String lastName ) throws RepositoryException {
        Properties properties = new Properties();
        properties.put("j:email", email);
        properties.put("j:firstName", firstName);
        properties.put("j:lastName", lastName);
        properties.put("j:organization", "Unspecified");
        
        // Holder so the callback can hand the created user node back
        final JCRUserNode[] userNodes = new JCRUserNode[1];
        Boolean created = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
            @Override
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                
                userNodes[0] = userManagerService.createUser(username, password, properties, session);
                PropertyIterator userPropertyIterator = userNodes[0].getProperties();
                // Single-valued blank strings are skipped. Multi-valued properties drop blank
                // entries and are joined with commas, e.g. values "a", " ", "b" become "a,b"; if
                // every entry is blank, the property is omitted.
                while (userPropertyIterator != null && userPropertyIterator.hasNext()) {
                    Property userProperty = userPropertyIterator.nextProperty();

                    logger.debug("wem login event userNode property = " + userProperty.getName());

                    if (!userProperty.isMultiple()) {
                        Object value = JCRContentUtils.getValue(userProperty.getValue());
                        if (value instanceof  String && !StringUtils.isNotBlank((String)value)) {
                            continue;
                        }
                        userProperties.put(userProperty.getName(),value);
                    } else {
                        List<String> stringValues = new ArrayList<>();
                        for (Value v : userProperty.getValues()) {
                            String stringValue = v.getString();
                            if (StringUtils.isNotBlank(stringValue)) {
                                stringValues.add(stringValue);
                            }
                        }
                        String joinedValues = StringUtils.join(stringValues, ',');
                        if (StringUtils.isNotBlank(joinedValues)) {

                            userProperties.put(userProperty.getName(),joinedValues);
                        }
                    }
                }
                // Written after the loop, so it replaces any copied property with the same name;
                // j:nodename is also one of the profile properties the context request asks for.
                userProperties.put("j:nodename", userNodes[0].getName());
                // Saving inside the callback persists the new node before true is returned; if
                // save throws, the exception leaves createJCRUser and no events are sent.
                session.save();
                return true;
            }
        });
        if (created) {
            return userNodes[0];
        }
        return null;
    }

    private Response saveLoginEvent(String siteKey, Session session, Profile profile, JCRUserNode userNode, Map<String, Object> userProperties, List<Event> events, boolean consent) throws RepositoryException, JsonProcessingException {
        // The login target identifies the user by node identifier with item type "selvenoUser" and
        // carries the copied properties; the login event has no source.
        CustomItem target = new CustomItem(userNode.getIdentifier(), "selvenoUser");
        target.setProperties(userProperties);
        Event wemLoginEvent = new Event("login", session, profile, siteKey, null, target, new Date());
        events.add(wemLoginEvent);

        // The consent event is appended after the login event, and the events are sent in list
        // order.
        Event consentEvent = createConsentEvent(siteKey, session, profile, consent);
        events.add(consentEvent);

        return sendEventsToEventCollector(siteKey, session, events);
    }

/**
 * Builds a ContextRequest with the site as source, segments not requested, j:nodename and consents
 * as required profile properties, and the caller's session id. It serializes the request with
 * Jackson and posts it to /context.json through a client created for this scope. The call blocks
 * on get(); it returns the response, or null after logging an interruption or execution error.
 */
private Response sendEventsToEventCollector(String scope, Session session, List<Event> events) throws JsonProcessingException {
    ContextRequest contextRequest = new ContextRequest();
    contextRequest.setSource(getUnomiSource(scope));
    contextRequest.setRequireSegments(false);
    contextRequest.setEvents(events);

    List<String> requiredProfileProperties = new ArrayList<>();
    requiredProfileProperties.add("j:nodename");
    requiredProfileProperties.add("consents");
    contextRequest.setRequiredProfileProperties(requiredProfileProperties);

    // Only the session id is set on the request; the profile id reaches the collector inside each
    // event.
    contextRequest.setSessionId(session.getItemId());

    ObjectMapper mapper = new ObjectMapper();
    String req = mapper.writeValueAsString(contextRequest);

    logger.debug("NewSeguroUser - Event Collector body: " + req);

    final AsyncHttpClient asyncHttpClient = contextServerService.initAsyncHttpClient(scope);

    try {

        AsyncHttpClient.BoundRequestBuilder rb = contextServerService.initAsyncRequestBuilder(scope, asyncHttpClient, "/context.json", false, true, true).
                setHeader("Content-Type", "application/json").setBodyEncoding("UTF-8");

        // get() makes the asynchronous request synchronous, so callers can inspect the status
        // right away.
        return rb.setBody(req).execute(new AsyncCompletionHandler<Response>() {
            @Override
            public Response onCompleted(Response response) {
                logger.debug("Event Collector response code = " + response.getStatusCode());
                if (logger.isDebugEnabled() && response.getStatusCode() == HttpServletResponse.SC_OK) {
                    logger.debug("Event collection successful");
                }
                // Each call creates its own client, which is closed here on completion and in the
                // catch block on error.
                asyncHttpClient.closeAsynchronously();
                return response;
            }
        }).get();

    } catch (InterruptedException | ExecutionException e) {
        logger.error("Error sending events to Apache Unomi Event Collector", e);
        asyncHttpClient.closeAsynchronously();
    }
    return null;
}


    /**
     * Builds a modifyConsent event from the site to the targetConsent item. Its "consent" property
     * holds the type, the scope, the status GRANTED or DENIED, statusDate as the current Joda
     * DateTime string, and revokeDate as that same moment plus two years.
     */
    private Event createConsentEvent(String siteKey, Session session, Profile profile, boolean consent) {
        Map<String,Object> consentProperties = new HashMap<>();
        consentProperties.put("typeIdentifier",targetConsent);
        consentProperties.put("scope",siteKey);
        if (consent) {
            consentProperties.put("status", "GRANTED");
        } else {
            consentProperties.put("status", "DENIED");
        }
        consentProperties.put("statusDate",new DateTime().toString());
        consentProperties.put("revokeDate",new DateTime().plusYears(2).toString());

        CustomItem consentSource = new CustomItem();
        consentSource.setScope(siteKey);
        consentSource.setItemType("site");
        consentSource.setItemId("/sites/"+siteKey);

        CustomItem consentTarget = new CustomItem();
        consentTarget.setItemId(targetConsent);
        consentTarget.setItemType("consent");
        consentTarget.setScope(siteKey);
        Event consentEvent = new Event("modifyConsent", session, profile, siteKey, consentSource, consentTarget, new Date() );
        consentEvent.setProperty("consent",consentProperties);

        return consentEvent;
    }

    /**
     * A null results value becomes an empty string, so the JSON always has both keys, e.g.
     * {"message":"Required parameter(s) missing.","results":""}.
     */
    private ActionResult createResult(int resultCode, String message, String results) throws JSONException {
        ActionResult ar = new ActionResult(resultCode);
        JSONObject data = new JSONObject();
        data.put("message",message);
        data.put("results", (results!=null?results:""));
        ar.setJson(data);
        return ar;

    }

    /**
     * Item id "/sites/" plus the key with type "site", e.g. siteKey "acme" gives "/sites/acme",
     * matching the sources built inline for the events.
     */
    private CustomItem getUnomiSource(String siteKey)
    {
        CustomItem source = new CustomItem("/sites/"+siteKey, "site");
        source.setScope(siteKey);
        return source;
    }

}
