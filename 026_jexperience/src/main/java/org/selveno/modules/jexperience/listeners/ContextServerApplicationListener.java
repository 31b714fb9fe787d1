/*
 * Turns Spring application events into context-server calls. onApplicationEvent dispatches by
 * event class. A login sends a login event carrying the user's JCR properties. A download of a
 * node marked with the mixin wemmix:trackDownloadedFile sends a download event. A logout only
 * removes wemSessionId from the HTTP session. Both sending paths check that the config factory has
 * settings for the site, then build a ContextRequest holding one event and hand it to the context
 * server service. The two collaborators are set through setters before events arrive, and no
 * exception leaves onApplicationEvent.
 */
package org.selveno.modules.jexperience.listeners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.selveno.bin.Logout;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.admin.internal.ContextServerServiceImpl;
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
 * Listens to login, logout and file download events; sends the matching events to jCustomer and clears the session id on logout.
 */
public class ContextServerApplicationListener implements ApplicationListener<ApplicationEvent> {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ContextServerApplicationListener.class);

    private JExperienceConfigFactory contextServerSettingsService;
    private ContextServerServiceImpl contextServerServiceImpl;

    /**
     * Names of user properties that are never copied into the login event. It is empty by default,
     * so without configuration every other eligible property is sent.
     */
    private Set<String> propertiesToIgnore = new HashSet<>();

    public void setPropertiesToIgnore(Set<String> propertiesToIgnore) {
        this.propertiesToIgnore = propertiesToIgnore;
    }

    /**
     * Other event classes are ignored. A RepositoryException is logged as an error. Any other
     * exception, including IO failures while sending, is logged as a warning, with its stack trace
     * shown only at debug level.
     */
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        try {
            if (applicationEvent instanceof BaseLoginEvent) {
                handleLoginEvent((BaseLoginEvent) applicationEvent);
            }  else if (applicationEvent instanceof Logout.LogoutEvent) {
                handleLogoutEvent((Logout.LogoutEvent) applicationEvent);
            } else if (applicationEvent instanceof FileServlet.FileDownloadEvent) {
                handleDownloadEvent((FileServlet.FileDownloadEvent) applicationEvent);
            }
        } catch (RepositoryException e) {
            LOGGER.error("Error accessing JCR repository", e);
        } catch (Exception exception) {
            LOGGER.warn("Could not connect to Apache Unomi (activate debug logging for exception details) : " + exception.getMessage());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Underlying exception", exception);
            }
        }
    }

    void handleLoginEvent(BaseLoginEvent loginEvent) throws RepositoryException, IOException {

        HttpServletRequest request = loginEvent.getAuthValveContext().getRequest();
        // The site key is taken from the request parameter site, then from the request attribute
        // site, then falls back to systemsite when both are null or empty. For example, an empty
        // parameter and the attribute mysite give mysite.
        final String siteKey = StringUtils.defaultIfEmpty(request.getParameter("site"),
                StringUtils.defaultIfEmpty((String) request.getAttribute("site"), "systemsite"));
        LOGGER.debug("wem login event siteKey = {}", siteKey);

        ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
        if (settings != null) { // WEM enabled
            Map<String, Object> eventProperties = new HashMap<>();
            //We retrieve all user properties and transfer those
            //- that are not in the ignore list
            //- that are not of type Reference or WeakReference
            //- that are not blank
            JCRSessionWrapper userSession = JCRSessionFactory.getInstance().getCurrentUserSession("live");
            SelvenoUser selvenoUser = loginEvent.getSelvenoUser();
            // The user node is found by the local path of the user carried by the login event. The
            // cast expects that item to be a user node.
            JCRUserNode userNode = (JCRUserNode) userSession.getItem(selvenoUser.getLocalPath());
            LOGGER.debug("wem login event JCRUserNode: name = {}, path = {}", userNode.getName(), userNode.getPath());
            PropertyIterator userPropertyIterator = userNode.getProperties();
            while (userPropertyIterator.hasNext()) {
                Property userProperty = userPropertyIterator.nextProperty();
                // The type checked is the one required by the property definition, not the type of
                // the stored value.
                int type = userProperty.getDefinition().getRequiredType();
                if (!propertiesToIgnore.contains(userProperty.getName()) && type != PropertyType.REFERENCE && type != PropertyType.WEAKREFERENCE) {
                    LOGGER.debug("wem login event user property = {}", userProperty.getName());

                    if (!userProperty.isMultiple()) {
                        Object value = JCRContentUtils.getValue(userProperty.getValue());
                        // Blank strings are skipped. Non-string values are always kept, in the
                        // form JCRContentUtils.getValue returns.
                        if (value instanceof String && !StringUtils.isNotBlank((String) value)) {
                            continue;
                        }
                        eventProperties.put(userProperty.getName(), value);
                    } else {
                        // Multi-valued properties are flattened into one comma-joined string of
                        // their non-blank values. For example, a, blank, b becomes a,b. If every
                        // value is blank, the property is left out.
                        List<String> stringValues = new ArrayList<>();
                        for (Value v : userProperty.getValues()) {
                            String stringValue = v.getString();
                            if (StringUtils.isNotBlank(stringValue)) {
                                stringValues.add(stringValue);
                            }

                        }
                        String joinedValues = StringUtils.join(stringValues, ',');
                        if (StringUtils.isNotBlank(joinedValues)) {
                            eventProperties.put(userProperty.getName(), joinedValues);
                        }
                    }

                }

            }

            //adding jcr j:nodename
            eventProperties.put("j:nodename", userNode.getName());
            // The user node's identifier becomes the target id, with type selvenoUser and the site
            // as scope.
            CustomItem target = new CustomItem(userNode.getIdentifier(), "selvenoUser");
            target.setProperties(eventProperties);
            target.setScope(siteKey);
            // j:nodename is the only profile property requested back.
            buildAndSendEventsToJCustomer(request, siteKey, target, "login", Collections.singletonList("j:nodename"));
        }
    }

    void handleLogoutEvent(Logout.LogoutEvent logoutEvent) {
        // With no argument, getSession() creates a session if none exists, so the removal always
        // has a session to act on.
        HttpSession session = logoutEvent.getRequest().getSession();
        session.removeAttribute("wemSessionId");
    }

    void handleDownloadEvent(FileServlet.FileDownloadEvent downloadEvent) throws IOException {
        // Only downloads whose node types include the tracking mixin are reported. A null type
        // list means nothing is sent.
        if (downloadEvent.getNodeTypes() != null && downloadEvent.getNodeTypes().contains("wemmix:trackDownloadedFile")) {
            final String filePath = downloadEvent.getNodePath();
            String siteKey = JCRContentUtils.getSiteKey(filePath);
            // Falls back to systemsite when no site key can be derived from the file path.
            siteKey = StringUtils.isNotEmpty(siteKey) ? siteKey: "systemsite";
            LOGGER.debug("wem download event filePath = {}", filePath);
            LOGGER.debug("wem download event siteKey = {}", siteKey);
            final ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
            if (settings != null) {
                HttpServletRequest request = downloadEvent.getRequest();
                // The target is identified by the downloaded node's id, with type selvenoFile. Its
                // properties record the workspace and the path.
                CustomItem target = new CustomItem(downloadEvent.getNodeId(), "selvenoFile");
                Map<String, Object> eventProperties = new HashMap<>();
                eventProperties.put("workspace", downloadEvent.getWorkspace());
                eventProperties.put("path", filePath);
                target.setProperties(eventProperties);
                target.setScope(siteKey);
                // A null list is passed, so no profile properties are requested.
                buildAndSendEventsToJCustomer(request, siteKey, target, "download", null);
            }
        }
    }

    /**
     * Builds one event of the given type, scoped to the site, with the site's default source, the
     * current time and an empty profile id. It wraps that event alone in a context request that
     * asks for no segments.
     */
    private void buildAndSendEventsToJCustomer(HttpServletRequest request, String siteKey, CustomItem target, String eventType, List<String> requiredProfileProperties) throws IOException {
        CustomItem source = WemUtils.getDefaultSource(siteKey);
        Event event = new Event();
        event.setEventType(eventType);
        event.setScope(siteKey);
        event.setSource(source);
        event.setTarget(target);
        event.setTimeStamp(new Date());
        event.setProfileId("");

        ContextRequest contextRequest = new ContextRequest();
        contextRequest.setEvents(Collections.singletonList(event));
        contextRequest.setSource(source);
        contextRequest.setRequiredProfileProperties(requiredProfileProperties);
        contextRequest.setRequireSegments(false);

        contextServerServiceImpl.executeAsyncContextRequest(contextRequest, request, siteKey);
    }

    /**
     * Both setters must run before any login or download event. Without them the handlers throw,
     * and the catch-all in onApplicationEvent only logs a warning.
     */
    public void setContextServerSettingsService(JExperienceConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setContextServerServiceImpl(ContextServerServiceImpl contextServerServiceImpl) {
        this.contextServerServiceImpl = contextServerServiceImpl;
    }
}
