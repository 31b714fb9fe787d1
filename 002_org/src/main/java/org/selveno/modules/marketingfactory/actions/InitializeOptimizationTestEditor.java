/*
 * Builds the JSON that an A/B test editor starts from, answering a request whose body is a JSON
 * object with an "id" key. It runs four JCR-SQL2 queries: content templates and page templates
 * under the installed modules' folders, and the existing content-template and page-template tests
 * under the current site. The existing tests are gathered into sets first, so the template loops
 * can skip node types and page templates that already have a test. The response lists node types
 * that offer two or more content templates and the page templates still free for a test. When id
 * is non-blank, it also carries the stored configuration of that test and its publication data.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.data.templates.SelvenoTemplatesPackage;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.QueryManagerWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.templates.SelvenoTemplateManagerService;
import org.selveno.services.workflow.WorkflowService;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three fields are set through the setters at the end and only read during a request. All
 * other state in doExecute lives in locals.
 */
public class InitializeOptimizationTestEditor extends Action {

    /**
     * Node type names that are never offered, checked against each j:applyOn value. It must be
     * injected before doExecute runs, since the check at the template loop dereferences it.
     */
    private List<String> nodeTypeExcluded;

    private SelvenoTemplateManagerService selvenoTemplateManagerService;

    private WorkflowService workflowService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        // Both template queries read getRootFolderPath of element 0, so at least one installed
        // module is needed; an empty list makes get(0) throw.
        List<SelvenoTemplatesPackage> selvenoTemplatesPackageList = selvenoTemplateManagerService.getInstalledModulesForSite(renderContext.getSite().getSiteKey(), true, true, false);

        String bodyString = IOUtils.toString(req.getReader());
        JSONObject jsonConfig = new JSONObject(bodyString);
        // getString throws JSONException when the key is missing, so a request for a new test
        // still has to send "id", with a blank value.
        String optimizationId = jsonConfig.getString("id");

        JSONObject response = new JSONObject();

        StringBuilder queryString = new StringBuilder();
        // The first package's bare root folder opens the condition, then each package adds its
        // root/version folder as an OR term. For packages at /modules/a and /modules/b, the terms
        // are /modules/a, /modules/a/<version> and /modules/b/<version>.
        queryString.append("SELECT * FROM [jnt:contentTemplate] AS contentTemplate WHERE " +
                "isdescendantnode(contentTemplate, '").append(selvenoTemplatesPackageList.get(0).getRootFolderPath()).append("')");
        for (SelvenoTemplatesPackage templatesPackage : selvenoTemplatesPackageList) {
            queryString.append(" OR ").append("isdescendantnode(contentTemplate, '").append(templatesPackage.getRootFolderPath()).
                    append("/").append(templatesPackage.getVersion()).append("')");
        }
        // The queries run on the session of the resource's node, while the lookups by identifier
        // further down use the session argument.
        QueryManagerWrapper queryManager = resource.getNode().getSession().getWorkspace().getQueryManager();
        Query query = queryManager.createQuery(queryString.toString(), Query.JCR_SQL2);
        NodeIterator nodeIterator = query.execute().getNodes();

        // The builder is reused for all four statements, so it is cleared first; otherwise the
        // previous query text would prefix the new one.
        queryString.setLength(0);
        queryString.append("SELECT * FROM [wemnt:optimizationContentTemplate] AS opti WHERE " +
                "isdescendantnode(opti, '").append(renderContext.getSite().getPath()).append("')");
        query = queryManager.createQuery(queryString.toString(), Query.JCR_SQL2);
        NodeIterator optiNode = query.execute().getNodes();

        queryString.setLength(0);
        queryString.append("SELECT * FROM [jnt:pageTemplate] AS pageTemplate WHERE isdescendantnode(pageTemplate, '").append(selvenoTemplatesPackageList.get(0).getRootFolderPath()).append("')");
        for (SelvenoTemplatesPackage templatesPackage : selvenoTemplatesPackageList) {
            queryString.append(" OR ").append("isdescendantnode(pageTemplate, '").append(templatesPackage.getRootFolderPath()).append("/").append(templatesPackage.getVersion()).append("')");
        }
        query = queryManager.createQuery(queryString.toString(), Query.JCR_SQL2);
        NodeIterator pageTemplatesNode = query.execute().getNodes();

        queryString.setLength(0);
        queryString.append("SELECT * FROM [wemnt:optimizationPageTemplate] AS optiPageTemplate WHERE " +
                "isdescendantnode(optiPageTemplate, '").append(renderContext.getSite().getPath()).append("')");
        query = queryManager.createQuery(queryString.toString(), Query.JCR_SQL2);
        NodeIterator optimizationPageTemplateNode = query.execute().getNodes();

        Set<String> nodeTypeWithExistingConfig = new HashSet<>();
        // Loop A/B tests to know for which content type a A/B test already exists
        while (optiNode.hasNext()) {
            JCRNodeWrapper contentTemplateNode = (JCRNodeWrapper) optiNode.nextNode();
            // Exclude node where wem:applyOnNodeType does not exist
            if (contentTemplateNode.hasProperty("wem:applyOnNodeType") && (StringUtils.isBlank(optimizationId) || (StringUtils.isNotBlank(optimizationId) && !contentTemplateNode.getIdentifier().equals(optimizationId)))) {
                String applyOnNodeTypeName = contentTemplateNode.getProperty("wem:applyOnNodeType").getValue().getString();
                nodeTypeWithExistingConfig.add(applyOnNodeTypeName);
            }
        }

        Map<String, List<String>> nodeTypeWithTemplates = new HashMap<>();
        // Loop for template with property j:applyOn to know for which content type, at least two templates exists
        while (nodeIterator.hasNext()) {
            JCRNodeWrapper contentTemplateNode = (JCRNodeWrapper) nodeIterator.nextNode();
            if (contentTemplateNode.hasProperty("j:applyOn")) {
                Value[] values = contentTemplateNode.getProperty("j:applyOn").getValues();
                for (Value value : values) {
                    // Each j:applyOn value is used as a node type name.
                    String nodeType = value.toString();
                    // The template is skipped for excluded types and for types already covered by
                    // another test. A template listing several types is added to each type's list.
                    if (!nodeTypeExcluded.contains(nodeType) && !nodeTypeWithExistingConfig.contains(nodeType)) {
                        if (nodeTypeWithTemplates.containsKey(nodeType)) {
                            nodeTypeWithTemplates.get(nodeType).add(contentTemplateNode.getName());
                        } else {
                            List<String> contentTemplateNames = new ArrayList<>();
                            contentTemplateNames.add(contentTemplateNode.getName());
                            nodeTypeWithTemplates.put(nodeType, contentTemplateNames);
                        }
                    }
                }
            }
        }

        Set<String> applyOnPageTemplateNames = new HashSet<>();
        // Loop A/B tests to know for which page type a A/B test already exists
        while (optimizationPageTemplateNode.hasNext()) {
            JCRNodeWrapper contentTemplateNode = (JCRNodeWrapper) optimizationPageTemplateNode.nextNode();
            // Tests without wem:applyOnPageTemplateName block no page template.
            if (contentTemplateNode.hasProperty("wem:applyOnPageTemplateName")) {
                String applyOnPageTemplateName = contentTemplateNode.getPropertyAsString("wem:applyOnPageTemplateName");
                applyOnPageTemplateNames.add(applyOnPageTemplateName);
            }
        }

        Set<String> pageTemplateNames = new HashSet<>();
        // Loop page templates to find the valid ones on which we can launch an optimization
        while(pageTemplatesNode.hasNext()) {
            JCRNodeWrapper pageTemplateNode = (JCRNodeWrapper) pageTemplatesNode.nextNode();
            String pageTemplateName = pageTemplateNode.getName();
            // A page template is kept when j:hiddenTemplate exists and is false, or when the
            // property is absent and the site grants "template-<name>". For example, a template
            // named home without the property needs the site permission template-home, and any
            // template with j:hiddenTemplate true is dropped.
            if ((pageTemplateNode.hasProperty("j:hiddenTemplate") && !pageTemplateNode.getProperty("j:hiddenTemplate").getBoolean())
                    || (!pageTemplateNode.hasProperty("j:hiddenTemplate") && renderContext.getSite().hasPermission("template-" + pageTemplateName))) {
                pageTemplateNames.add(pageTemplateName);
            }
        }

        // Fill the response with nodeTypes which have at least two templates and their templates
        for (Map.Entry<String, List<String>> entry : nodeTypeWithTemplates.entrySet()) {
            // Only types with more than one candidate template are returned. With jnt:text mapped
            // to [default, fancy], the result is
            // {"name":"jnt:text","templates":["default","fancy"]}, because append builds the array
            // on its first call.
            if (entry.getValue().size() > 1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", entry.getKey());
                for (String template : entry.getValue()) {
                    jsonObject.append("templates", template);
                }
                response.append("nodeTypesWithTemplates", jsonObject);
            }
        }

        // Fill the response with the page templates which do not have any A/B tests
        pageTemplateNames.removeAll(applyOnPageTemplateNames);
        for (String pageTemplateName : pageTemplateNames) {
            response.append("pageTemplateNames", pageTemplateName);
        }


        // Fill the response with the current test config if it exists
        if (StringUtils.isNotBlank(optimizationId)) {
            // The identifier must resolve in the session, otherwise the lookup throws and no
            // response is built.
            JCRNodeWrapper currentConfig = session.getNodeByIdentifier(optimizationId);
            JSONObject currentJsonConfig = new JSONObject();
            // A stored wem:config JSON is reused as is. Otherwise the configuration is rebuilt
            // from individual properties, where wem:maxHits and wem:testEndStrategy are read
            // without a presence check.
            if (currentConfig.hasProperty("wem:config")) {
                currentJsonConfig = new JSONObject(currentConfig.getPropertyAsString("wem:config"));
            } else {
                currentJsonConfig.put("type", "content");
                currentJsonConfig.put("pagePath", currentConfig.getParent().getPath());
                currentJsonConfig.put("nodePath", currentConfig.getPath());
                currentJsonConfig.put("displayableName", currentConfig.getDisplayableName());
                currentJsonConfig.put("maxHits", currentConfig.getProperty("wem:maxHits").getLong());
                currentJsonConfig.put("testEndStrategy", currentConfig.getProperty("wem:testEndStrategy").getString());
                currentJsonConfig.put("isJavaScriptRendering", currentConfig.hasProperty("wem:javascriptRender") && currentConfig.getProperty("wem:javascriptRender").getBoolean());

                if (currentConfig.hasProperty("wem:goalId")) {
                    currentJsonConfig.put("goalId", currentConfig.getProperty("wem:goalId").getString());
                }

                JCRPropertyWrapper controlVariant = null;
                if (currentConfig.hasProperty("wem:controlVariant")) {
                    controlVariant = currentConfig.getProperty("wem:controlVariant");
                }

                JSONArray variants = new JSONArray();
                // Traffic is stored as a JSON object keyed by variant identifier; an absent
                // property behaves like an empty object.
                JSONObject variantsTrafficJson = new JSONObject(currentConfig.hasProperty("wem:variantsTraffic") ? currentConfig.getProperty("wem:variantsTraffic").getString() : "{}");
                JCRNodeWrapper pageNode = JCRContentUtils.getParentOfType(currentConfig, "jnt:page");

                if (pageNode != null) {
                    currentJsonConfig.put("contentLocation", "in-web-page");
                    currentJsonConfig.put("pagePath", pageNode.getPath());
                } else {
                    currentJsonConfig.put("contentLocation", "in-content-folder");
                }

                // Variants are the children carrying the wemmix:editItem mixin, each reloaded by
                // its identifier from the request session.
                final List<JCRNodeWrapper> children = JCRContentUtils.getChildrenOfType(currentConfig, "wemmix:editItem");
                for (JCRNodeWrapper c : children) {
                    final String key = c.getIdentifier();
                    JCRNodeWrapper node = session.getNodeByUUID(key);
                    JSONObject variant = new JSONObject();
                    variant.put("id", node.getIdentifier());
                    variant.put("name", node.getDisplayableName());
                    variant.put("templateName", node.getName());
                    // A variant missing from the traffic map gets allocation 0. For example, with
                    // {"id1":50,"id2":50}, a third child id3 reports 0.
                    variant.put("allocation", variantsTrafficJson.has(key) ? variantsTrafficJson.get(key) : 0);
                    // Only the child whose identifier matches the node referenced by
                    // wem:controlVariant is flagged; without that property no variant is the
                    // control.
                    variant.put("isControlVariant", controlVariant != null && controlVariant.getNode().getIdentifier().equals(key));
                    variant.put("isDefault", false);
                    variant.put("nodeTypes", node.getNodeTypes());
                    variant.put("path", node.getPath());

                    Set<String> inheritedNodeTypes = new HashSet<>();
                    for (String nodeType : node.getNodeTypes()) {
                        // The supertypes of every type of the variant are merged into one set, so
                        // types shared by several of them appear once.
                        ExtendedNodeType[] supertypes = NodeTypeRegistry.getInstance().getNodeType(nodeType).getSupertypes();
                        for (ExtendedNodeType supertype : supertypes) {
                            inheritedNodeTypes.add(supertype.getName());
                        }
                    }
                    variant.put("inheritedNodeTypes", inheritedNodeTypes);

                    variants.put(variant);
                }

                currentJsonConfig.put("variants", variants);
            }

            // These common fields are set in both branches and overwrite any keys of the same name
            // in a stored wem:config.
            currentJsonConfig.put("id", currentConfig.getIdentifier());
            currentJsonConfig.put("name", currentConfig.getName());
            currentJsonConfig.put("liveStatus", WemFunctions.isOptimizationActive(currentConfig));
            currentJsonConfig.put("isActive", currentConfig.getProperty("wem:active").getBoolean());
            currentJsonConfig.put("hits", currentConfig.getProperty("wem:hits").getLong());

            if (currentConfig.hasProperty("wem:endsOn")) {
                // Dates are written as Joda DateTime strings in ISO-8601 form.
                currentJsonConfig.put("endsOn", new DateTime(currentConfig.getProperty("wem:endsOn").getDate()).toString());
            }
            if (currentConfig.hasProperty("wem:startsOn")) {
                currentJsonConfig.put("startsOn", new DateTime(currentConfig.getProperty("wem:startsOn").getDate()).toString());
            }
            // Publication data for the test goes onto the top-level response, next to the
            // "optimization" key added after it.
            WemUtils.addPublicationDataForNode(renderContext,session,workflowService, response, optimizationId);
            response.put("optimization", currentJsonConfig);
        }

        // The status is 200 both when an id was given and when it was blank; a blank id simply
        // leaves "optimization" out.
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setNodeTypeExcluded(List<String> nodeTypeExcluded) {
        this.nodeTypeExcluded = nodeTypeExcluded;
    }

    public void setSelvenoTemplateManagerService(SelvenoTemplateManagerService selvenoTemplateManagerService) {
        this.selvenoTemplateManagerService = selvenoTemplateManagerService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }
}
