/*
 * Returns the personalization dashboard data as one JSON response: the personalized contents under
 * the current site and the personalized pages. doExecute builds one JCR-SQL2 query per kind,
 * restricted to the site and sorted, limited and offset by request parameters, then hands each to
 * buildJsonObjectFromQuery. That method converts every result node and its child variants into
 * JSON entries and records node, page and variant paths only for the content query.
 * getPublicationStatus turns repository and workflow state into a localized label for each node
 * and variant, using the injected workflow service.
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
 * Action used in the server settings dashboard of WEM to display the
 * personalized contents and pages
 */
public class PersonalizationDashboard extends Action {

    public static final Logger logger = LoggerFactory.getLogger(PersonalizationDashboard.class);

    /**
     * Assigned only through setWorkflowService and used by getPublicationStatus for every node, so
     * it must be set before any request is handled.
     */
    private WorkflowService workflowService;

    /**
     * The action method that is called to compute personalized content and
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

        // Response root; it gets the content array, the page array and the content path map.
        JSONObject jsonObject = new JSONObject();
        // Only the content pass writes into this map; the page pass gets null.
        JSONObject personalizedContentsPathJSONObject = new JSONObject();

        // Build queries to fetch the personalized contents and pages
        JCRSiteNode site = renderContext.getMainResource().getNode().getResolveSite();
        // Results come only from nodes below the resolved site, and the ORDER BY part uses only
        // mapped values; for example, orderBy "lastModified" with orderDirection "asc" gives ORDER
        // BY [jcr:lastModified] asc. Only the first value of each parameter is used, and every key
        // read here must be present.
        String queryString = "SELECT * FROM [wemnt:personalizedContent] AS personalization WHERE ISDESCENDANTNODE(personalization, ['" + site.getPath() + "']) ORDER BY " +
                getOrderBy(parameters.get("orderBy").get(0)) + getOrderDirection(parameters.get("orderDirection").get(0));
        // Personalized pages have their own sort key and direction, taken from orderByPages and
        // orderDirectionPages.
        String queryStringPage = "SELECT * FROM [wemmix:personalizedPage] AS personalizationPage WHERE ISDESCENDANTNODE(personalizationPage, ['" + site.getPath() + "']) ORDER BY " +
                getOrderBy(parameters.get("orderByPages").get(0)) + getOrderDirection(parameters.get("orderDirectionPages").get(0));
        QueryManagerWrapper queryManager = site.getSession().getWorkspace().getQueryManager();
        QueryWrapper query = queryManager.createQuery(queryString, "JCR-SQL2");
        QueryWrapper queryPage = queryManager.createQuery(queryStringPage, "JCR-SQL2");
        // Limit and offset come from the first parameter value each, and non-numeric input raises
        // NumberFormatException; limit 5 with offset 0 returns the first five sorted results.
        query.setLimit(Long.parseLong(parameters.get("limit").get(0)));
        query.setOffset(Long.parseLong(parameters.get("offset").get(0)));
        // The page list has its own limit and offset, independent of the content list.
        queryPage.setLimit(Long.parseLong(parameters.get("limitPages").get(0)));
        queryPage.setOffset(Long.parseLong(parameters.get("offsetPages").get(0)));

        // A non-null path map selects content mode: all children count as variants and their paths
        // are stored.
        JSONArray personalizedContentsJSONArray = buildJsonObjectFromQuery(query, renderContext, personalizedContentsPathJSONObject);
        // With null, only wemnt:pageVariant children are listed and no paths are collected.
        JSONArray personalizedPagesJSONArray = buildJsonObjectFromQuery(queryPage, renderContext, null);

        jsonObject.put("personalizedContents", personalizedContentsJSONArray);
        jsonObject.put("personalizedPages", personalizedPagesJSONArray);
        jsonObject.put("personalizedContentsPath", personalizedContentsPathJSONObject);

        // Reached only when both passes succeeded; a failure in either propagates as an exception.
        return new ActionResult(200, null, jsonObject);
    }

    /**
     * Build a JSON object of personalized contents and pages with the given query
     *
     * @param query
     *            the JCR query
     * @param renderContext
     *            rendering context
     * @param personalizedContentsPathJSONObject
     *            the JSON object component storing the path
     * @return the JSON object component of personalized contents and pages
     * @throws Exception
     */
    private JSONArray buildJsonObjectFromQuery(QueryWrapper query, RenderContext renderContext, JSONObject personalizedContentsPathJSONObject) throws Exception {
        // Executes the query, so any limit and offset must already be set.
        JCRNodeIteratorWrapper nodes = query.execute().getNodes();
        JSONArray personalizedContentsJSONArray = new JSONArray();
        // Objects that represents an personalized content or page
        JSONObject personalizedNodeJSONObject, variantNodeJSONObject, persoPathJSONObject;
        JCRNodeWrapper personalizedNode, variantNode;
        // Iterate over the personalized nodes
        while (nodes.hasNext()) {
            personalizedNodeJSONObject = new JSONObject();
            // Identifier-to-path record for one personalized node and its listed variants, added
            // to the caller's map only in content mode.
            persoPathJSONObject = new JSONObject();
            personalizedNode = (JCRNodeWrapper) nodes.nextNode();
            personalizedNodeJSONObject.put("name", personalizedNode.getName());
            personalizedNodeJSONObject.put("displayableName", personalizedNode.getDisplayableName());
            personalizedNodeJSONObject.put("nodeIdentifier", personalizedNode.getIdentifier());
            // wem:active and wem:personalizationStrategy have no hasProperty guard, so each result
            // node must define them or JCR throws PathNotFoundException.
            personalizedNodeJSONObject.put("isActive", personalizedNode.getProperty("wem:active").getBoolean());
            // Optional flag: the useAjaxRendering key appears only when the property exists.
            if (personalizedNode.hasProperty("wem:ajaxRender")) {
                personalizedNodeJSONObject.put("useAjaxRendering", personalizedNode.getProperty("wem:ajaxRender").getBoolean());
            }
            personalizedNodeJSONObject.put("personalizationStrategy", personalizedNode.getProperty("wem:personalizationStrategy").getString());
            personalizedNodeJSONObject.put("collapsed", true);
            // Computed per node, so each entry costs a publication check and a workflow lookup.
            personalizedNodeJSONObject.put("publicationStatus", getPublicationStatus(personalizedNode, renderContext));
            personalizedNodeJSONObject.put("nodePath", personalizedNode.getPath());
            // Closest jnt:page ancestor; when it is null, the page name, page path and page
            // variant fields are all left out.
            JCRNodeWrapper parentPage = JCRContentUtils.getParentOfType(personalizedNode, "jnt:page");
            if (parentPage != null) {
                persoPathJSONObject.put("pagePath", parentPage.getPath());
                personalizedNodeJSONObject.put("pageName", parentPage.getDisplayableName());
                // Page variants exist only under pages with one of these mixins, so the
                // wemnt:pageVariant lookup is skipped for plain pages.
                if (parentPage.isNodeType("wemmix:personalizedPage")
                        || parentPage.isNodeType("wemmix:optimizationTestPage")) {
                    JCRNodeWrapper parentPageVariant = JCRContentUtils.getParentOfType(personalizedNode, "wemnt:pageVariant");
                    if (parentPageVariant != null) {
                        personalizedNodeJSONObject.put("pageVariantNodeName", parentPageVariant.getName());
                        personalizedNodeJSONObject.put("pageVariantName", parentPageVariant.getDisplayableName());
                    }
                }
            }
            persoPathJSONObject.put("nodePath", personalizedNode.getPath());
            // wem:fallbackVariant references a node; when the target is gone, getNode throws
            // ItemNotFoundException and a localized not-found message is shown in its place.
            if (personalizedNode.hasProperty("wem:fallbackVariant")) {
                try {
                    personalizedNodeJSONObject.put(
                            "fallbackVariant",
                            ((JCRNodeWrapper) personalizedNode.getProperty(
                                    "wem:fallbackVariant").getNode()).getDisplayableName());
                } catch (ItemNotFoundException ignored) {
                    personalizedNodeJSONObject.put(
                            "fallbackVariant",
                            Messages.get("resources.marketing-factory-core",
                                    "wemnt_serverSettingsPersonalizationDashboard.error.fallbackNotFound", renderContext.getUILocale()));
                }
            }
            if (personalizedNode.hasProperty("wem:startsOn")) {
                // Converted through Joda DateTime, so the JSON holds an ISO-8601 string including
                // the offset.
                personalizedNodeJSONObject.put("startsOn", new DateTime(personalizedNode.getProperty("wem:startsOn").getDate()).toString());
            }
            if (personalizedNode.hasProperty("wem:endsOn")) {
                personalizedNodeJSONObject.put("endsOn", new DateTime(personalizedNode.getProperty("wem:endsOn").getDate()).toString());
            }
            // Add variants
            JCRNodeIteratorWrapper nodes1 = personalizedNode.getNodes();
            JSONArray variantsJSONArray = new JSONArray();
            while (nodes1.hasNext()) {
                variantNodeJSONObject = new JSONObject();
                variantNode = (JCRNodeWrapper) nodes1.nextNode();
                // Content mode keeps every child; page mode keeps only wemnt:pageVariant children,
                // so other nodes under the page stay out of the list.
                if ((personalizedContentsPathJSONObject != null) || variantNode.isNodeType("wemnt:pageVariant")) {
                    variantNodeJSONObject.put("name", variantNode.getDisplayableName());
                    variantNodeJSONObject.put("nodeName", variantNode.getName());
                    variantNodeJSONObject.put("nodeIdentifier", variantNode.getIdentifier());
                    variantNodeJSONObject.put("publicationStatus", getPublicationStatus(variantNode, renderContext));
                    variantsJSONArray.put(variantNodeJSONObject);
                    // The path is stored in both modes, but it reaches the response only when the
                    // outer map exists.
                    persoPathJSONObject.put(variantNode.getIdentifier(), variantNode.getPath());
                }
            }
            personalizedNodeJSONObject.put("variants", variantsJSONArray);
            personalizedContentsJSONArray.put(personalizedNodeJSONObject);
            // Uses the same identifier as the entry's nodeIdentifier, so clients can join the
            // array with the path map.
            if (personalizedContentsPathJSONObject != null) {
                personalizedContentsPathJSONObject.put(personalizedNode.getIdentifier(), persoPathJSONObject);
            }
        }
        return personalizedContentsJSONArray;
    }

    /**
     * Returns the publication status of a node
     *
     * @param node the node to evaluate
     * @param renderContext rendering context
     * @return the publication satus of the node
     */
    private String getPublicationStatus(JCRNodeWrapper node, RenderContext renderContext) {
        // The three flags are evaluated independently, then ranked: publish workflow first, then
        // deletion marking, then the needs-publication state.
        boolean needPublication = JCRTagUtils.needPublication(node, renderContext.getMainResourceLocale().getLanguage(), false, true, true);
        boolean hasActiveWorkflow = workflowService.hasActiveWorkflowForType(node, "publish");
        boolean isMarkedForDeletion = JCRTagUtils.isNodeType(node, "jmix:markedForDeletion");
        String publicationStatus = "";
        // Every flag combination maps to one of the four labels; for example, no publication
        // needed, no workflow and not marked yields published, while any active workflow yields
        // inPublicationWorkflow regardless of the other flags.
        if (!needPublication && !hasActiveWorkflow && !isMarkedForDeletion) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsPersonalizationDashboard.label.published", renderContext.getUILocale());
        } else if (needPublication && !hasActiveWorkflow && !isMarkedForDeletion) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsPersonalizationDashboard.label.notPublished", renderContext.getUILocale());
        } else if (hasActiveWorkflow) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsPersonalizationDashboard.label.inPublicationWorkflow", renderContext.getUILocale());
        } else if (isMarkedForDeletion) {
            publicationStatus = Messages.get("resources.marketing-factory-core", "wemnt_serverSettingsPersonalizationDashboard.label.markedForDeletion", renderContext.getUILocale());
        }
        return publicationStatus;
    }

    /**
     * Returns the name of the property to sort by
     * @param orderBy the name of the property to sort by
     * @return the name of the property to sort by
     */
    private String getOrderBy(String orderBy) {
        // Translates a client sort key into a bracketed property name ending in a space, ready for
        // the direction keyword; for example, "endsOn" gives "[wem:endsOn] ".
        String val = "";
        switch (orderBy) {
            case "personalizationName":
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
            // Any unrecognized key sorts by node name, so raw request text never becomes part of
            // the query.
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
        // Compared case-insensitively; null or any other value gives asc.
        return "desc".equalsIgnoreCase(orderDirection) ? "desc" : "asc";
    }

    /**
     * Sole assignment point for workflowService.
     */
    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

}
