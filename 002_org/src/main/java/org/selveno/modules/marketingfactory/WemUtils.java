/*
 * Static helpers for a marketing module that works on content-repository nodes. They resolve an
 * optimization test's winning variant from a goal report fetched from the context server, and
 * locate a site's optimization test configuration for a rendered resource. They also build proxy
 * URLs, report and trigger node publication, and write test settings from JSON onto configuration
 * nodes. resolveIdentifier and findNodeByIdentifier map between local identifiers and source uuids
 * when distant publication server mode is on. The only shared state is the static context server
 * service, which the instance setter must fill before a winner strategy can be resolved.
 */
package org.selveno.modules.marketingfactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.goals.GoalReport;
import org.selveno.ajax.gwt.client.data.publication.GWTSelvenoPublicationInfo;
import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.ajax.gwt.client.widget.publication.PublicationWorkflow;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerServiceImpl;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.modules.marketingfactory.admin.ProxyServlet;
import org.selveno.modules.marketingfactory.jobs.PublicationBackgroundJob;
import org.selveno.registries.ServicesRegistry;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.PublicationInfo;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.files.FileCacheManager;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.scheduler.BackgroundJob;
import org.selveno.services.workflow.WorkflowDefinition;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.settings.SettingsBean;
import org.selveno.taglibs.jcr.node.JCRTagUtils;
import org.selveno.taglibs.workflow.WorkflowFunctions;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WemUtils {

    private static final Logger logger = LoggerFactory.getLogger(WemUtils.class);

    /**
     * Shared by every static call and set only through the instance setter below;
     * resolveStrategyForOptimization reads it once a winner strategy with a goal applies.
     */
    private static ContextServerServiceImpl contextServerServiceImpl;

    /**
     * Returns true only when the node's wem:controlVariant property was changed. It returns false
     * for missing settings, a non-winner strategy, a blank goal, an empty report split, an
     * unmatched variant, a winner that is already the control, or a JSON or IO failure. The node
     * is modified but not saved here.
     */
    public static boolean resolveStrategyForOptimization(JCRNodeWrapper node) throws RepositoryException {
        // Settings are looked up by the site key of the site the node resolves to.
        ContextServerSettings contextServerSettings = ContextServerSettingsService.getInstance().getSettings(node.getResolveSite().getSiteKey());
        if (contextServerSettings == null) {
            logger.error("Unexpected null when trying to access Apache Unomi settings, could not resolve optimization strategy for node: " + node.getPath());
            return false;
        }

        String strategy = node.getPropertyAsString("wem:testEndStrategy");
        String goalId = node.getPropertyAsString("wem:goalId");
        // Only the "winner" strategy with a non-empty goal id sends a report request; every other
        // case falls through to the final return false.
        if (strategy.equals("winner")
                && StringUtils.isNotEmpty(goalId)) {
            logger.debug("Optimisation test winner strategy: resolve winner strategy for test {}", node.getPath());

            try {
                JSONObject aggregate = new JSONObject();
                // The report is split by the property named after this test node's identifier; the
                // split keys are later compared with variant identifiers.
                aggregate.put("property", "properties.optimizationTest_"+node.getIdentifier());
                JSONObject reportRequestData = new JSONObject();
                reportRequestData.put("aggregate", aggregate);

                // POSTs the JSON body to the goal's report endpoint, and the response is mapped
                // onto a GoalReport.
                GoalReport result = contextServerServiceImpl.executePostRequest(contextServerSettings, "/cxs/goals/" + goalId + "/report", reportRequestData.toString(), null, null, GoalReport.class);

                GoalReport.Stat winner = null;

                // Keeps the first stat with the highest conversion rate, because the comparison is
                // strict: rates 0.2, 0.5, 0.5 select the second stat. An empty split leaves winner
                // null.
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

                // now that we have a winner based on the key we need to look at the control variant.
                String currentControlVariantIdentifier = node.getPropertyAsString("wem:controlVariant");
                // Content template tests keep the control variant as a plain key string, while
                // other tests keep it as a node reference, so only the latter branch needs to find
                // the child node.
                if (node.isNodeType("wemnt:optimizationContentTemplate")) {
                    // we just set the current winner identifier string to the newly selected winner key
                    if (StringUtils.isNotBlank(currentControlVariantIdentifier) && winnerKey.equals(currentControlVariantIdentifier)) {
                        logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}, but winner is already the control variant, nothing change", node.getPath());
                        return false;
                    }
                    node.setProperty("wem:controlVariant", winnerKey);
                    logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}", node.getPath());
                    return true;
                } else {
                    // we need to enumerate the child nodes and grab the identifier because the control variant
                    // is currently a reference to the winner ID
                    JCRNodeWrapper winnerNode = null;
                    // Linear scan of direct children only; the first child whose identifier equals
                    // the winner key is used.
                    JCRNodeIteratorWrapper childs = node.getNodes();
                    while (childs.hasNext()) {
                        JCRNodeWrapper child = (JCRNodeWrapper) childs.next();
                        if (child.getIdentifier().equals(winnerKey)) {
                            winnerNode = child;
                            break;
                        }
                    }

                    if (winnerNode == null) {
                        logger.error("Optimisation test winner strategy: No variant found for test {} with id {}", node.getPath(), winnerKey);
                        return false;
                    }
                    if (winnerNode.getIdentifier().equals(currentControlVariantIdentifier)) {
                        logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}, but winner is already the control variant, nothing change", node.getPath());
                        return false;
                    }
                    // Setting a node value stores a reference to the winning child rather than its
                    // identifier string.
                    node.setProperty("wem:controlVariant", winnerNode);
                    logger.debug("Optimisation test winner strategy: winner strategy resolved for test {}", node.getPath());
                    return true;
                }
            } catch (JSONException | IOException e) {
                logger.error("Optimisation test winner strategy: Error resolving winner strategy for optimisation test", e);
                return false;
            }
        }

        return false;
    }

    /**
     * Finds the content-template test configuration whose node type applies to the resource's
     * node.
     */
    public static JCRNodeWrapper getContentTemplateOptimizationTestNode(JCRSiteNode site, Resource resource) throws RepositoryException {
        return getOptimizationTestNode(site, resource, "wemnt:optimizationContentTemplate");
    }

    /**
     * Finds the page-template test configuration whose template name matches the resource's node.
     */
    public static JCRNodeWrapper getPageTemplateOptimizationTestNode(JCRSiteNode site, Resource resource) throws RepositoryException {
        return getOptimizationTestNode(site, resource, "wemnt:optimizationPageTemplate");
    }

    /**
     * The URL of the proxy servlet at its default mapping for the site.
     */
    public static String getProxyServletUrl(RenderContext renderContext, JCRSiteNode siteNode) {
        // Prefixes the servlet's default mapping with "/modules" before building the site-specific
        // URL.
        return getProxyServletUrl(renderContext, siteNode, "/modules" + ProxyServlet.DEFAULT_PROXY_SERVLET_MAPPING);
    }

    /**
     * Concatenates context path, servlet path, "/" and site key: context "/ctx", path
     * "/modules/proxy" and site "acme" give "/ctx/modules/proxy/acme".
     */
    public static String getProxyServletUrl(RenderContext renderContext, JCRSiteNode siteNode, String proxyServletPath) {
        return renderContext.getRequest().getContextPath() + proxyServletPath + "/" + siteNode.getSiteKey();
    }

    /**
     * The file cache entry is keyed by the node session's workspace name and the node path, so
     * each workspace is invalidated separately.
     */
    public static void flushCacheForFile(JCRNodeWrapper node) throws RepositoryException {
        FileCacheManager.getInstance().invalidate(node.getSession().getWorkspace().getName(), node.getPath());
    }

    /**
     * Fill a json object with publication data for the node
     *
     * @throws RepositoryException
     * @throws JSONException
     */
    public static void addPublicationDataForNode(RenderContext renderContext, JCRSessionWrapper session, WorkflowService workflowService,
                                                 JSONObject jsonObject, String nodeIdentifier) throws RepositoryException, JSONException {
        // All flags start false and the list empty, so a blank identifier still puts all four keys
        // into the JSON with negative values.
        boolean needPublication = false;
        boolean hasPublishPermission = false;
        boolean hasActivePublicationWorkflow = false;
        List<String> availableWorkflows = new ArrayList<String>();
        if (StringUtils.isNotBlank(nodeIdentifier)) {
            JCRNodeWrapper node = session.getNodeByIdentifier(nodeIdentifier);
            // ORs across every active live language of the rendered site, so the flag is true if
            // any single language needs publication.
            for (String language : renderContext.getSite().getActiveLiveLanguages()) {
                needPublication |= JCRTagUtils.needPublication(node, language, false, true, true);
            }
            hasPublishPermission = node.hasPermission("publish");
            hasActivePublicationWorkflow = WorkflowFunctions.hasActivePublicationWorkflow(node);
            // Adds at most one display name, the publish workflow possible for the node in the
            // session locale.
            availableWorkflows.addAll(getAvailableWorkflows(workflowService, node, session.getLocale()));
        }
        jsonObject.put("hasPublishPermission", hasPublishPermission);
        jsonObject.put("hasActivePublicationWorkflow", hasActivePublicationWorkflow);
        jsonObject.put("needPublication", needPublication);
        jsonObject.put("availableWorkFlows", availableWorkflows);
    }


    /**
     * Publish the requested node in the given live languages, either directly through a background job or with a workflow.
     *
     * @param node                 (JCRNodeWrapper) Node selected by the user
     * @param publish              (boolean) Parameter to publish the node
     * @param withWorkflow         (boolean) Parameter to set if the publication is done with workflow
     * @throws SchedulerException
     * @throws RepositoryException
     * @throws GWTSelvenoServiceException
     */
    @SuppressWarnings("unchecked")
    public static void handleNodePublication(RenderContext renderContext,
                                             JCRSessionWrapper session,
                                             JCRPublicationService publicationService,
                                             PublicationHelper publicationHelper,
                                             WorkflowService workflowService,
                                             JCRNodeWrapper node,
                                             String defaultLanguage,
                                             Set<java.lang.String> activeLiveLanguages,
                                             boolean publish,
                                             boolean withWorkflow)
            throws SchedulerException, RepositoryException, GWTSelvenoServiceException {
        // Three outcomes: publish without workflow schedules a background job, publish with
        // workflow starts a workflow process, and publish false does nothing.
        String nodeIdentifier = node.getIdentifier();
        if (publish && !withWorkflow) {
            // direct publication
            JobDetail selvenoJob = BackgroundJob.createSelvenoJob("MF publication job", PublicationBackgroundJob.class);
            JobDataMap jobDataMap = selvenoJob.getJobDataMap();
            jobDataMap.put("nodeIdentifier", nodeIdentifier);
            jobDataMap.put("siteLiveLanguages", activeLiveLanguages);
            jobDataMap.put("siteDefaultLanguage", defaultLanguage);
            ServicesRegistry.getInstance().getSchedulerService().scheduleJobNow(selvenoJob);
        } else if (publish) {
            // publication with workflow
            List<PublicationInfo> publicationInfo = publicationService.getPublicationInfo(nodeIdentifier, activeLiveLanguages, false, true, true,
                    "default", "live");
            List<String> nodeIds = new ArrayList<String>(publicationInfo.size());
            for (PublicationInfo info : publicationInfo) {
                nodeIds.addAll(info.getAllUuids());
            }

            // workflow arguments
            HashMap args = new HashMap();
            List<GWTSelvenoPublicationInfo> publicationInfos =
                    publicationHelper.getFullPublicationInfos(nodeIds, activeLiveLanguages, session, true, false);
            // The workflow gets the full publication infos for those uuids under the
            // "customWorkflowInfo" argument.
            args.put("customWorkflowInfo", new PublicationWorkflow(publicationInfos));

            // The publish workflow definition is chosen with the UI locale, and its key and
            // provider start the process on all collected uuids.
            WorkflowDefinition possibleWorkflowForType =
                    workflowService.getPossibleWorkflowForType(node, true, "publish", renderContext.getUILocale());
            workflowService.startProcess(nodeIds, session, possibleWorkflowForType.getKey(), possibleWorkflowForType.getProvider(), args,
                    new ArrayList<String>());
        }
    }

    /**
     * Walks site/marketing-factory/optimization-test-config and returns the first child of the
     * given type whose apply rule matches the resource's node. It returns null when either folder
     * is missing or nothing matches.
     */
    private static JCRNodeWrapper getOptimizationTestNode(JCRSiteNode site, Resource resource, String nodeType) throws RepositoryException {
        if (site.hasNode("marketing-factory")) {
            JCRNodeWrapper mfNode = site.getNode("marketing-factory");
            if (mfNode.hasNode("optimization-test-config")) {
                JCRNodeWrapper optiTestConfigNode = mfNode.getNode("optimization-test-config");

                List<JCRNodeWrapper> configNodes = JCRContentUtils.getChildrenOfType(optiTestConfigNode, nodeType);
                for (JCRNodeWrapper configNode : configNodes) {
                    switch (nodeType) {
                        case "wemnt:optimizationContentTemplate":
                            // A configuration without the property is skipped. The node type check
                            // follows JCR isNodeType, so supertypes and mixins also match.
                            if (configNode.hasProperty("wem:applyOnNodeType")) {
                                String applyOnNodeType = configNode.getPropertyAsString("wem:applyOnNodeType");
                                if (resource.getNode().isNodeType(applyOnNodeType)) {
                                    return configNode;
                                }
                            }
                            break;
                        case "wemnt:optimizationPageTemplate":
                            if (configNode.hasProperty("wem:applyOnPageTemplateName")) {
                                String applyOnPageTemplateName = configNode.getPropertyAsString("wem:applyOnPageTemplateName");
                                // Page templates match only on exact equality of the node's
                                // j:templateName with the configured name.
                                if (resource.getNode().getPropertyAsString("j:templateName").equals(applyOnPageTemplateName)) {
                                    return configNode;
                                }
                            }
                            break;
                    }
                }
            }
        }
        return null;
    }

    private static List<String> getAvailableWorkflows(WorkflowService workflowService, JCRNodeWrapper node, Locale locale)
            throws RepositoryException {
        // Holds zero or one entry: empty when no publish workflow is possible for the node.
        List<String> workflows = new ArrayList<>();

        WorkflowDefinition workflowForAction = workflowService.getPossibleWorkflowForType(node, true, "publish", locale);
        if (workflowForAction != null) {
            workflows.add(workflowForAction.getDisplayName());
        }
        return workflows;
    }

    /**
     * In distant publication server mode it returns the source uuid: the "uuid" property for a
     * site node, rpSourceUuid for other nodes. Without rpSourceUuid it logs a warning and falls
     * back to the local identifier. Repository errors are rethrown unchecked.
     */
    public static String resolveIdentifier(Node node) {
        try {
            if (SettingsBean.getInstance().isDistantPublicationServerMode()) {
                if (node instanceof JCRSiteNode) {
                    return node.getProperty("uuid").getString();
                } else {
                    if (node.hasProperty("rpSourceUuid")) {
                        return node.getProperty("rpSourceUuid").getString();
                    } else {
                        logger.warn("Impossible to resolve source uuid for node: " + node.getPath());
                    }
                }
            }
            return node.getIdentifier();
        } catch (RepositoryException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses resolveIdentifier: in distant mode it finds the node whose rpSourceUuid equals the
     * identifier, otherwise it looks the identifier up directly in the session.
     */
    public static JCRNodeWrapper findNodeByIdentifier(String identifier, JCRSessionWrapper session) {
        JCRNodeWrapper pageVariantNode = null;
        try {
            if (SettingsBean.getInstance().isDistantPublicationServerMode()) {
                // we need to do a query to fetch the node since we have the remot uuid
                Query query = session.getWorkspace().getQueryManager()
                                                    .createQuery("SELECT * FROM [nt:base] WHERE isdescendantnode('/sites') AND rpSourceUuid = '" + StringUtils.replace(identifier, "'", "''") + "'", Query.JCR_SQL2);
                NodeIterator nodes = query.execute().getNodes();
                // When several nodes match, the last one returned by the iterator is kept.
                while(nodes.hasNext()) {
                    pageVariantNode = (JCRNodeWrapper)nodes.nextNode();
                }

                if (pageVariantNode == null) {
                    // This exception is not a RepositoryException, so it propagates to the caller
                    // instead of reaching the catch below.
                    throw new RuntimeException("unable to find node with remote uuid " + identifier);
                }
            } else {
                pageVariantNode = session.getNodeByIdentifier(identifier);
            }
        } catch (RepositoryException e) {
            // A repository error is printed and the method returns null, or the node found so far.
            e.printStackTrace();
        }

        return pageVariantNode;
    }

    /**
     * An instance setter writing a static field, so the last instance configured determines the
     * service for all static calls.
     */
    public void setContextServerServiceImpl(ContextServerServiceImpl contextServerServiceImpl) {
        WemUtils.contextServerServiceImpl = contextServerServiceImpl;
    }

    /**
     * Writes the test's settings of the JSON to its node: the template or content part by type, then the title,
     * activation, end strategy, goal, dates and maximum hits.
     */
    public static void updateConfigNode(JSONObject optimizationTestJson, JCRNodeWrapper configNode, String type) throws RepositoryException, JSONException {
        // The type chooses which type-specific properties are written; any other type value writes
        // only the shared settings that follow.
        switch (type){
            case "pageTemplate" :
                configNode.setProperty("wem:applyOnPageTemplateName", optimizationTestJson.get("applyOnPageTemplateName").toString());
                break;
            case "contentTemplate" :
                configNode.setProperty("wem:applyOnNodeType", optimizationTestJson.get("applyOnNodeType").toString());
                break;
            case "content":
                if(optimizationTestJson.has("controlVariant")){
                    // The controlVariant value is cast to a node wrapper, so the JSON must carry a
                    // node object here, not an identifier string.
                    configNode.setProperty("wem:controlVariant", (JCRNodeWrapper) optimizationTestJson.get("controlVariant"));
                }
                configNode.setProperty("wem:javascriptRender", optimizationTestJson.getBoolean("isJavaScriptRendering"));
                configNode.setProperty("wem:variantsTraffic",optimizationTestJson.get("variantsTraffic").toString());
                break;
        }
        configNode.setProperty("jcr:title", optimizationTestJson.getString("displayableName"));
        configNode.setProperty("wem:active", optimizationTestJson.getBoolean("isActive"));
        configNode.setProperty("wem:testEndStrategy", optimizationTestJson.getString("testEndStrategy"));

        // Page and content template tests also keep the whole JSON as wem:config; content tests do
        // not.
        if (!type.equals("content")) {
            configNode.setProperty("wem:config", optimizationTestJson.toString());
        }

        // getString fails with a JSONException when goalId is absent; a blank goal id leaves any
        // existing wem:goalId unchanged.
        if (StringUtils.isNotBlank(optimizationTestJson.getString("goalId"))) {
            configNode.setProperty("wem:goalId", optimizationTestJson.getString("goalId"));
        }
        // A date is written only when present, non-blank and not the literal "null"; otherwise an
        // existing property is removed by setting a null Value.
        if (optimizationTestJson.has("startsOn") && StringUtils.isNotBlank(optimizationTestJson.getString("startsOn")) && !optimizationTestJson.getString("startsOn").equals("null")) {
            configNode.setProperty("wem:startsOn", optimizationTestJson.getString("startsOn"));
        }else if (configNode.hasProperty("wem:startsOn")){
            configNode.setProperty("wem:startsOn", (Value) null);
        }
        if (optimizationTestJson.has("endsOn") && StringUtils.isNotBlank(optimizationTestJson.getString("endsOn")) && !optimizationTestJson.getString("endsOn").equals("null")) {
            configNode.setProperty("wem:endsOn", optimizationTestJson.getString("endsOn"));
        }else if (configNode.hasProperty("wem:endsOn")){
            configNode.setProperty("wem:endsOn", (Value) null);
        }
        // A missing, blank or "null" maxHits stores 0; "500" is read with getLong and stored as
        // 500.
        if (optimizationTestJson.has("maxHits") && StringUtils.isNotBlank(optimizationTestJson.getString("maxHits")) && !optimizationTestJson.getString("maxHits").equals("null")) {
            configNode.setProperty("wem:maxHits", optimizationTestJson.getLong("maxHits"));
        } else {
            configNode.setProperty("wem:maxHits", 0L);
        }
    }
}
