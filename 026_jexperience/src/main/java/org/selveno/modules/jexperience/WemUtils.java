package org.selveno.modules.jexperience;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.CustomItem;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.goals.GoalReport;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.internal.ContextServerServiceImpl;
import org.selveno.modules.jexperience.admin.internal.ContextServerSettingsService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRValueWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.files.FileCacheManager;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.workflow.WorkflowDefinition;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.settings.SettingsBean;
import org.selveno.taglibs.jcr.node.JCRTagUtils;
import org.selveno.taglibs.workflow.WorkflowFunctions;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods used by the Selveno WEM Module.
 */
public class WemUtils {

    private static final Logger logger = LoggerFactory.getLogger(WemUtils.class);
    private static ContextServerServiceImpl contextServerServiceImpl;

    public static boolean resolveStrategyForOptimization(JCRNodeWrapper node) throws RepositoryException {
        String siteKey = node.getResolveSite().getSiteKey();
        ContextServerSettings contextServerSettings = ContextServerSettingsService.getInstance().getSettings(siteKey);
        if (contextServerSettings == null) {
            logger.error("Unexpected null when trying to access Apache Unomi settings, could not resolve optimization strategy for node: " + node.getPath());
            return false;
        }
        String strategy = node.getPropertyAsString("wem:testEndStrategy");
        String goalId = node.getPropertyAsString("wem:goalId");
        if (!"winner".equals(strategy) || ! StringUtils.isNotEmpty(goalId)) {
            return false;
        }

        logger.debug("Optimisation test winner strategy: resolve winner strategy for test {}", node.getPath());
        try {
            JSONObject aggregate = new JSONObject();
            aggregate.put("property","properties.optimizationTest_" + node.getIdentifier());
            JSONObject reportRequestData = new JSONObject();
            reportRequestData.put("aggregate",aggregate);
            GoalReport result =contextServerServiceImpl.executePostRequest(siteKey, "/cxs/goals/" + goalId + "/report",
                    reportRequestData.toString(), null, null, GoalReport.class);

            // Search for winner
            GoalReport.Stat winner = null;
            for (GoalReport.Stat currentStat : result.getSplit()) {
                if (winner == null || winner.getConversionRate() < currentStat.getConversionRate()) {
                    winner = currentStat;
                }
            }
            if (winner == null) {
                logger.error("Optimisation test winner strategy: No winner found for test {}", node.getPath());
                return false;
            }

            String winnerKey = winner.getKey();
            String currentControlVariantIdentifier = node.getPropertyAsString("wem:controlVariant");

            // Find the variant node with the same identifier
            JCRNodeWrapper winnerNode = null;
            JCRNodeIteratorWrapper childs = node.getNodes();
            while(childs.hasNext()) {
                JCRNodeWrapper child = (JCRNodeWrapper)childs.next();
                if (child.getIdentifier().equals(winnerKey)) {
                    winnerNode = child;
                    break;
                }
            }
            if (winnerNode == null) {
                logger.error("Optimisation test winner strategy: No variant found for test {} with id {}", node.getPath(), winnerKey);
                return false;
            } else if (winnerNode.getIdentifier().equals(currentControlVariantIdentifier)) {
                logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}, but winner is already the control variant, nothing change", node.getPath());
            } else {
                node.setProperty("wem:controlVariant", winnerNode);
                logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}", node.getPath());
                return true;
            }
        } catch (JSONException | IOException e) {
            logger.error("Optimisation test winner strategy: Error resolving winner strategy for optimisation test", e);
        }
        return false;
    }

    /**
     * The optimization test of the site (a child of marketing-factory/optimization-test-config of the given type)
     * that applies to the resource: for page templates its wem:applyOnTemplateName is the page's j:templateName,
     * for content templates it is a node type of the resource's node. The first match wins; null if none.
     */
    public static JCRNodeWrapper getOptimizationTestNode(JCRSiteNode site, Resource resource, String type) throws RepositoryException {
        if (site == null || !site.hasNode("marketing-factory/optimization-test-config")) {
            return null;
        }
        JCRNodeWrapper node = resource.getNode();
        for (JCRNodeWrapper config : site.getNode("marketing-factory/optimization-test-config").getNodes()) {
            if (config.isNodeType(type) && config.hasProperty("wem:applyOnTemplateName")) {
                String applyOn = config.getPropertyAsString("wem:applyOnTemplateName");
                if ("wemnt:optimizationPageTemplate".equals(type) ? node.isNodeType("jnt:page")
                        && applyOn.equals(node.getPropertyAsString("j:templateName")) : node.isNodeType(applyOn)) {
                    return config;
                }
            }
        }
        return null;
    }

    public static JCRNodeWrapper getPageTemplateOptimizationTestNode(JCRSiteNode site, Resource resource) throws RepositoryException {
        return getOptimizationTestNode(site, resource, "wemnt:optimizationPageTemplate");
    }

    public static JCRNodeWrapper getContentTemplateOptimizationTestNode(JCRSiteNode site, Resource resource) throws RepositoryException {
        return getOptimizationTestNode(site, resource, "wemnt:optimizationContentTemplate");
    }

    public static String getProxyServletUrl(RenderContext renderContext, JCRSiteNode siteNode, String proxyServletPath) {
        return renderContext.getRequest().getContextPath() + proxyServletPath + "/" + siteNode.getSiteKey();
    }

    public static void flushCacheForFile(JCRNodeWrapper node) throws RepositoryException {
        FileCacheManager.getInstance().invalidate(node.getSession().getWorkspace().getName(), node.getPath());
    }

    public static void addPublicationDataForNode(RenderContext renderContext, JCRSessionWrapper session,
                                                 WorkflowService workflowService, JSONObject jsonObject, String nodeIdentifier)
            throws RepositoryException, JSONException {
        boolean needPublication = false;
        boolean hasPublishPermission = false;
        boolean hasActivePublicationWorkflow = false;
        List<String> availableWorkflows = new ArrayList<>();

        if (StringUtils.isNotBlank(nodeIdentifier)) {
            JCRNodeWrapper node = session.getNodeByIdentifier(nodeIdentifier);
            for (String language : renderContext.getSite().getActiveLiveLanguages()) {
                needPublication |= JCRTagUtils.needPublication(node, language, false, true, true);
            }
            hasPublishPermission = node.hasPermission("publish");
            hasActivePublicationWorkflow = WorkflowFunctions.hasActivePublicationWorkflow(node);
            availableWorkflows.addAll(getAvailableWorkflows(workflowService, node, session.getLocale()));
        }

        jsonObject.put("hasPublishPermission", hasPublishPermission);
        jsonObject.put("hasActivePublicationWorkflow", hasActivePublicationWorkflow);
        jsonObject.put("needPublication", needPublication);
        jsonObject.put("availableWorkFlows", availableWorkflows);
    }

    private static List<String> getAvailableWorkflows(WorkflowService workflowService, JCRNodeWrapper node, Locale locale) throws RepositoryException {
        List<String> workflows = new ArrayList<>();
        WorkflowDefinition workflowForAction = workflowService.getPossibleWorkflowForType(node, true, "publish", locale);
        if (workflowForAction != null){
            workflows.add(workflowForAction.getDisplayName());
        }
        return workflows;
    }

    public static String resolveIdentifier(Node node) {
        try {
            if (SettingsBean.getInstance().isDistantPublicationServerMode()) {
                // on a distant publication server, use the source identifier instead of the local one when available
                String uuidPropertyName = "rpSourceUuid";
                if (node instanceof JCRSiteNode) {
                    return node.getProperty("uuid").getString();
                } else if (node.hasProperty(uuidPropertyName)) {
                    return node.getProperty(uuidPropertyName).getString();
                } else {
                    logger.warn("Impossible to resolve source uuid for node: " + node.getPath());
                }
            }

            return node.getIdentifier();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isPropertySetOnHierarchicalNodesForType(JCRNodeWrapper node, String type, String property) throws RepositoryException {
        if (node == null) {
            return false;
        }
        if (isDisabled(node, type)) {
            return true;
        }
        JCRNodeWrapper parentNode = JCRContentUtils.getParentOfType(node, type);
        return parentNode != null && parentNode.hasProperty(property) && StringUtils.equals(parentNode.getProperty(
                property).getString(), "all");
    }

    private static boolean isDisabled(JCRNodeWrapper node, String type) throws RepositoryException {
        return node.isNodeType(type);
    }

    public static boolean isWemEnabled(HttpServletRequest request) {
        try {
            return request.getAttribute("wemEnabled") == null || (boolean) request.getAttribute("wemEnabled");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWemLoaded(HttpServletRequest request) {
        try {
            return request.getAttribute("wemLoaded") == null || (boolean) request.getAttribute("wemLoaded");
        } catch (Exception e) {
            return false;
        }
    }

    public static void pushSSREventToClientSide(HttpServletRequest request,Event ...events){
        List<Event> eventsToJCustomer = request.getAttribute("wemSSREvents") != null ? (List<Event>) request.getAttribute("wemSSREvents"):new ArrayList<Event>();
        eventsToJCustomer.addAll(Arrays.asList(events));
        request.setAttribute("wemSSREvents",eventsToJCustomer);
    }

    /**
     * Retrieve the current user (universal) Profile ID, checking the request parameters as well.
     *
     * @param httpServletRequest the HTTP request
     * @param siteKey the current site key in which to find the context server settings
     * @return the current Profile ID, or null if none is known
     */
    public static String getProfileId(HttpServletRequest httpServletRequest, String siteKey){
        return getProfileId(httpServletRequest, siteKey, true);
    }
    /**
     * Retrieve the current user (universal) Profile ID and store it in the HTTP session.
     * The "wemProfileId" request attribute or URL parameter is used if available (when request parameters are checked),
     * otherwise the Profile ID is looked up in the cookies used by the Context Server.
     * If there are no cookies or no settings service, the Profile ID is removed from the session.
     *
     * @param httpServletRequest the HTTP request
     * @param siteKey the current site key in which to find the context server settings
     * @param checkRequestParameters indicate whether to also check the request attributes and URL parameters for the Profile ID (this can be disabled
     *                               when the Profile ID is explicitly passed in body of the request, for example)
     * @return the current Profile ID, or null if none is known
     */
    public static String getProfileId(HttpServletRequest httpServletRequest, String siteKey, boolean checkRequestParameters) {
        HttpSession session = httpServletRequest.getSession();

        if (checkRequestParameters && httpServletRequest.getAttribute("wemProfileId") != null) {
            String wemProfileId = (String) httpServletRequest.getAttribute("wemProfileId");
            if (StringUtils.isNotBlank(wemProfileId)) {
                session.setAttribute("wemProfileId", wemProfileId);
            } else {
                logger.warn("Empty wemProfileId found in request attributes!");
            }
        } else if (checkRequestParameters && httpServletRequest.getParameter("wemProfileId") != null) {
            String wemProfileId = httpServletRequest.getParameter("wemProfileId");
            if (StringUtils.isNotBlank(wemProfileId)) {
                session.setAttribute("wemProfileId", wemProfileId);
            } else {
                logger.warn("Empty wemProfileId found in request URL parameters");
            }
        } else if (httpServletRequest.getCookies() != null && ContextServerSettingsService.getInstance() != null) {
            ContextServerSettings contextServerSettings = ContextServerSettingsService.getInstance().getSettings(siteKey);
            if (contextServerSettings != null) {
                for (Cookie cookie : httpServletRequest.getCookies()) {
                    String cookieName = cookie.getName();
                    String cookieValue = cookie.getValue();
                    if (cookieName.equals(contextServerSettings.getContextServerCookieName()) || (cookieName.equals("wem-profile-id") && !cookieValue.equals("undefined"))) {
                        if (StringUtils.isNotBlank(cookieValue)) {
                            logger.debug("Found profile ID=" + cookieValue + " in cookies");
                            session.setAttribute("wemProfileId", cookieValue);
                            break;
                        } else {
                            logger.warn("Found empty profile ID in cookie {} !", cookieName.equals(contextServerSettings.getContextServerCookieName())
                                ? contextServerSettings.getContextServerCookieName() : "wem-profile-id");
                            break;
                        }
                    }
                }
            }
        } else {
            session.removeAttribute("wemProfileId");
        }

        return (String) session.getAttribute("wemProfileId");
    }

    public static String getSessionId(HttpServletRequest httpServletRequest) {
        HttpSession session = httpServletRequest.getSession();
        if (httpServletRequest.getParameter("wemSessionId") != null) {
            String wemSessionId = httpServletRequest.getParameter("wemSessionId");
            if(StringUtils.isNotBlank(wemSessionId)){
                session.setAttribute("wemSessionId", wemSessionId);
            } else {
                logger.warn("Empty wemSessionId found in request URL parameters!");
            }
        }

        if (httpServletRequest.getAttribute("wemSessionId") != null) {
            String wemSessionId = (String) httpServletRequest.getAttribute("wemSessionId");
            if(StringUtils.isNotBlank(wemSessionId)) {
                session.setAttribute("wemSessionId", wemSessionId);
            } else {
                logger.warn("Empty wemSessionId found in request attributes !");
            }
        }

        String id = (String) session.getAttribute("wemSessionId");
        if(StringUtils.isBlank(id)){
            id = UUID.randomUUID().toString();
            logger.info("Generating new wemSessionId value {}", id);
            session.setAttribute("wemSessionId", id);
        }

        return id;
    }

    /**
     * Retrieves the headers.
     *
     * @param httpServletRequest the HTTP request
     * @param settings the context server settings
     *
     * @return the headers
     */
    public static Map<String, String> getHeaders(HttpServletRequest httpServletRequest, ContextServerSettings settings) {
        Map<String, String> headers = new HashMap<>();

        // put the user agent header
        headers.put("User-Agent", httpServletRequest.getHeader("User-Agent"));

        // check for an unomi key to set
        if (StringUtils.isNotEmpty(settings.getUnomiKey())) {
            // put the unomi key in the headers
            headers.put("X-Unomi-Peer", settings.getUnomiKey());
        }

        return headers;
    }

    /**
     * Retrieves the current user's IP address (IPv4 or IPv6). If the configured IP forwarding header is set (by proxies and
     * potentially spoofed), we use its first value, otherwise we use the value returned by
     * {@link HttpServletRequest#getRemoteAddr()}.
     *
     * @param httpServletRequest the HTTP request
     * @param settings the context server settings providing the IP forwarding header name
     *
     * @return the current user's IP address (IPv4 or IPv6)
     */
    public static String getCurrentUserIP(HttpServletRequest httpServletRequest, ContextServerSettings settings) {
        String xff = httpServletRequest.getHeader(settings.getIpForwardingHeaderName());
        if (StringUtils.isNotBlank(xff)) {
            return xff.indexOf(',') > -1 ? xff.substring(0, xff.indexOf(',')) : xff;
        }
        return httpServletRequest.getRemoteAddr();
    }

    public static List<String> getTags(JCRNodeWrapper node) throws RepositoryException {
        List<String> tags = new ArrayList<>();
        if (node.hasProperty("j:tagList")) {
            for (JCRValueWrapper value : node.getProperty("j:tagList").getValues()) {
                tags.add(value.getString());
            }
        }
        return tags;
    }

    private static volatile ObjectMapper objectMapper = null;
    public static ObjectMapper getObjectMapper() {
        if (objectMapper != null) {
            return objectMapper;
        }
        JaxbAnnotationModule module = new JaxbAnnotationModule();
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.registerModule(module);
        objectMapper = mapper;
        return mapper;
    }

    public static CustomItem getDefaultSource(String siteKey) {
        CustomItem source = new CustomItem(siteKey, "site");
        source.setScope(siteKey);
        return source;
    }

    public void setContextServerServiceImpl(ContextServerServiceImpl contextServerServiceImpl) {
        WemUtils.contextServerServiceImpl = contextServerServiceImpl;
    }

    /**
     * Returns the bundle version with dots replaced by underscores and a trailing "_SNAPSHOT" turned into "-SNAPSHOT".
     * @param bundleContext the bundle context of the module
     * @return the formatted module version
     */
    public static String getModuleVersion(BundleContext bundleContext) {
        String moduleVersion = StringUtils.replace(bundleContext.getBundle().getVersion().toString(), ".", "_");
        if (StringUtils.endsWith(moduleVersion, "_SNAPSHOT")) {
            moduleVersion = StringUtils.substringBeforeLast(moduleVersion, "_SNAPSHOT") + "-SNAPSHOT";
        }
        return moduleVersion;
    }

    /**
     * Returns an empty string or the last segment of a path.
     * @param path the path to inspect
     * @return the last segment, or an empty string for a null or empty path or a "." or ".." segment
     */
    public static String getName(String path) {
        if (path == null || path.length() == 0) {
            return "";
        } else {
            int unix = path.lastIndexOf("/");
            int windows = path.lastIndexOf("\\");
            int colon = path.lastIndexOf(":");
            String cand = path.substring(Math.max(colon, Math.max(unix, windows)) + 1);
            if (!cand.equals("..") && !cand.equals(".")) {
                return cand;
            }
        }
        return "";
    }

}
