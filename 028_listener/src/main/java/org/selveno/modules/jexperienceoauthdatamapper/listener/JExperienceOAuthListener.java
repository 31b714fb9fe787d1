/*
 * Reacts to login events by sending a "login" event with the user's mapped OAuth properties to
 * Apache Unomi. handleEvent finds the site key in the request and checks that this bundle is one
 * of the site's installed modules. It also checks that the context server is available for that
 * site. It then opens a system session as the user to read the user node, and copies the cached
 * mapper results into the target of an asynchronous ContextRequest, turning date values into ISO
 * 8601. The collaborators come in through setters and must be set before events arrive, and the
 * JCR request is ended after every event.
 */
package org.selveno.modules.jexperienceoauthdatamapper.listener;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.ISO8601;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Profile;
import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.selveno.api.content.JCRTemplate;
import org.selveno.api.templates.SelvenoTemplateManagerService;
import org.selveno.bin.filters.jcr.JcrSessionFilter;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.jahiaauth.service.SelvenoAuthMapperService;
import org.selveno.modules.jahiaauth.service.MappedProperty;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.params.valves.AuthValveContext;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards a Selveno login to Apache Unomi as a "login" event carrying the mapped OAuth user
 * properties. This happens only when the module is active on the site and the context server is
 * available.
 */
public class JExperienceOAuthListener implements EventHandler, BundleContextAware {

	private static transient Logger logger = LoggerFactory.getLogger(JExperienceOAuthListener.class);

	/**
	 * Static, so a single mapper built by getObjectMapper is shared by all instances.
	 */
	private static ObjectMapper objectMapper;

	private SelvenoTemplateManagerService selvenoTemplateManagerService;
	private SelvenoAuthMapperService selvenoAuthMapperService;
	private JCRTemplate jcrTemplate;
	private ContextServerService contextServerService;
	/**
	 * Key under which the auth mapper cached its results; paired with the HTTP session id to look
	 * them up.
	 */
	private String serviceName;
	/**
	 * Supplies this bundle's symbolic name, which is compared against the site's installed
	 * modules.
	 */
	private BundleContext bundleContext;

	@Override
	public void handleEvent(Event event) {
		// only the login event is handled
		try {
			// Any other topic does nothing here but still reaches the finally block.
			if (event.getTopic().equals("org/selveno/usersgroups/login/LOGIN")) {
				final SelvenoUser selvenoUser = (SelvenoUser) event.getProperty("user");
				final AuthValveContext authValveContext = (AuthValveContext) event.getProperty("authContext");
				final HttpServletRequest request = authValveContext.getRequest();
				// Site key comes from the "site" request parameter, then the "site" request
				// attribute, then "systemsite"; empty strings count as absent, so an empty
				// parameter and attribute "acme" give "acme".
				String siteKey = StringUtils.defaultIfEmpty(request.getParameter("site"), StringUtils.defaultIfEmpty((String) request.getAttribute("site"), "systemsite"));
				logger.debug("Login event siteKey = " + siteKey);

				boolean moduleIsActiveOnSite = false;

				// Makes the logged-in user the session factory's current user before any module
				// lookup or repository work below.
				JCRSessionFactory.getInstance().setCurrentUser(selvenoUser);

				// check that the module is active on the current site before continuing
				List<SelvenoTemplatesPackage> siteModules = selvenoTemplateManagerService.getInstalledModulesForSite(siteKey, false, true, false);
				// Matches by bundle symbolic name; the loop does not stop at a match, so a
				// repeated match only sets the flag again.
				for (SelvenoTemplatesPackage module : siteModules) {
					if (module.getBundle().getSymbolicName().equals(bundleContext.getBundle().getSymbolicName())) {
						moduleIsActiveOnSite = true;
					}
				}
				if (moduleIsActiveOnSite) {
					if (contextServerService.isAvailable(siteKey)) {
						// send the event to Apache Unomi
						jcrTemplate.doExecuteWithSystemSessionAsUser(selvenoUser, "default", null, new JCRCallback<Object>() {
							@Override
							public Object doInJCR(JCRSessionWrapper session) throws RepositoryException {
								final JCRUserNode userNode = (JCRUserNode) session.getItem(selvenoUser.getLocalPath());

								logger.debug("Login event JCRUserNode name = " + userNode.getName() + " path = " + userNode.getPath());

								HttpServletRequest request = authValveContext.getRequest();
								// Results are cached per service name and HTTP session id;
								// getSession() creates a session if none exists, and with nothing
								// cached no event is sent.
								Map<String, MappedProperty> mapperResults = selvenoAuthMapperService.getCachedMapperResults(serviceName, request.getSession().getId());
								Map<String, Object> userProperty = new HashMap<String, Object>();
								if (mapperResults != null) {
									// Set before the mapped values are copied, so a mapped
									// property keyed j:nodename would overwrite it.
									userProperty.put("j:nodename", userNode.getName());
									updateUserProperties(userProperty, mapperResults);

									CustomItem target = new CustomItem(userNode.getIdentifier(), "selvenoUser");
									target.setProperties(userProperty);
									// The profile has an empty id, the site key is the scope, the
									// user node's identifier names the target, and the timestamp
									// is the current time.
									org.apache.unomi.api.Event wemLoginEvent = new org.apache.unomi.api.Event("login", null, new Profile(""), siteKey, null, target, new Date());

									ContextRequest contextRequest = new ContextRequest();
									contextRequest.setSource(getUnomiSource(siteKey));
									contextRequest.setRequireSegments(false);
									contextRequest.setEvents(Collections.singletonList(wemLoginEvent));
									// Asks Unomi for j:nodename of the profile and skips segment
									// computation.
									contextRequest.setRequiredProfileProperties(Collections.singletonList("j:nodename"));
									try {
										// Only an IOException from this call is caught here; other
										// failures propagate to the outer catch.
										contextServerService.executeAsyncContextRequest(contextRequest, request, siteKey);
									} catch (IOException e) {
										logger.error("Error sending login event to Apache Unomi Event Collector", e);
									}
								}
								return null;
							}
						});
					}
				}


			}
		} catch (RepositoryException e) {
			logger.error("Error accessing JCR repository", e);
		} catch (Exception exception) {
			logger.warn("Could not connect to context server (activate debug logging for exception details)");
			if (logger.isDebugEnabled()) {
				logger.debug("Underlying exception", exception);
			}
		} finally {
			// Runs for every event, whatever the topic or outcome.
			JcrSessionFilter.endRequest();
		}
	}

	/**
	 * Copies each mapped property except siteKey and ssoLoginId. A property whose valueType is
	 * "date" is parsed with the Joda pattern in its info format and rewritten as ISO 8601 in the
	 * default time zone. Other values are copied as they are. A value that does not fit its
	 * pattern makes parseDateTime throw, which aborts the whole event.
	 */
	private void updateUserProperties(Map<String, Object> userProperty, Map<String, MappedProperty> mapperResult) throws RepositoryException {
		for (Map.Entry<String, MappedProperty> entry : mapperResult.entrySet()) {
			if (entry.getKey().equals("siteKey") || entry.getKey().equals("ssoLoginId")) {
				continue;
			}
			String key = entry.getKey();
			logger.debug("Login event user property = {}", key);
			MappedProperty property = entry.getValue();
			// An empty or null valueType is treated as not a date.
			if (StringUtils.isNotEmpty(property.getInfo().getValueType()) && property.getInfo().getValueType().equals("date")) {
				DateTimeFormatter dtf =
						DateTimeFormat.forPattern(property.getInfo().getFormat());
				DateTime date = dtf.parseDateTime((String) property.getValue());
				GregorianCalendar c = new GregorianCalendar();
				c.setTimeInMillis(date.getMillis());
				userProperty.put(key, ISO8601.format(c));
			} else {
				userProperty.put(key, property.getValue());
			}
		}
	}

	public void setSelvenoAuthMapperService(SelvenoAuthMapperService selvenoAuthMapperService) {
		this.selvenoAuthMapperService = selvenoAuthMapperService;
	}

	public void setJcrTemplate(JCRTemplate jcrTemplate) {
		this.jcrTemplate = jcrTemplate;
	}

	public void setContextServerService(ContextServerService contextServerService) {
		this.contextServerService = contextServerService;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
		this.selvenoTemplateManagerService = selvenoTemplateManagerService;
	}

	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * Source is the site node path /sites/<siteKey> with type "site", scoped to the same key as
	 * the event.
	 */
	private CustomItem getUnomiSource(String siteKey) {
		CustomItem source = new CustomItem("/sites/" + siteKey, "site");
		source.setScope(siteKey);
		return source;
	}

	/**
	 * Built on first call, with null fields left out when writing, unknown properties ignored when
	 * reading and JAXB annotations honoured; later calls return the same instance.
	 */
	private static ObjectMapper getObjectMapper() {
		if (objectMapper != null) {
			return objectMapper;
		}
		final JaxbAnnotationModule module = new JaxbAnnotationModule();
		objectMapper = new ObjectMapper();
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		objectMapper.registerModule(module);
		return objectMapper;
	}
}
