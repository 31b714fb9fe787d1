package org.selveno.modules.viagem.actions;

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
 * Action that, depending on the requested operation, creates a new Selveno user and its Apache Unomi profile events,
 * updates the consent of an existing Apache Unomi profile, or anonymizes an Apache Unomi profile.
 */
public class NewViagemUser extends Action {

    private static Logger logger = LoggerFactory.getLogger(NewViagemUser.class);

    private static final String ADD_OPERATION = "ADD";
    private static final String UPDATE_OPERATION = "UPDATE";
    private static final String ANONYMIZE_OPERATION = "ANONYMIZE";

    private SelvenoUserManagerService userManagerService;
    private ContextServerService contextServerService;

    private String targetConsent = "";

    public void setContextServerService(ContextServerService contextServerService) {
        this.contextServerService = contextServerService;
    }

    public void setUserManagerService(SelvenoUserManagerService userManagerService){
        this.userManagerService = userManagerService;
    }

    public void setTargetConsent(String targetConsent) {
        this.targetConsent = targetConsent;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        ActionResult result;
        String username = getParameter(parameters, "username");
        String password = getParameter(parameters, "password");
        String email = getParameter(parameters, "desired_email");
        String firstName = getParameter(parameters, "desired_firstname");
        String lastName = getParameter(parameters, "desired_lastname");
        String company = getParameter(parameters, "company");

        String siteKey = getParameter(parameters, "siteKey");
        String profileId = getParameter(parameters, "profileId");
        String sessionId = getParameter(parameters, "sessionId");

        boolean consent = Boolean.valueOf(getParameter(parameters, "consent"));

        String operation =  getParameter(parameters, "operation");

        List<Event> events =  new ArrayList<>();

        Map<String,Object> userProperties = new HashMap<>();

        Profile profile = new Profile(profileId);

        Session unomiSession = new Session();
        unomiSession.setItemId(sessionId);

        String scope = siteKey;

        if(StringUtils.isEmpty(sessionId) || StringUtils.isEmpty(profileId) || StringUtils.isEmpty(operation)){
            return createResult(HttpServletResponse.SC_BAD_REQUEST, "Required parameter(s) missing.", null);
        }

        switch(operation.toUpperCase()) {
            case ADD_OPERATION:
                result = doAddUser(username, password, email, firstName, lastName, company,
                        siteKey, consent, events, userProperties, profile, unomiSession);
                break;
            case UPDATE_OPERATION:
                result = doUpdateProfile(siteKey, consent, events, profile, unomiSession, scope);
                break;
            case ANONYMIZE_OPERATION:
                result = doAnonymizeProfile(siteKey, profile, unomiSession, scope);
                break;
            default:
                result = createResult(HttpServletResponse.SC_BAD_REQUEST, String.format("Operation %s is not valid.", operation), null);
        }

        return result;
    }

    /**
     * Anonymize the profile ID from Apache Unomi.
     * @param siteKey  Site key for this transaction
     * @param profile  The Profile object.  Contains the profile ID in question.
     * @param session  The session object.  Contains the session ID.
     * @param scope    The scope for this transaction.
     * @return The result object.
     * @throws JSONException
     * @throws IOException
     */
    private ActionResult doAnonymizeProfile(String siteKey, Profile profile, Session session, String scope) throws JSONException, IOException {

        // Apache Unomi :  build the source object for the Unomi events
        CustomItem source = new CustomItem();
        source.setScope(siteKey);
        source.setItemType("site");
        source.setItemId("/sites/" + siteKey);

        // Apache Unomi :  send the anonymize profile event to Apache Unomi
        List<Event> events = new ArrayList<>();
        Event anonymizeProfileEvent = new Event("anonymizeProfile", session, profile, siteKey, source, profile, new Date());
        events.add(anonymizeProfileEvent);
        Response response  = sendEventsToEventCollector(scope, session, events);

        // create the action result based on the event collector response
        if(response != null && response.getStatusCode() == HttpServletResponse.SC_OK){
            return createResult(HttpServletResponse.SC_ACCEPTED, "Profile has been anonymized.",
                    response.getResponseBody() != null ? response.getResponseBody() : "");
        } else {
            return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Profile could not be anonymized.",
                    response != null && response.getResponseBody() != null ? response.getResponseBody() : "");
        }
    }

    /**
     *  Save the consent changes to Apache Unomi
     *  @param siteKey  Site key for this transaction
     *  @param consent  True if the current user desires to grant consent; false if they desire to deny consent.
     *  @param events  The list of Unomi events.  We add to this list prior to calling the Event Collector.
     *  @param profile  The Apache Unomi profile.
     *  @param session  The Apache Unomi session.
     *  @param scope  The scope used for this transaction.
     *
     *  @return ActionResult  The result object produced by this action.
     */
    private ActionResult doUpdateProfile(String siteKey, boolean consent, List<Event> events, Profile profile, Session session, String scope) throws JSONException, IOException {

        // create the consent event.  This sets the consent status for the current user.
        Event consentEvent = createConsentEvent(targetConsent, siteKey, session, profile, consent);
        events.add(consentEvent);
        try {
            Response response = sendEventsToEventCollector(scope, session, events);
            if(response == null || response.getStatusCode() != HttpServletResponse.SC_OK){
                return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error saving consent to Unomi",
                        response != null && response.getResponseBody() != null ? response.getResponseBody() : "");
            }
            return createResult(HttpServletResponse.SC_ACCEPTED, "Consent saved to Unomi",
                    response.getResponseBody() != null ? response.getResponseBody() : "");

        } catch(JsonProcessingException jpe){
            String message = "Error saving consent to Unomi";
            logger.error(message, jpe);
            return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null);
        }
    }

    /**
     * This method saves the user to the JCR and sends the associated events to Apache Unomi.
     *
     * @param username    The new user's login name
     * @param password    The new user's password
     * @param email       The new user's email needed to create the user
     * @param firstName   The new user's first name needed to create the user
     * @param lastName    The new user's last name needed to create the user
     * @param company       The new user's company.  Saved to the user's JCR and Apache Unomi profile.  Optional
     * @param siteKey     The site key of the current site.
     * @param consent         True if the user has given the site consent to store and process their data; false otherwise.
     * @param events        A list of events.  We fire three events:  1.) the Selveno "login" event; 2.) the consent update
     *                      event for the current site; 3.) the consent update event for global (cookies) consent.
     * @param userProperties    Map filled with the properties of the newly created JCR user.  Sent as the target
     *                          properties of the login event.
     * @param profile        The Apache Unomi profile object
     * @param session        The Apache Unomi session
     * @return ActionResult     The result object created by this action.  Used to generate the response sent to the client.
     */
    private ActionResult doAddUser(String username, String password, String email, String firstName,
                                   String lastName, String company, String siteKey,
                                   boolean consent, List<Event> events, Map<String, Object> userProperties,
                                   Profile profile, Session session) throws RepositoryException, JSONException, IOException {
        if(StringUtils.isEmpty(username)
                || StringUtils.isEmpty(password)
                || StringUtils.isEmpty(email)
                || StringUtils.isEmpty(firstName)
                || StringUtils.isEmpty(lastName)){
            return createResult(HttpServletResponse.SC_BAD_REQUEST, "Required user property or properties are missing.", null);
        }

        JCRUserNode userNode = createJCRUser(userProperties, username, password, email, firstName, lastName, company);

        if (userNode != null) {
            try {
                Response response = saveLoginEvent(siteKey, session, profile, userNode, userProperties, events, consent);
                if(response == null || response.getStatusCode() != HttpServletResponse.SC_OK){
                    return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error saving profile to Unomi", null);
                }
                return createResult(HttpServletResponse.SC_ACCEPTED, "Profile saved to Unomi",
                        response != null ? response.getResponseBody() : "");
            } catch(JsonProcessingException jpe){
                String message = "Error saving profile to Unomi";
                logger.error(message, jpe);
                return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null);
            }
        } else {
            // add error message if user node not created
            String message = "Error saving user to JCR";
            return createResult(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, null);
        }
    }

    /**
     * Create a Selveno JCR user, put values into user properties map, and return.
     * @param userProperties The map of user properties to update with values from newly created user
     * @param username The username needed to create the new user
     * @param password The password needed the create the new user
     * @param email The user's email needed to create the user
     * @param firstName The user's first name needed to create the user
     * @param lastName The user's last name needed to create the user
     * @param company      The new user's company.  Saved to the user's JCR and Apache Unomi profile.  Optional
     * @return The created JCRUserNode object.
     * @throws RepositoryException
     */
    private JCRUserNode createJCRUser(Map<String, Object> userProperties,
                                      String username,
                                      String password,
                                      String email,
                                      String firstName,
                                      String lastName,
                                      String company) throws RepositoryException {
        //Create Properties Object for userManager.createUser() properties parameter
        final Properties properties = new Properties();
        properties.put("j:email", email);
        properties.put("j:firstName", firstName);
        properties.put("j:lastName", lastName);
        properties.put("j:organization", company);
        final JCRUserNode[] userNodes = new JCRUserNode[1];

        // Selveno JCR :  create a new JCR user node for the visitor.
        Boolean created = JCRTemplate.getInstance().doExecuteWithSystemSession(new JCRCallback<Boolean>() {
            @Override
            public Boolean doInJCR(JCRSessionWrapper session) throws RepositoryException {
                userNodes[0] = userManagerService.createUser(username, password, properties, session);

                PropertyIterator userPropertyIterator = userNodes[0].getProperties();

                // copy the non-blank properties of the new user node into the user properties map
                while(userPropertyIterator != null && userPropertyIterator.hasNext()){
                    Property userProperty = userPropertyIterator.nextProperty();
                    logger.debug("wem login event userNode property = " + userProperty.getName());

                    if(!userProperty.isMultiple()){
                        Object value = JCRContentUtils.getValue(userProperty.getValue());
                        if((value instanceof String && !StringUtils.isNotBlank((String)value))){
                            continue;
                        }
                        userProperties.put(userProperty.getName(), value);
                    } else {
                        // property is multiple valued
                        List<String> stringValues = new ArrayList<>();
                        for(Value v : userProperty.getValues()){
                            String stringValue = v.getString();
                            if(StringUtils.isNotBlank(stringValue)){
                                stringValues.add(stringValue);
                            }
                        }
                        String joinedValues = StringUtils.join(stringValues, ',');
                        if(StringUtils.isNotBlank(joinedValues)){
                            userProperties.put(userProperty.getName(), joinedValues);
                        }
                    }
                }

                userProperties.put("j:nodename", userNodes[0].getName());

                session.save();
                return true;
            }
        });
        return created ? userNodes[0] : null;
    }

    /**
     * Save the login event and the consent events to Apache Unomi
     * @param siteKey The site key.
     * @param session The session.
     * @param profile The profile object.
     * @param userNode The jcr userNode
     * @param userProperties a map of user properties as key/value list.
     * @param events The list of events to save to Apache Unomi.
     * @param consent  True if the user has given the site consent to store and process their data; false otherwise.
     * @return The Event Collector response, or null if the request failed.
     * @throws RepositoryException
     * @throws JsonProcessingException
     */
    private Response saveLoginEvent(String siteKey, Session session, Profile profile, final JCRUserNode userNode, Map<String, Object> userProperties, List<Event> events, boolean consent) throws RepositoryException, JsonProcessingException {
        CustomItem target = new CustomItem(userNode.getIdentifier(), "selvenoUser");
        target.setProperties(userProperties);

        // Apache Unomi : Save the login event to Apache Unomi
        Event wemLoginEvent = new Event("login", session, profile, siteKey, null, target, new Date());
        events.add(wemLoginEvent);

        // Apache Unomi :  Create a consent event for the current site.
        Event consentEvent = createConsentEvent(targetConsent, siteKey, session, profile, consent);
        events.add(consentEvent);

        // Apache Unomi :  Create a consent event for the global site (cookie consent)
        Event consentEvent2 = createConsentEvent("cookies", siteKey, session, profile, consent);
        events.add(consentEvent2);

        return sendEventsToEventCollector(siteKey, session, events);
    }

    /**
     * Send a list of events to the Apache Unomi Event Collector.
     * @param scope  The scope that identifies this current site.
     * @param session The current session.
     * @param events A list of events to send to Apache Unomi
     *
     * @return The response from the Apache Unomi server, or null if the request failed.
     */
    private Response sendEventsToEventCollector(String scope, Session session, List<Event> events) throws JsonProcessingException {
        // Add required profile properties and forward the request to the Unomi server
        ContextRequest contextRequest = new ContextRequest();
        contextRequest.setSource(getUnomiSource(scope));

        // we do not want Unomi to send back profile segment information.
        contextRequest.setRequireSegments(false);

        contextRequest.setEvents(events);
        List<String> requiredProfileProperties = new ArrayList<>();
        requiredProfileProperties.add("j:nodename");
        requiredProfileProperties.add("consents");
        contextRequest.setRequiredProfileProperties(requiredProfileProperties);
        contextRequest.setSessionId(session.getItemId());
        ObjectMapper mapper = new ObjectMapper();
        String req = mapper.writeValueAsString(contextRequest);
        logger.debug("NewViagemUser - Event Collector body: " + req);
        final AsyncHttpClient asyncHttpClient = contextServerService.initAsyncHttpClient(scope);
        try {
            AsyncHttpClient.BoundRequestBuilder rb = contextServerService.initAsyncRequestBuilder(scope, asyncHttpClient,
                    "/context.json", false,true, true)
                    .setHeader("Content-Type", "application/json")
                    .setBodyEncoding("UTF-8");

            return rb
                    .setBody(req)
                    .execute(new AsyncCompletionHandler<Response>() {
                        @Override
                        public Response onCompleted(Response response) {
                            logger.debug("Event Collector response code = " + response.getStatusCode());
                            if(logger.isDebugEnabled() && response.getStatusCode() == HttpServletResponse.SC_OK){
                                logger.debug("Event collection successful");
                            }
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
     * Build a "modifyConsent" event for the given consent type.
     * @param targetConsent The consent type identifier.
     * @param siteKey  The unique site key for this current site.
     * @param session The session.
     * @param profile The profile object.
     * @param consent  True if the user has given the site consent to store and process their data; false otherwise.
     *
     * @return A new consent event.
     */
    private Event createConsentEvent(String targetConsent, String siteKey, Session session, Profile profile, boolean consent) {
        Map<String, Object> consentProperties = new HashMap<>();
        consentProperties.put("typeIdentifier", targetConsent);
        consentProperties.put("scope", siteKey);
        if (consent) {
            consentProperties.put("status", "GRANTED");
        } else {
            consentProperties.put("status", "DENIED");
        }
        consentProperties.put("statusDate", new DateTime().toString());
        consentProperties.put("revokeDate", new DateTime().plusYears(2).toString());

        CustomItem consentSource = new CustomItem();
        consentSource.setScope(siteKey);
        consentSource.setItemType("site");
        consentSource.setItemId("/sites/" + siteKey);

        CustomItem consentTarget = new CustomItem();
        consentTarget.setItemId(targetConsent);
        consentTarget.setItemType("consent");
        consentTarget.setScope(siteKey);

        Event consentEvent = new Event("modifyConsent", session, profile, siteKey, consentSource, consentTarget, new Date());
        consentEvent.setProperty("consent", consentProperties);
        return consentEvent;
    }

    /**
     * Builds an action result with a json object holding the message and the results
     * @param resultCode the HTTP status code of the result
     * @param message the message to return
     * @param results the response body to return; null is returned as an empty string
     */
    private ActionResult createResult(int resultCode, String message, String results) throws JSONException {
        ActionResult ar = new ActionResult(resultCode);
        JSONObject data = new JSONObject();
        data.put("message", message);
        data.put("results", results != null ? results : "");
        ar.setJson(data);
        return ar;
    }

    private CustomItem getUnomiSource(String siteKey) {
        CustomItem source = new CustomItem("/sites/" + siteKey, "site");
        source.setScope(siteKey);
        return source;
    }
}
