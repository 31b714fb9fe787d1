/*
 * Forwards user logins and downloads of tracked files to an Apache Unomi context server as events,
 * and drops the wemSessionId session attribute on logout. onApplicationEvent picks the handler by
 * event type and logs any failure instead of throwing it. Both forwarding handlers resolve a site
 * key and do nothing when that site has no settings. Otherwise they wrap one Event, whose target
 * describes the user or the file, in a ContextRequest with the site as source, serialize it with
 * Jackson and POST it to the server's /context.json with a session id and, when known, a profile
 * id cookie. The login post is awaited and the download post is not.
 */
package org.selveno.modules.marketingfactory.listeners;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.Profile;
import org.selveno.bin.Logout;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerServiceImpl;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.params.valves.BaseLoginEvent;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.content.files.FileServlet;
import org.selveno.services.usermanager.SelvenoUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

public class ContextServerApplicationListener implements ApplicationListener<ApplicationEvent> {
    private static transient Logger logger = LoggerFactory.getLogger(ContextServerApplicationListener.class);

    private ContextServerSettingsService contextServerSettingsService;
    private ContextServerServiceImpl contextServerServiceImpl;

    /**
     * Names of user properties left out of the login event. The set is empty unless the setter
     * supplies one.
     */
    private Set<String> propertiesToIgnore = new HashSet<String>();

    public void setPropertiesToIgnore(Set<String> propertiesToIgnore) {
        this.propertiesToIgnore = propertiesToIgnore;
    }

    /**
     * Spring calls this for every application event. Only three types are handled, and all others
     * fall through untouched.
     */
    @Override
    public void onApplicationEvent(final ApplicationEvent applicationEvent) {
        try {
            if (applicationEvent instanceof BaseLoginEvent) {
                handleLoginEvent((BaseLoginEvent) applicationEvent);
            } else if (applicationEvent instanceof Logout.LogoutEvent) {
                handleLogoutEvent((Logout.LogoutEvent) applicationEvent);
            } else if (applicationEvent instanceof FileServlet.FileDownloadEvent) {
                handleDownloadEvent((FileServlet.FileDownloadEvent) applicationEvent);
            }
        } catch (RepositoryException e) {
            logger.error("Error accessing JCR repository", e);
        } catch (Exception exception) {
            logger.warn("Could not connect to Apache Unomi (activate debug logging for exception details) : " + exception.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Underlying exception", exception);
            }
        }
    }

    void handleLoginEvent(final BaseLoginEvent loginEvent) throws RepositoryException, JsonProcessingException {
        logger.debug("wem Login event listener");
        HttpServletRequest request = loginEvent.getAuthValveContext().getRequest();
        String siteKey;
        // The site comes from the request parameter first, even when its value is empty, then from
        // the request attribute, and falls back to systemsite.
        if (request.getParameterMap().containsKey("site")) {
            siteKey = request.getParameter("site");
        } else if (request.getAttribute("site") != null) {
            siteKey = (String) request.getAttribute("site");
        } else {
            siteKey = "systemsite";
        }
        logger.debug("wem login event siteKey = " + siteKey);
        ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
        if (settings != null) {
            Map<String, Object> eventProperties = new HashMap<String, Object>();
            // The user node is read through the current user's session at the user's local path.
            // If it cannot be read, the RepositoryException ends the handler and is logged by
            // onApplicationEvent.
            JCRSessionWrapper userSession = JCRSessionFactory.getInstance().getCurrentUserSession();
            final SelvenoUser selvenoUser = loginEvent.getSelvenoUser();
            JCRUserNode userNode = (JCRUserNode) userSession.getItem(selvenoUser.getLocalPath());
            logger.debug("wem login event JCRUserNode name = " + userNode.getName() + " path = " + userNode.getPath());
            String contextServerUrl = settings.getContextServerURL();
            PropertyIterator userPropertyIterator = userNode.getProperties();
            while (userPropertyIterator.hasNext()) {
                Property userProperty = userPropertyIterator.nextProperty();
                logger.debug("wem login event user property = " + userProperty.getName());
                final int type = userProperty.getDefinition().getRequiredType();
                // References and weak references are skipped, judged by the required type of the
                // property definition, and so are names in propertiesToIgnore.
                if (!propertiesToIgnore.contains(userProperty.getName()) && type != PropertyType.REFERENCE && type != PropertyType.WEAKREFERENCE) {
                    if (!userProperty.isMultiple()) {
                        Object value = JCRContentUtils.getValue(userProperty.getValue());
                        // Non-string values are always kept. Strings are dropped when blank, so a
                        // value of two spaces is not sent.
                        if (!(value instanceof String) || StringUtils.isNotBlank((String) value)) {
                            eventProperties.put(userProperty.getName(), value);
                        }
                    } else {
                        List<String> stringValues = new ArrayList<String>();
                        for (Value v : userProperty.getValues()) {
                            final String stringValue = v.getString();
                            if (StringUtils.isNotBlank(stringValue)) {
                                stringValues.add(stringValue);
                            }
                        }
                        // Blank entries are removed before joining, so values a, blank and b give
                        // a,b. A property whose entries are all blank is left out.
                        String joinedValues = StringUtils.join(stringValues, ',');
                        if (StringUtils.isNotBlank(joinedValues)) {
                            eventProperties.put(userProperty.getName(), joinedValues);
                        }
                    }
                }
            }
            // Put after the loop, so it replaces any user property of the same name.
            eventProperties.put("j:nodename", userNode.getName());
            // The target is the user node, identified by its JCR identifier and carrying the
            // collected properties.
            CustomItem target = new CustomItem(userNode.getIdentifier(), "selvenoUser");
            target.setProperties(eventProperties);
            // The event's profile has an empty id. The profile is only identified to the server
            // through the cookie header set below, when there is one.
            Event wemLoginEvent = new Event("login", null, new Profile(""), settings.getContextServerScope(), null, target, new Date());
            ContextRequest contextRequest = new ContextRequest();
            contextRequest.setSource(getUnomiSource(siteKey));
            contextRequest.setRequireSegments(false);
            contextRequest.setEvents(Collections.singletonList(wemLoginEvent));
            // Asks the server to include j:nodename among the profile properties in its answer.
            contextRequest.setRequiredProfileProperties(Collections.singletonList("j:nodename"));
            ObjectMapper mapper = new ObjectMapper();
            String req = mapper.writeValueAsString(contextRequest);
            logger.debug("wem login event body = " + req);
            // May be null, and in that case no profile cookie is sent.
            String profileId = contextServerServiceImpl.getProfileId(request);
            logger.debug("wem login event profileId = " + profileId);
            // The client obtained here is closed in both callbacks, whichever one runs.
            AsyncHttpClient asyncHttpClient = contextServerServiceImpl.initAsyncHttpClient(settings);
            try {
                String url = contextServerUrl + "/context.json?sessionId=" + contextServerServiceImpl.getWemSessionId(request);
                logger.debug("wem login event url = " + url);
                AsyncHttpClient.BoundRequestBuilder rb = asyncHttpClient.preparePost(url)
                        .setHeader("Content-Type", "application/json");
                if (profileId != null) {
                    rb.setHeader("Cookie", "context-profile-id=" + profileId);
                    logger.debug("wem login event cookie header context-profile-id set");
                }
                // The peer key header is sent only when the settings hold a non-blank key.
                if (StringUtils.isNotBlank(settings.getUnomiKey())) {
                    rb.setHeader("X-Unomi-Peer", settings.getUnomiKey());
                    logger.debug("wem login event header with Apache Unomi key set");
                }
                // get() makes the login thread wait for the post to finish. When the post fails,
                // onThrowable runs and get() then throws ExecutionException, which is logged below
                // rather than passed up.
                rb.setBody(req)
                        .execute(new AsyncCompletionHandler<Response>() {

                            @Override
                            public Response onCompleted(Response response) throws Exception {
                                logger.debug("wem login event response code = " + response.getStatusCode());
                                if (logger.isDebugEnabled() && response.getStatusCode() == 200) {
                                    logger.debug("wem login event profile updated {}", selvenoUser.getName());
                                }
                                asyncHttpClient.closeAsynchronously();
                                return response;
                            }

                            @Override
                            public void onThrowable(Throwable t) {
                                logger.debug("wem login event request failed", t);
                                asyncHttpClient.closeAsynchronously();
                            }
                        }).get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Error sending login event to Apache Unomi Event Collector", e);
            }
        }
    }

    /**
     * Uses getSession(), which creates a session when the request has none, before removing the
     * wemSessionId attribute.
     */
    void handleLogoutEvent(final Logout.LogoutEvent logoutEvent) {
        HttpSession session = logoutEvent.getRequest().getSession();
        session.removeAttribute("wemSessionId");
    }

    void handleDownloadEvent(final FileServlet.FileDownloadEvent downloadEvent) throws RepositoryException, JsonProcessingException {
        logger.debug("wem download event listener");
        // Only downloads whose node types include wemmix:trackDownloadedFile are sent. A null type
        // list means the download is ignored.
        if (downloadEvent.getNodeTypes() != null && downloadEvent.getNodeTypes().contains("wemmix:trackDownloadedFile")) {
            String filePath = downloadEvent.getNodePath();
            String siteKey = JCRContentUtils.getSiteKey(filePath);
            // A path outside any site gives an empty or null key, and the event is then sent with
            // the systemsite settings.
            siteKey = StringUtils.isNotEmpty(siteKey) ? siteKey : "systemsite";
            logger.debug("wem download event filePath = " + filePath);
            logger.debug("wem download event siteKey = " + siteKey);
            ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
            if (settings != null) {
                String contextServerUrl = settings.getContextServerURL();
                // The target is the downloaded node, with its workspace and path as properties.
                CustomItem target = new CustomItem(downloadEvent.getNodeId(), "selvenoFile");
                Map<String, Object> eventProperties = new HashMap<String, Object>();
                eventProperties.put("workspace", downloadEvent.getWorkspace());
                eventProperties.put("path", filePath);
                target.setProperties(eventProperties);
                Event fileDownloadEvent = new Event("download", null, new Profile(""), settings.getContextServerScope(), null, target, new Date());
                ContextRequest contextRequest = new ContextRequest();
                // Unlike the login event, no profile properties are requested back.
                contextRequest.setEvents(Collections.singletonList(fileDownloadEvent));
                contextRequest.setSource(getUnomiSource(siteKey));
                contextRequest.setRequireSegments(false);
                ObjectMapper mapper = new ObjectMapper();
                String req = mapper.writeValueAsString(contextRequest);
                logger.debug("wem download event body = " + req);
                HttpServletRequest request = downloadEvent.getRequest();
                String profileId = contextServerServiceImpl.getProfileId(request);
                logger.debug("wem download event profileId = " + profileId);
                AsyncHttpClient asyncHttpClient = contextServerServiceImpl.initAsyncHttpClient(settings);
                // Built the same way as for login, with the session id taken from the request and
                // the profile cookie added only when known.
                String url = contextServerUrl + "/context.json?sessionId=" + contextServerServiceImpl.getWemSessionId(request);
                logger.debug("wem download event url = " + url);
                AsyncHttpClient.BoundRequestBuilder rb = asyncHttpClient.preparePost(url)
                        .setHeader("Content-Type", "application/json");
                if (profileId != null) {
                    rb.setHeader("Cookie", "context-profile-id=" + profileId);
                    logger.debug("wem download event cookie header context-profile-id set");
                }
                if (StringUtils.isNotBlank(settings.getUnomiKey())) {
                    rb.setHeader("X-Unomi-Peer", settings.getUnomiKey());
                    logger.debug("wem download event header with Apache Unomi key set");
                }
                // There is no get() here: the post runs in the background, so the download is not
                // held up. Its failures only reach onThrowable, never the catch blocks in
                // onApplicationEvent.
                rb.setBody(req)
                        .execute(new AsyncCompletionHandler<Response>() {

                            @Override
                            public Response onCompleted(Response response) throws Exception {
                                logger.debug("wem download event response code = " + response.getStatusCode());
                                if (logger.isDebugEnabled() && response.getStatusCode() == 200) {
                                    logger.debug("wem download event collected {}", downloadEvent.getNodePath());
                                }
                                asyncHttpClient.closeAsynchronously();
                                return response;
                            }

                            @Override
                            public void onThrowable(Throwable t) {
                                logger.warn("Error sending download event to Apache Unomi Event Collector : " + t.getMessage());
                                logger.debug("Underlying exception", t);
                                asyncHttpClient.closeAsynchronously();
                            }
                        });
            }
        }
    }

    /**
     * Must be set before any login or download event arrives, because both handlers read settings
     * through it.
     */
    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    /**
     * Supplies the profile id, the session id and the async client for each post, and is also
     * required before events arrive.
     */
    public void setContextServerServiceImpl(ContextServerServiceImpl contextServerServiceImpl) {
        this.contextServerServiceImpl = contextServerServiceImpl;
    }

    /**
     * Describes the site as the event source. Site key mysite gives a site item with id
     * /sites/mysite whose scope is mysite.
     */
    private CustomItem getUnomiSource(String siteKey) {
        CustomItem source = new CustomItem("/sites/" + siteKey, "site");
        source.setScope(siteKey);
        return source;
    }
}
