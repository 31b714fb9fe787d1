/*
 * Reacts to three kinds of application events and forwards two of them to the context server's
 * event collector. On login it reads the user's repository node, flattens its properties into a
 * map and posts a "login" event. On logout it removes a session attribute. On download of a file
 * whose node types include the tracking mixin, it posts a "download" event. Both posting paths
 * look up per-site settings (falling back to "systemsite"), serialize an EventsCollectorRequest to
 * JSON, forward the profile cookie copy and an optional peer key, and use a fresh HTTP client per
 * event. The login post blocks until it completes, while the download post returns at once and
 * closes its client from the completion callbacks.
 */
package org.selveno.modules.marketingfactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.Response;

import java.util.ArrayList;
import java.util.Arrays;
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
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.EventsCollectorRequest;
import org.apache.unomi.api.Profile;
import org.selveno.bin.Logout;
import org.selveno.modules.marketingfactory.admin.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.ContextServerSettingsService;
import org.selveno.modules.marketingfactory.filter.ContextServerScriptFilter;
import org.selveno.params.valves.AuthValveContext;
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

/**
 * Forwards login and tracked file download events to the context server and cleans up on logout.
 */
public class ContextServerApplicationListener implements ApplicationListener<ApplicationEvent> {

    /**
     * Static and shared by all instances, including the anonymous HTTP callbacks below.
     */
    private static transient Logger logger = LoggerFactory.getLogger(ContextServerApplicationListener.class);

    /**
     * Names of user node properties kept out of the login payload. It starts empty, so every
     * non-reference property is sent, and the setter replaces the whole set rather than merging
     * into it.
     */
    private Set<String> propertiesToIgnore = new HashSet<>();

    public void setPropertiesToIgnore(Set<String> propertiesToIgnore) {
        this.propertiesToIgnore = propertiesToIgnore;
    }

    /**
     * Dispatches on the runtime type and ignores all other events. Repository errors are logged as
     * errors. Any other exception, such as from JSON serialization or the HTTP call, is logged as
     * a warning with its stack trace only at debug level, so a failure here never propagates to
     * whoever published the event.
     */
    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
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
            logger.warn("Could not connect to context server (activate debug logging for exception details) : " + exception.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Underlying exception", exception);
            }
        }
    }

    void handleLoginEvent(BaseLoginEvent loginEvent) throws RepositoryException, JsonProcessingException {
        // The site comes from the "site" request parameter; a null or empty value falls back to
        // "systemsite". If that site has no settings, nothing is sent.
        String siteKey = loginEvent.getAuthValveContext().getRequest().getParameter("site");
        siteKey = StringUtils.isNotEmpty(siteKey) ? siteKey : "systemsite";
        // retrieve server setting service bean
        ContextServerSettings settings = ContextServerSettingsService.getInstance().getSettings(siteKey);
        // if the settings are not null, we send the login event to the context server
        if (settings != null) {
            Map<String, Object> properties = new HashMap<>();
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession();
            SelvenoUser selvenoUser = loginEvent.getSelvenoUser();
            // Looks the user node up through the current user's session by the user's local path.
            // The cast assumes the item at that path is a user node.
            JCRUserNode jcrUserNode = (JCRUserNode) session.getItem(selvenoUser.getLocalPath());
            String contextServerSecureUrl = settings.getContextServerSecureUrl();

            // collect properties information
            PropertyIterator userPropertyIterator = jcrUserNode.getProperties();
            while (userPropertyIterator.hasNext()) {
                Property userProperty = userPropertyIterator.nextProperty();
                // Filters on the required type of the property definition, not on the stored
                // value, so reference and weak-reference properties are always excluded along with
                // ignored names.
                int type = userProperty.getDefinition().getRequiredType();
                if (!propertiesToIgnore.contains(userProperty.getName()) && type != PropertyType.REFERENCE && type != PropertyType.WEAKREFERENCE) {
                    if (!userProperty.isMultiple()) {
                        Object value = JCRContentUtils.getValue(userProperty.getValue());
                        // For single-valued properties, blank strings (empty or whitespace only)
                        // are skipped. Values that are not strings, such as numbers or dates, are
                        // put as returned by JCRContentUtils.getValue.
                        if (value instanceof String && !StringUtils.isNotBlank((String) value)) {
                            continue;
                        } else {
                            properties.put(userProperty.getName(), value);
                        }
                    } else {
                        // For multi-valued properties, each value is read as a string, blanks are
                        // dropped and the rest are joined with commas. For example, ["a", " ",
                        // "b"] gives "a,b"; if every value is blank, the property is omitted.
                        List<String> stringValues = new ArrayList<>();
                        for (Value propertyValue : userProperty.getValues()) {
                            String stringValue = propertyValue.getString();
                            if (StringUtils.isNotBlank(stringValue)) {
                                stringValues.add(stringValue);
                            }
                        }
                        String joinedValues = StringUtils.join(stringValues, ',');
                        if (StringUtils.isNotBlank(joinedValues)) {
                            properties.put(userProperty.getName(), joinedValues);
                        }
                    }
                }
            }
            // Added after the loop, so it overwrites any user property that happens to have the
            // same name.
            properties.put("j:nodename", jcrUserNode.getName());

            CustomItem target = new CustomItem();
            target.setItemId(jcrUserNode.getIdentifier());
            target.setItemType("selvenoUser");
            target.setProperties(properties);
            // The event carries a Profile with an empty id; the profile is instead identified by
            // the cookie header set below. The scope comes from the site settings.
            Event event = new Event("login", null, new Profile(""), settings.getContextServerScope(), null,
                    target, new Date());

            EventsCollectorRequest eventCollectorRequest = new EventsCollectorRequest();
            eventCollectorRequest.setEvents(Arrays.asList(event));

            AuthValveContext authValveContext = loginEvent.getAuthValveContext();
            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(eventCollectorRequest);

            // Read from the incoming request's "context-profile-id-copy" cookie and forwarded
            // below under the name "context-profile-id".
            String profileId = getProfileId(loginEvent.getAuthValveContext().getRequest());
            AsyncHttpClient asyncHttpClient = getAsyncHttpClient(settings);
            try {
                // The collector URL is the configured secure URL followed by "/eventcollector",
                // with the session id from the script filter as a query parameter.
                AsyncHttpClient.BoundRequestBuilder requestBuilder = asyncHttpClient.preparePost(contextServerSecureUrl +
                        "/eventcollector?sessionId=" + ContextServerScriptFilter.getSessionId(authValveContext.getRequest()))
                        .setHeader("Content-Type", "application/json");

                if (profileId != null) {
                    requestBuilder.setHeader("Cookie", "context-profile-id=" + profileId);
                }
                // The peer header is sent only when a key is configured.
                if (!StringUtils.isEmpty(settings.getUnomiKey())) {
                    requestBuilder.setHeader("X-Unomi-Peer", settings.getUnomiKey());
                }
                // The get() call blocks the login thread until the response or a failure arrives.
                // The callback only logs at debug level when the status is 200; any other status
                // is silently accepted.
                requestBuilder.setBody(requestBody).execute(new AsyncCompletionHandler<Response>() {

                    @Override
                    public Response onCompleted(Response response) throws Exception {
                        if (logger.isDebugEnabled()) {
                            if (response.getStatusCode() == 200) {
                                logger.debug("profile updated {}", selvenoUser.getName());
                            }
                        }
                        return response;
                    }

                }).get();
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            } catch (ExecutionException e) {
                logger.error(e.getMessage(), e);
            } finally {
                // Runs after success and after both caught failures, so each client created for a
                // login is closed before the method returns.
                asyncHttpClient.close();
            }
        }
    }

    /**
     * getSession() on the servlet request creates a session if none exists, so the removal always
     * has a session to act on.
     */
    void handleLogoutEvent(Logout.LogoutEvent logoutEvent) {
        HttpSession session = logoutEvent.getRequest().getSession();
        // clean up wem session id
        session.removeAttribute("wemSessionId");
    }

    void handleDownloadEvent(FileServlet.FileDownloadEvent downloadEvent) throws RepositoryException, JsonProcessingException {
        // We only track file that have the wemmix:trackDownloadedFile mixin
        if (downloadEvent.getNodeTypes() != null && downloadEvent.getNodeTypes().contains("wemmix:trackDownloadedFile")) {

            String filePath = downloadEvent.getNodePath();

            // The site key is derived from the node path rather than from a request parameter; a
            // null or empty result falls back to "systemsite".
            String siteKey = JCRContentUtils.getSiteKey(filePath);
            siteKey = StringUtils.isNotEmpty(siteKey) ? siteKey : "systemsite";
            ContextServerSettings settings = ContextServerSettingsService.getInstance().getSettings(siteKey);

            // if the settings are not null, we send the download event to the context server
            if (settings != null) {
                String contextServerSecureUrl = settings.getContextServerSecureUrl();

                // The target carries the node id, the type "selvenoFile", and the workspace and
                // path as properties.
                CustomItem target = new CustomItem();
                target.setItemId(downloadEvent.getNodeId());
                target.setItemType("selvenoFile");
                Map<String, Object> properties = new HashMap<>();
                properties.put("workspace", downloadEvent.getWorkspace());
                properties.put("path", filePath);
                target.setProperties(properties);
                Event event = new Event("download", null, new Profile(""), settings.getContextServerScope(), null,
                        target, new Date());

                EventsCollectorRequest eventCollectorRequest = new EventsCollectorRequest();
                eventCollectorRequest.setEvents(Arrays.asList(event));

                ObjectMapper mapper = new ObjectMapper();
                String requestBody = mapper.writeValueAsString(eventCollectorRequest);

                String profileId = getProfileId(downloadEvent.getRequest());
                // Declared final so the anonymous callbacks can close it once the request
                // finishes.
                final AsyncHttpClient asyncHttpClient = getAsyncHttpClient(settings);

                AsyncHttpClient.BoundRequestBuilder requestBuilder = asyncHttpClient.preparePost(contextServerSecureUrl +
                        "/eventcollector?sessionId=" + ContextServerScriptFilter.getSessionId(downloadEvent.getRequest()))
                        .setHeader("Content-Type", "application/json");

                if (profileId != null) {
                    requestBuilder.setHeader("Cookie", "context-profile-id=" + profileId);
                }
                if (!StringUtils.isEmpty(settings.getUnomiKey())) {
                    requestBuilder.setHeader("X-Unomi-Peer", settings.getUnomiKey());
                }
                // Nothing waits on this request; the method returns as soon as it is submitted.
                // The client is closed from either callback, so closing depends on one of them
                // running.
                requestBuilder.setBody(requestBody).execute(new AsyncCompletionHandler<Response>() {

                    @Override
                    public Response onCompleted(Response response) throws Exception {
                        if (logger.isDebugEnabled()) {
                            if (response.getStatusCode() == 200) {
                                logger.debug("download event collected {}", downloadEvent.getNodePath());
                            }
                        }
                        // The close runs on a separate short-lived thread, so the callback returns
                        // without waiting for the client to shut down.
                        new Thread() {
                            @Override
                            public void run() {
                                asyncHttpClient.close();
                            }
                        }.start();
                        return response;
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        // The default handling of the failure is kept, and then the client is
                        // closed in the same way as on success.
                        super.onThrowable(t);
                        new Thread() {
                            @Override
                            public void run() {
                                asyncHttpClient.close();
                            }
                        }.start();
                    }
                });
            }
        }
    }

    /**
     * Returns the value of the first cookie named "context-profile-id-copy". It returns null when
     * the request has no cookies or none has that name.
     */
    private String getProfileId(HttpServletRequest request) {
        String profileId = null;
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals("context-profile-id-copy")) {
                profileId = cookie.getValue();
                break;
            }
        }
        return profileId;
    }

    /**
     * Builds a new client on every call, and the caller owns it and must close it. With the
     * trust-all flag set, the client accepts any certificate and allows any host name; otherwise
     * the library defaults apply.
     */
    private AsyncHttpClient getAsyncHttpClient(ContextServerSettings settings) {
        AsyncHttpClient asyncHttpClient;
        if (settings.getContextServerTrustAllCertificates()) {
            AsyncHttpClientConfig asyncHttpClientConfig = new AsyncHttpClientConfig.Builder()
                    .setAcceptAnyCertificate(true)
                    .setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER).build();
            asyncHttpClient = new AsyncHttpClient(asyncHttpClientConfig);
        } else {
            asyncHttpClient = new AsyncHttpClient();
        }
        return asyncHttpClient;
    }
}
