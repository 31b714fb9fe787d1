/*
 * Turns repository content nodes into experience objects and resolves them on the server against a
 * context server. getExperience picks a handler by testing the node's types against a fixed table
 * of known experience node types. If none matches, it falls back to a generic personalization or
 * optimization handler for custom container subtypes. resolveExperiences runs in three phases:
 * each experience adds personalization requests and events to shared lists, one context request is
 * built and sent if anything was collected, then each experience finalizes from the response,
 * which may be null. The collaborators are injected through setters and must be set before the
 * methods that use them run.
 */
package org.selveno.modules.jexperience.api.experiences.impl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.Persona;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.modules.jexperience.admin.internal.HttpUtils;
import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.OptimizationTestContent;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.OptimizationTestContentTemplate;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.OptimizationTestPage;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.OptimizationTestPageTemplate;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.PersonalizationContent;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.PersonalizationPage;
import org.selveno.modules.jexperience.api.experiences.impl.handlers.PersonalizedList;
import org.selveno.modules.jexperience.api.experiences.impl.variants.ListItemVariants;
import org.selveno.modules.jexperience.api.experiences.impl.variants.NodeVariants;
import org.selveno.modules.jexperience.api.experiences.impl.variants.PageVariants;
import org.selveno.modules.jexperience.api.experiences.impl.variants.TemplateVariants;
import org.selveno.modules.jexperience.filters.ssr.extension.UnomiRequestListener;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperienceServiceImpl implements ExperienceService {
	
	public final static Logger logger = LoggerFactory.getLogger(ExperienceServiceImpl.class);

	/**
	 * Each constant binds one experience node type name to its target, its type, and factories for
	 * the handler and the variants objects. getExperience tests constants in declaration order and
	 * uses the first node type the node has, so reordering constants changes which handler wins
	 * for a node carrying several of these types.
	 */
	private enum API_EXPERIENCE {

		PERSONALIZED_PAGE("wemmix:personalizedPage", Target.PAGE, Type.PERSONALIZATION, PersonalizationPage::new, PageVariants::new),
		PERSONALIZED_CONTENT("wemnt:personalizedContent", Target.CONTENT, Type.PERSONALIZATION, PersonalizationContent::new, NodeVariants::new),
		PERSONALIZED_LIST("wemmix:personalizedList", Target.CONTENT, Type.PERSONALIZATION, PersonalizedList::new, ListItemVariants::new),
		OPTIMIZATION_TEST_PAGE("wemmix:optimizationTestPage", Target.PAGE, Type.OPTIMIZATION, OptimizationTestPage::new,
				PageVariants::new),
		OPTIMIZATION_TEST("wemnt:optimizationTest", Target.CONTENT, Type.OPTIMIZATION, OptimizationTestContent::new,
				NodeVariants::new),
		OPTIMIZATION_TEST_PAGE_TEMPLATE("wemnt:optimizationPageTemplate", Target.PAGE, Type.OPTIMIZATION,
				OptimizationTestPageTemplate::new, TemplateVariants::new),
		OPTIMIZATION_TEST_CONTENT_TEMPLATE("wemnt:optimizationContentTemplate", Target.CONTENT, Type.OPTIMIZATION,
				OptimizationTestContentTemplate::new, TemplateVariants::new);

		private String nodeType;

		private Supplier<ExperienceImpl> supplier;

		private Supplier<VariantsImpl> variantsSupplier;

		private ExperienceService.Target target;

		private ExperienceService.Type type;

		API_EXPERIENCE(String nodeType, ExperienceService.Target target, ExperienceService.Type type,
				Supplier<ExperienceImpl> supplier, Supplier<VariantsImpl> variantsSupplier) {
			this.nodeType = nodeType;
			this.supplier = supplier;
			this.variantsSupplier = variantsSupplier;
			this.target = target;
			this.type = type;
		}

		/**
		 * Builds a fresh handler and a fresh variants object on every call and binds both to the
		 * same node. The ExperienceType is made from this constant's own node type, type and
		 * target, not from the node's primary type.
		 */
		public Experience createInstance(JCRNodeWrapper contentNde) {
			ExperienceImpl exp = supplier.get();
			exp.setContentNode(contentNde);
			exp.setExperienceType(new ExperienceType(nodeType, type, target));
			VariantsImpl variants = variantsSupplier.get();
			variants.setExperienceNode(contentNde);
			exp.setVariants(variants);
			return exp;
		}

		public String getNodeType() {
			return nodeType;
		}

		public Target getTarget() {
			return target;
		}

		public Type getType() {
			return type;
		}

	}

	/**
	 * Invoked in list order just before each context request is sent. It must be set, even as an
	 * empty list, before resolveExperiences collects anything to send.
	 */
	private List<UnomiRequestListener> unomiRequestListeners;

	private ComplexPublicationService complexPublicationService;

	private ContextServerService contextServerService;

	private NodeTypeRegistry nodeTypeRegistry;

	@Override
	public Experience getExperience(JCRNodeWrapper contentNode) {
		try {
			if (contentNode.isNodeType("wemmix:wemContainer")) {
				for (API_EXPERIENCE v : API_EXPERIENCE.values()) {
					if (contentNode.isNodeType(v.getNodeType())) {
						return v.createInstance(contentNode);
					}
				}

				// custom experience
				boolean isCustomPerso = contentNode.isNodeType("wemmix:wemPersonalizationContainer");
				boolean isCustomOpti = contentNode.isNodeType("wemmix:wemOptimizationTestContainer");
				// A node carrying both custom container types is treated as personalization,
				// because that flag is tested first.
				if (isCustomPerso || isCustomOpti) {
					ExperienceImpl customExperience;
					if (isCustomPerso) {
						PersonalizationContent personalizationContent = new PersonalizationContent();
						// Custom personalization handlers get an explicit threshold of 0. Handlers
						// built through the enum keep whatever their constructor sets.
						personalizationContent.setThresholdValue(0);
						customExperience = personalizationContent;
					} else {
						customExperience = new OptimizationTestContent();
					}
					// Unlike built-in experiences, the type name here is the node's own primary
					// type and the target is CUSTOM.
					customExperience.setExperienceType(new ExperienceType (contentNode.getPrimaryNodeTypeName(), 
							isCustomPerso ? Type.PERSONALIZATION : Type.OPTIMIZATION, Target.CUSTOM));
					customExperience.setContentNode(contentNode);
					// Custom containers always use plain node variants, whatever the concrete
					// subtype.
					VariantsImpl variants = new NodeVariants();
					variants.setExperienceNode(contentNode);
					customExperience.setVariants(variants);
					return customExperience;
				}
			}
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
		return null;
	}

	@Override
	public void deleteExperiences(HttpServletRequest request, Experience... experiences) throws RepositoryException {
		for (Experience experience : experiences) {
			experience.delete(complexPublicationService, request);
		}
	}

	@Override
	public void resolveExperiences(HttpServletRequest request, String siteKey, Experience... experiences)
			throws RepositoryException, JSONException {
		// With no experiences, nothing is prepared or finalized and no request is sent.
		if (experiences == null || experiences.length <= 0) {
			return;
		}

		// Stays null when nothing was collected or when the call fails, so finalizeResolution must
		// cope with a null response.
		ContextResponse contextResponse = null;

		List<PersonalizationService.PersonalizationRequest> personalizationRequests = new ArrayList<PersonalizationService.PersonalizationRequest>();
		List<Event> events = new ArrayList<Event>();

		// Prepare phase: every experience appends to the same two lists, so one context request
		// serves all of them.
		for (Experience experience : experiences) {
			experience.prepareResolution(request, personalizationRequests, events);
		}

		// Sends a request when at least one list is non-empty. For example, zero personalization
		// requests and one event still produce a call.
		if (!(personalizationRequests.isEmpty() && events.isEmpty())) {
			ContextRequest contextRequest = buildContextRequest(request, siteKey, personalizationRequests, events);

			// Listeners run after the request is fully built, so they can change anything
			// buildContextRequest set.
			applyUnomiRequestListeners(contextRequest, request);

			// Any failure of the remote call is logged and swallowed, so page rendering continues
			// with a null response.
			try {
				contextResponse = contextServerService.executeContextRequest(
						contextRequest, request, siteKey);
			} catch (Exception e) {
				logger.error("Error during jCustomer call to resolve SSR experiences: " + e.getMessage(), e);
			}
		}

		// Finalization runs for every experience even when no request was sent or the call failed.
		for (Experience experience : experiences) {
			experience.finalizeResolution(request, contextResponse);
		}

	}

	@Override
	public List<ExperienceType> getExperienceTypes() {
		List<ExperienceType> experienceTypes = new ArrayList<ExperienceType>();
		experienceTypes.addAll(getExperienceTypesForNodeType("wemmix:wemPersonalizationContainer"));
		experienceTypes.addAll(getExperienceTypesForNodeType("wemmix:wemOptimizationTestContainer"));
		return experienceTypes;
	}

	/**
	 * Listeners run one after another with the render context taken from the request attribute.
	 * Going over one second in total only logs a warning and does not skip or abort anything.
	 */
	private void applyUnomiRequestListeners(ContextRequest contextRequest, HttpServletRequest request) {
		long startTime = System.currentTimeMillis();
		for (UnomiRequestListener unomiRequestListener : unomiRequestListeners) {
			unomiRequestListener.beforeUnomiRequest(contextRequest, (RenderContext) request.getAttribute("renderContext"));
		}
		long totalTime = System.currentTimeMillis() - startTime;
		if (totalTime > 1000) {
			logger.warn("Unomi request listeners total execution time {}ms", totalTime);
		}
	}

	/**
	 * Asks for every profile and session property ("*") plus segments, and tags the request with a
	 * custom source item scoped to the site. Personalizations are attached only when the list is
	 * non-empty, while a non-null events list is attached even when empty.
	 */
	private ContextRequest buildContextRequest(HttpServletRequest httpServletRequest, String siteKey,
			List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) {
		ContextRequest contextRequest = new ContextRequest();
		List<String> requiredProperties = new ArrayList<String>();
		requiredProperties.add("*");
		contextRequest.setRequiredProfileProperties(requiredProperties);
		// The same list instance serves both the profile and the session property lists.
		contextRequest.setRequiredSessionProperties(requiredProperties);
		contextRequest.setRequireSegments(true);

		if (personalizationRequests != null && !personalizationRequests.isEmpty()) {
			contextRequest.setPersonalizations(personalizationRequests);
		}
		if (events != null) {
			contextRequest.setEvents(events);
		}

		CustomItem sourceItem = new CustomItem("SelvenoDXServer", "custom");
		sourceItem.setScope(siteKey);
		contextRequest.setSource(sourceItem);

		String wemPersonaId = HttpUtils.getQueryParameter(httpServletRequest, "wemPersonaId");
		String wemPersonaOverrides = HttpUtils.getQueryParameter(httpServletRequest, "wemPersonaOverrides");
		String wemSessionPropertiesOverrides = HttpUtils.getQueryParameter(httpServletRequest, "wemSessionPropertiesOverrides");
		// Overrides apply only when wemPersonaId is present and not "none" (any case).
		if (StringUtils.isNotBlank(wemPersonaId) && !StringUtils.equalsIgnoreCase(wemPersonaId, "none")) {
			if (StringUtils.isNotBlank(wemPersonaOverrides)) {
				Persona personaOverrides = getPersonaOverrides(wemPersonaOverrides);
				contextRequest.setProfileOverrides(personaOverrides);
			}
			if (StringUtils.isNotBlank(wemSessionPropertiesOverrides)) {
				Map<String, Object> sessionProperties = getSessionPropertiesOverrides(wemSessionPropertiesOverrides);
				contextRequest.setSessionPropertiesOverrides(sessionProperties);
				// Session overrides need a profile override. For example, with wemPersonaId=p1,
				// session overrides {"a":1} and no persona overrides, the profile override becomes
				// a bare Persona("p1"). If persona override parsing failed and returned null, this
				// fallback also replaces it.
				if (contextRequest.getProfileOverrides() == null) {
					contextRequest.setProfileOverrides(new Persona(wemPersonaId));
				}
			}
		}

		// The session id is set last and does not depend on the persona query parameters.
		contextRequest.setSessionId(WemUtils.getSessionId(httpServletRequest));
		return contextRequest;
	}

	/**
	 * Expects a JSON object with keys itemId, scores, segments and properties. A missing key or
	 * malformed text throws a JSONException, which is logged and turns into a null return rather
	 * than an error.
	 */
	private static Persona getPersonaOverrides(String wemPersonaOverrides) {
		try {
			JSONObject jsonObject = new JSONObject(wemPersonaOverrides);
			Persona persona = new Persona((String) jsonObject.get("itemId"));
			JSONObject scoresJsonObject = jsonObject.getJSONObject("scores");
			// The scores object is re-serialized and read by Jackson into a raw HashMap, so value
			// types are not checked against Integer.
			Map<String, Integer> scores = WemUtils.getObjectMapper().readValue(scoresJsonObject.toString(),
					HashMap.class);
			persona.setScores(scores);

			Set<String> segments = new HashSet<>();
			JSONArray segmentsJsonArray = jsonObject.getJSONArray("segments");
			for (int i = 0; i < segmentsJsonArray.length(); i++) {
				Object value = segmentsJsonArray.get(i);
				// Segment entries are stored as their string form, and duplicates collapse in the
				// set.
				segments.add(value.toString());
			}
			persona.setSegments(segments);
			JSONObject propertiesJsonObject = jsonObject.getJSONObject("properties");
			Map<String, Object> properties = WemUtils.getObjectMapper().readValue(propertiesJsonObject.toString(),
					HashMap.class);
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
	 * The text is parsed twice, first by org.json and then by Jackson into a map. Bad input is
	 * logged and yields null, which is then set as the session overrides.
	 */
	private static Map<String, Object> getSessionPropertiesOverrides(String wemSessionPropertiesOverrides) {
		try {
			JSONObject jsonObject = new JSONObject(wemSessionPropertiesOverrides);
			return WemUtils.getObjectMapper().readValue(jsonObject.toString(),
					HashMap.class);
		} catch (JSONException | JsonParseException | JsonMappingException e) {
			logger.error("Error can't create the JSON object", e);
		} catch (IOException e) {
			logger.error("Unable to read the value of the JSON object", e);
		}
		return null;
	}

	/**
	 * For every registered subtype of the given container type, a subtype named in the enum takes
	 * that constant's type and target. Any other subtype gets CUSTOM, with its type decided by
	 * testing the container type passed in rather than the subtype itself. An unknown container
	 * type name is rethrown unchecked.
	 */
	private List<ExperienceType> getExperienceTypesForNodeType(String nodeType) {
		List<ExperienceType> typeTargetMap = new ArrayList<ExperienceType>();
		try {
			ExtendedNodeType experienceNodeType = nodeTypeRegistry.getNodeType(nodeType);
			for (ExtendedNodeType experienceSubNodeType : experienceNodeType.getSubtypesAsList()) {
				String subNodeTypeName = experienceSubNodeType.getName();
				boolean added = false;
				// The loop does not break, but the enum node type names are all distinct, so at
				// most one constant can match.
				for (API_EXPERIENCE v : API_EXPERIENCE.values()) {
					if (subNodeTypeName.equals(v.getNodeType())) {
						added = true;
						typeTargetMap
								.add(new ExperienceType(subNodeTypeName, v.getType(), v.getTarget()));
					}
				}
				if (!added) {
					Type type;
					if (experienceNodeType.isNodeType("wemmix:wemPersonalizationContainer")) {
						type = Type.PERSONALIZATION;
					} else if (experienceNodeType.isNodeType("wemmix:wemOptimizationTestContainer")) {
						type = Type.OPTIMIZATION;
					} else {
						// Only reachable when the given type is neither container type, which
						// getExperienceTypes never passes.
						throw new RuntimeException("Type " + nodeType + " is not a valid experience type");
					}
					typeTargetMap.add(new ExperienceType(subNodeTypeName, type, Target.CUSTOM));
				}
			}
			return typeTargetMap;
		} catch (NoSuchNodeTypeException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Injected dependency used only by getExperienceTypes.
	 */
	public void setNodeTypeRegistry(NodeTypeRegistry nodeTypeRegistry) {
		this.nodeTypeRegistry = nodeTypeRegistry;
	}

	public void setUnomiRequestListeners(List<UnomiRequestListener> unomiRequestListeners) {
		this.unomiRequestListeners = unomiRequestListeners;
	}

	/**
	 * Injected dependency that is handed to each experience in deleteExperiences.
	 */
	public void setComplexPublicationService(ComplexPublicationService complexPublicationService) {
		this.complexPublicationService = complexPublicationService;
	}

	/**
	 * Injected dependency that performs the single remote call in resolveExperiences.
	 */
	public void setContextServerService(ContextServerService contextServerService) {
		this.contextServerService = contextServerService;
	}

}
