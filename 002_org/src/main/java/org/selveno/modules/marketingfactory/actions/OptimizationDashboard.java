/*
 * Returns the optimization dashboard data as one JSON response: the optimization tests under the
 * current site and the pages that carry test variants. doExecute builds two JCR-SQL2 queries
 * scoped to the site, taking the sort key, direction, limit and offset for each from request
 * parameters. It then passes each query to buildJsonObjectFromQuery, which turns every result node
 * and its child variants into JSON and fills a path map only for the content query. For each node
 * and variant, getPublicationStatus produces a localized status, which depends on the injected
 * workflow service.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.query.QueryWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.workflow.WorkflowService;
import org.selveno.taglibs.jcr.node.JCRTagUtils;
import org.selveno.utils.i18n.Messages;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action used in the server settings dashboard of WEM to display the optimized
 * contents and pages
 */
public class OptimizationDashboard extends Action {

    public static final Logger logger = LoggerFactory.getLogger(OptimizationDashboard.class);

    /**
     * Assigned only through setWorkflowService; getPublicationStatus calls it for every test and
     * variant, so it must be set before the action runs.
     */
    private WorkflowService workflowService;

    /**
     * The action method that is called to compute optimized content and
     * pages
     *
     * @param renderContext
     *            rendering context
     * @param resource
     *            resource info
     * @param session
     *            jcr session
     * @param parameters
     *            incoming parameters
     * @param urlResolver
     *            resolved incoming url, not used
     * @return action result
     * @throws Exception
     */
    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                  JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        // Top-level response with three entries: the content array, the page array and the path
        // map keyed by test identifier.
        JSONObject jsonObject = new JSONObject();
        // Filled only during the content pass; the page pass receives null, so page paths are
        // never collected.
        JSONObject optimizedContentsPathJSONObject = new JSONObject();

        // Build queries to fetch the optimized contents and pages
        JCRSiteNode site = renderContext.getMainResource().getNode().getResolveSite();
        // Both queries are limited to nodes under the resolved site, and the sort clause is built
        // only from mapped values; for example, orderBy "startsOn" with orderDirection "DESC"
        // yields ORDER BY [wem:startsOn] desc. Each parameter key read here needs at least one
        // value, since only the first is used and get on an absent key returns null.
        String queryString = "SELECT * FROM [wemnt:optimizationTest] AS optimization WHERE ISDESCENDANTNODE(optimization, ['" + site.getPath() + "']) ORDER BY " +
                getOrderBy(parameters.get("orderBy").get(0)) + getOrderDirection(parameters.get("orderDirection").get(0));
        // Pages are found by their mixin type and sorted by their own orderByPages and
        // orderDirectionPages, independently of the content list.
        String queryStringPage = "SELECT * FROM [wemmix:optimizationTestPage] AS optimizationPage WHERE ISDESCENDANTNODE(optimizationPage, ['" + site.getPath() + "']) ORDER BY " +
                getOrderBy(parameters.get("orderByPages").get(0)) + getOrderDirection(parameters.get("orderDirectionPages").get(0));
        QueryManagerWrapper queryManager = site.getSession().getWorkspace().getQueryManager();
        QueryWrapper query = queryManager.createQuery(queryString, "JCR-SQL2");
        QueryWrapper queryPage = queryManager.createQuery(queryStringPage, "JCR-SQL2");
        // Parsed from the first value of each parameter, so non-numeric text raises
        // NumberFormatException; limit 10 with offset 20 returns results 21 to 30 of the sorted
        // set.
        query.setLimit(Long.parseLong(parameters.get("limit").get(0)));
        query.setOffset(Long.parseLong(parameters.get("offset").get(0)));
        // The page query has its own limit and offset, so the two lists page separately.
        queryPage.setLimit(Long.parseLong(parameters.get("limitPages").get(0)));
        queryPage.setOffset(Long.parseLong(parameters.get("offsetPages").get(0)));

        // Passing the path map selects content mode, in which every child is listed as a variant
        // and all paths are recorded.
        JSONArray optimizedContentsJSONArray = buildJsonObjectFromQuery(query, renderContext, optimizedContentsPathJSONObject);
        // Passing null selects page mode: only wemnt:pageVariant children are listed and no path
        // map is filled.
        JSONArray optimizedPagesJSONArray = buildJsonObjectFromQuery(queryPage, renderContext, null);

        jsonObject.put("optimizedContents", optimizedContentsJSONArray);
        jsonObject.put("optimizedPages", optimizedPagesJSONArray);
        jsonObject.put("optimizedContentsPath", optimizedContentsPathJSONObject);

        // Reached only when both queries and both conversions succeeded; any exception above
        // propagates out of doExecute instead.
        return new ActionResult(200, null, jsonObject);
    }

    /**
     * Build a JSON object of optimized contents and pages with the given query
     *
     * @param query
     *            the JCR query
     * @param renderContext
     *            rendering context
     * @param optimizedContentsPathJSONObject
     *            the JSON object component storing the path
     * @return the JSON object component of optimized contents and pages
     * @throws Exception
     */
    private JSONArray buildJsonObjectFromQuery(QueryWrapper query, RenderContext renderContext, JSONObject optimizedContentsPathJSONObject) throws Exception {
        // The query runs here, so the caller must set its limit and offset before this call.
        JCRNodeIteratorWrapper nodes = query.execute().getNodes();
        JSONArray optimizedContentsJSONArray = new JSONArray();
        // Objects that represents an optimized content or page
        JSONObject optimizedNodeJSONObject, variantNodeJSONObject, optiPathJSONObject;
        JCRNodeWrapper optimizedNode, variantNode;
        // Iterate over the optimized nodes
        while (nodes.hasNext()) {
            optimizedNodeJSONObject = new JSONObject();
            // Path record for one test: pagePath, nodePath and one identifier-to-path entry per
            // listed variant; it is kept only when the caller supplied a path map.
            optiPathJSONObject = new JSONObject();
            optimizedNode = (JCRNodeWrapper) nodes.nextNode();
            optimizedNodeJSONObject.put("name", optimizedNode.getName());
            optimizedNodeJSONObject.put("displayableName", optimizedNode.getDisplayableName());
            optimizedNodeJSONObject.put("nodeIdentifier", optimizedNode.getIdentifier());
            // wem:active and wem:testEndStrategy are read without a hasProperty check, so every
            // result node must carry them; JCR throws PathNotFoundException otherwise.
            optimizedNodeJSONObject.put("isActive", optimizedNode.getProperty("wem:active").getBoolean());
            // Optional properties add their key only when present, so clients must treat a missing
            // key as unset.
            if (optimizedNode.hasProperty("wem:ajaxRender")) {
                optimizedNodeJSONObject.put("useAjaxRendering", optimizedNode.getProperty("wem:ajaxRender").getBoolean());
            }
            optimizedNodeJSONObject.put("testEndStrategy", optimizedNode.getProperty("wem:testEndStrategy").getString());
            // wem:controlVariant is a reference; if its target no longer exists, getNode throws
            // ItemNotFoundException and a localized error text takes the place of the display
            // name.
            if (optimizedNode.hasProperty("wem:controlVariant")) {
                try {
                    optimizedNodeJSONObject.put(
                            "controlVariant",
                            ((JCRNodeWrapper) optimizedNode.getProperty(
                                    "wem:controlVariant").getNode()).getDisplayableName());
                } catch (ItemNotFoundException ignored) {
                    optimizedNodeJSONObject.put(
                            "controlVariant",
                            Messages.get("resources.marketing-factory-core",
                                    "wemnt_serverSettingsOptimizationDashboard.error.controlVariant", renderContext.getUILocale()));
                }
            }
            // Every entry is emitted with collapsed set to true.
            optimizedNodeJSONObject.put("collapsed", true);
            optimizedNodeJSONObject.put("publicationStatus", getPublicationStatus(optimizedNode, renderContext));
            optimizedNodeJSONObject.put("nodePath", optimizedNode.getPath());
            // Nearest ancestor of type jnt:page; when there is none, pagePath, pageName and the
            // page-variant fields are all omitted.
            JCRNodeWrapper parentPage = JCRContentUtils.getParentOfType(optimizedNode, "jnt:page");
            if (parentPage != null) {
                optiPathJSONObject.put("pagePath", parentPage.getPath());
                optimizedNodeJSONObject.put("pageName", parentPage.getDisplayableName());
                // The second ancestor lookup runs only under pages with one of the two variant
                // mixins, since only those hold page variants.
                if (parentPage.isNodeType("wemmix:personalizedPage")
                        || parentPage.isNodeType("wemmix:optimizationTestPage")) {
                    JCRNodeWrapper parentPageVariant = JCRContentUtils.getParentOfType(optimizedNode, "wemnt:pageVariant");
                    if (parentPageVariant != null) {
                        optimizedNodeJSONObject.put("pageVariantNodeName", parentPageVariant.getName());
                        optimizedNodeJSONObject.put("pageVariantName", parentPageVariant.getDisplayableName());
                    }
                }
            }
            optiPathJSONObject.put("nodePath", optimizedNode.getPath());
            if (optimizedNode.hasProperty("wem:goalId")) {
                optimizedNodeJSONObject.put("goalId", optimizedNode.getProperty("wem:goalId").getString());
            }
            if (optimizedNode.hasProperty("wem:startsOn")) {
                // Joda DateTime renders the JCR Calendar value as an ISO-8601 string with offset.
                optimizedNodeJSONObject.put("startsOn", new DateTime(optimizedNode.getProperty("wem:startsOn").getDate()).toString());
            }
            if (optimizedNode.hasProperty("wem:endsOn")) {
                optimizedNodeJSONObject.put("endsOn", new DateTime(optimizedNode.getProperty("wem:endsOn").getDate()).toString());
            }
            if (optimizedNode.hasProperty("wem:maxHits")) {
                optimizedNodeJSONObject.put("maxHits", optimizedNode.getProperty("wem:maxHits").getLong());
            }
            if (optimizedNode.hasProperty("wem:hits")) {
                optimizedNodeJSONObject.put("hits", optimizedNode.getProperty("wem:hits").getLong());
            }

            JSONObject variantsTrafficJSONObject = null;
            if (optimizedNode.hasProperty("wem:variantsTraffic")) {
                // The property stores a JSON object string keyed by variant identifier; text that
                // is not valid JSON makes the constructor throw JSONException, which ends the
                // whole request.
                variantsTrafficJSONObject = new JSONObject(optimizedNode.getProperty("wem:variantsTraffic").getString());
            }

            // Add variants
            JCRNodeIteratorWrapper nodes1 = optimizedNode.getNodes();
            JSONArray variantsJSONArray = new JSONArray();
            while (nodes1.hasNext()) {
                variantNodeJSONObject = new JSONObject();
                variantNode = (JCRNodeWrapper) nodes1.nextNode();
                // In content mode (path map given) every child is listed; in page mode only
                // wemnt:pageVariant children are, so other child nodes of the page are skipped.
                if ((optimizedContentsPathJSONObject != null) || variantNode.isNodeType("wemnt:pageVariant")) {
                    variantNodeJSONObject.put("name", variantNode.getDisplayableName());
                    variantNodeJSONObject.put("nodeName", variantNode.getName());
                    variantNodeJSONObject.put("nodeIdentifier", variantNode.getIdentifier());
                    variantNodeJSONObject.put("publicationStatus", getPublicationStatus(variantNode, renderContext));
                    // allowedTraffic is copied exactly as stored; a variant with no entry in the
                    // traffic map just lacks the key.
                    if (variantsTrafficJSONObject != null && variantsTrafficJSONObject.has(variantNode.getIdentifier())) {
                        variantNodeJSONObject.put("allowedTraffic", variantsTrafficJSONObject.get(variantNode.getIdentifier()));
                    }
                    // Recorded in both modes, but the record is published only when the path map
                    // exists.
                    optiPathJSONObject.put(variantNode.getIdentifier(), variantNode.getPath());
                    variantsJSONArray.put(variantNodeJSONObject);
                }
            }
            optimizedNodeJSONObject.put("variants", variantsJSONArray);
            optimizedContentsJSONArray.put(optimizedNodeJSONObject);
            // Keyed by the test's identifier, matching nodeIdentifier in the array, so the client
            // can find the paths of a test and its variants.
            if (optimizedContentsPathJSONObject != null) {
                optimizedContentsPathJSONObject.put(optimizedNode.getIdentifier(), optiPathJSONObject);
            }
        }
        return optimizedContentsJSONArray;
    }

    /**
     * Returns the publication status of a node
     * @param node the node to evaluate
     * @param renderContext rendering context
     * @return the publication satus of the node
     */
    private String getPublicationStatus(JCRNodeWrapper node, RenderContext renderContext) {
        // The three flags are computed separately and then ranked: an active publish workflow wins
        // over deletion marking, which wins over the needs-publication state.
        boolean needPublication = JCRTagUtils.needPublication(node, renderContext.getMainResourceLocale().getLanguage(), false, true, true);
        boolean hasActiveWorkflow = workflowService.hasActiveWorkflowForType(node, "publish");
        boolean isMarkedForDeletion = JCRTagUtils.isNodeType(node, "jmix:markedForDeletion");
        String publicationStatus = "";
        // Checked case by case, every flag combination reaches one of the four labels; for
        // example, needPublication true, no workflow and marked for deletion falls through to the
        // markedForDeletion label.
        if (!needPublication && !hasActiveWorkflow && !isMarkedForDeletion) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsOptimizationDashboard.label.published", renderContext.getUILocale());
        } else if (needPublication && !hasActiveWorkflow && !isMarkedForDeletion) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsOptimizationDashboard.label.notPublished", renderContext.getUILocale());
        } else if (hasActiveWorkflow) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsOptimizationDashboard.label.inPublicationWorkflow", renderContext.getUILocale());
        } else if (isMarkedForDeletion) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsOptimizationDashboard.label.markedForDeletion", renderContext.getUILocale());
        }
        return publicationStatus;
    }

    /**
     * Returns the name of the property to sort by
     * @param orderBy the name of the property to sort by
     * @return the name of the property to sort by
     */
    private String getOrderBy(String orderBy) {
        // Maps a client sort key to a bracketed JCR property name with a trailing space so the
        // direction can be appended directly; for example, "creationDate" then "desc" gives
        // "[jcr:created] desc".
        String val = "";
        switch (orderBy) {
            case "optimizationName":
                val = "[j:nodename] ";
                break;
            case "creationDate":
                val = "[jcr:created] ";
                break;
            case "lastModified":
                val = "[jcr:lastModified] ";
                break;
            case "startsOn":
                val = "[wem:startsOn] ";
                break;
            case "endsOn":
                val = "[wem:endsOn] ";
                break;
            // Unknown keys fall back to the node name, so free request text never enters the ORDER
            // BY clause.
            default:
                val = "[j:nodename] ";
        }
        return val;
    }

    /**
     * Restricts the sort direction to a fixed keyword so request input never reaches the query text
     * @param orderDirection the requested sort direction
     * @return "desc" if requested, "asc" otherwise
     */
    private String getOrderDirection(String orderDirection) {
        // Case-insensitive, so "DESC" and "desc" both give desc; null gives asc because
        // equalsIgnoreCase returns false for null.
        return "desc".equalsIgnoreCase(orderDirection) ? "desc" : "asc";
    }

    /**
     * The only place workflowService is assigned.
     */
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

}
