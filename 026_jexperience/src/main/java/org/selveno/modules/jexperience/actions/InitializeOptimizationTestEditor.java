/*
 * Builds the JSON model an optimization-test editor starts from, for the node whose identifier is
 * the "id" field of the JSON request body. If the node holds a "wem:config" JSON string, that
 * string becomes the base model. Otherwise the model is assembled from the node's properties, and
 * getNodeAsVariant turns each variant node into an object. On both paths, status, hit and date
 * fields are then written over the model. The model goes under "optimization", publication data is
 * merged beside it, and the reply is always status 200; a blank id gives an empty object.
 */
package org.selveno.modules.jexperience.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.tag.WemFunctions;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPropertyWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.nodetypes.ExtendedNodeType;
import org.selveno.services.content.nodetypes.NodeTypeRegistry;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.workflow.WorkflowService;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeOptimizationTestEditor extends Action {

    /**
     * Injected through setWorkflowService and only passed on to
     * WemUtils.addPublicationDataForNode.
     */
    private WorkflowService workflowService;

    private static final Logger logger = LoggerFactory.getLogger(InitializeOptimizationTestEditor.class);

    @Override
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource,
                                  final JCRSessionWrapper session, final Map<String, List<String>> parameters, final URLResolver urlResolver) throws Exception {

        // The id is read from the request body, not from the parameters map. org.json's getString
        // throws when "id" is absent, so the blank check below only covers an empty or whitespace
        // value.
        final String bodyString = IOUtils.toString(req.getReader());
        final JSONObject jsonConfig = new JSONObject(bodyString);
        final String optimizationId = jsonConfig.getString("id");
        final JSONObject response = new JSONObject();
        if (StringUtils.isNotBlank(optimizationId)) {
            final JCRNodeWrapper currentConfig = session.getNodeByIdentifier(optimizationId);
            // Build initial model
            JSONObject currentJsonConfig = new JSONObject();
            // With a stored config, none of the type or variant building below runs. The stored
            // JSON is kept as it is, apart from the keys written after the if/else.
            if (currentConfig.hasProperty("wem:config")) {
                currentJsonConfig = new JSONObject(currentConfig.getPropertyAsString("wem:config"));
            }
            else {
                // retrieve variants
                JSONArray variants = new JSONArray();
                // Stays null when the property is absent, which getNodeAsVariant treats as "no
                // variant is the control".
                JCRPropertyWrapper controlVariant = null;
                if (currentConfig.hasProperty("wem:controlVariant")) {
                    controlVariant = currentConfig.getProperty("wem:controlVariant");
                }
                // The traffic map is keyed by variant node identifier. When the property is
                // absent, "{}" is parsed, so every variant falls back to the default allocation.
                JSONObject variantsTrafficJson = new JSONObject(currentConfig.hasProperty("wem:variantsTraffic") ? currentConfig.getProperty("wem:variantsTraffic")
                        .getString() : "{}");
                List<JCRNodeWrapper> variantNodes;

                // For a page test the page itself is listed first and marked as the default
                // variant. Its wemnt:pageVariant children follow in the order getChildrenOfType
                // returns them.
                if (currentConfig.isNodeType("wemmix:optimizationTestPage")) {
                    currentJsonConfig.put("type", "page");
                    currentJsonConfig.put("pagePath", currentConfig.getPath());

                    // If this is a page, we add the target as first variant to display its allocation
                    variants.put(getNodeAsVariant(currentConfig.getIdentifier(), session, variantsTrafficJson, controlVariant, true));

                    variantNodes = JCRContentUtils.getChildrenOfType(currentConfig, "wemnt:pageVariant");
                }
                else {
                    currentJsonConfig.put("type", "content");
                    // This is the parent path, which is overwritten below when a jnt:page ancestor
                    // exists.
                    currentJsonConfig.put("pagePath", currentConfig.getParent().getPath());
                    currentJsonConfig.put("nodePath", currentConfig.getPath());
                    currentJsonConfig.put("isJavaScriptRendering", currentConfig.hasProperty("wem:javascriptRender")
                            && currentConfig.getProperty("wem:javascriptRender").getBoolean());
                    // We check if the content is displayed in a page. i.e. an in-web-page content or an in-content-folder one
                    JCRNodeWrapper pageNode = JCRContentUtils.getParentOfType(currentConfig, "jnt:page");
                    if (pageNode != null) {
                        currentJsonConfig.put("contentLocation", "in-web-page");
                        currentJsonConfig.put("pagePath", pageNode.getPath());
                    } else {
                        currentJsonConfig.put("contentLocation", "in-content-folder");
                    }
                    variantNodes = JCRContentUtils.getChildrenOfType(currentConfig, "wemmix:editItem");
                }
                for (JCRNodeWrapper variantNode : variantNodes) {
                    variants.put(getNodeAsVariant(variantNode.getIdentifier(), session, variantsTrafficJson, controlVariant, false));
                }
                currentJsonConfig.put("displayableName", currentConfig.getDisplayableName());
                // maxHits and testEndStrategy are read without a hasProperty check, so a node
                // built on this path must carry both.
                currentJsonConfig.put("maxHits", currentConfig.getProperty("wem:maxHits").getLong());
                currentJsonConfig.put("testEndStrategy", currentConfig.getProperty("wem:testEndStrategy").getString());
                if (currentConfig.hasProperty("wem:goalId")) {
                    currentJsonConfig.put("goalId", currentConfig.getProperty("wem:goalId").getString());
                }
                currentJsonConfig.put("variants", variants);
            }
            // These keys are written on both paths, so they replace any keys of the same name in a
            // stored wem:config.
            currentJsonConfig.put("id", currentConfig.getIdentifier());
            currentJsonConfig.put("isJavaScriptRenderDisabled", !currentConfig.isNodeType("wemmix:javascriptDisplayable"));
            currentJsonConfig.put("name", currentConfig.getName());
            // liveStatus comes from WemFunctions' own evaluation, while isActive is the raw
            // wem:active flag. The two can differ.
            currentJsonConfig.put("liveStatus", WemFunctions.isOptimizationActive(currentConfig));
            currentJsonConfig.put("isActive", currentConfig.getProperty("wem:active").getBoolean());
            currentJsonConfig.put("hits", currentConfig.getProperty("wem:hits").getLong());
            // Joda's DateTime.toString gives an ISO 8601 timestamp with an offset.
            if (currentConfig.hasProperty("wem:endsOn")) {
                currentJsonConfig.put("endsOn", new DateTime(currentConfig.getProperty("wem:endsOn").getDate()).toString());
            }
            if (currentConfig.hasProperty("wem:startsOn")) {
                currentJsonConfig.put("startsOn", new DateTime(currentConfig.getProperty("wem:startsOn").getDate()).toString());
            }

            // Publication data is written into the top-level response beside "optimization", not
            // into the model, and is keyed by the identifier from the request.
            WemUtils.addPublicationDataForNode(renderContext, session, workflowService, response, optimizationId);

            response.put("optimization", currentJsonConfig);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    /**
     * Loads the node again by identifier and describes it as one variant entry. isDefault is true
     * only for the page itself in a page test.
     */
    private JSONObject getNodeAsVariant(String id, JCRSessionWrapper session, JSONObject variantsTrafficJson, JCRPropertyWrapper controlVariant, boolean isDefault) throws JSONException,
            RepositoryException {
        JCRNodeWrapper node = session.getNodeByUUID(id);
        JSONObject variant = new JSONObject();
        variant.put("id", node.getIdentifier());
        variant.put("name", node.getDisplayableName());
        variant.put("templateName", node.getName());
        // The stored value is copied as it is. For example, traffic {"a1": 30} gives variant a1 an
        // allocation of 30, and every other variant gets 100.
        variant.put("allocation", variantsTrafficJson.has(id) ? variantsTrafficJson.get(id) : 100);
        try {
            // If the control reference points to a node that no longer exists, getNode throws
            // ItemNotFoundException. A warning is logged and this variant then has no
            // "isControlVariant" key at all, rather than false.
            variant.put("isControlVariant", controlVariant != null && controlVariant.getNode().getIdentifier().equals(id));
        } catch (ItemNotFoundException e) {
            logger.warn("Unable to resolve control variant for experience {}", node.getPath());
        }
        variant.put("isDefault", isDefault);
        variant.put("nodeTypes", node.getNodeTypes());
        variant.put("path", node.getPath());
        // Collects the registry's supertypes of each node type into one set. The HashSet drops
        // duplicates shared by several types and keeps no order.
        Set<String> inheritedNodeTypes = new HashSet<String>();
        for (String nodeType : node.getNodeTypes()) {
            ExtendedNodeType[] supertypes = NodeTypeRegistry.getInstance().getNodeType(nodeType).getSupertypes();
            for (ExtendedNodeType supertype : supertypes) {
                inheritedNodeTypes.add(supertype.getName());
            }
        }
        variant.put("inheritedNodeTypes", inheritedNodeTypes);
        return variant;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

}
