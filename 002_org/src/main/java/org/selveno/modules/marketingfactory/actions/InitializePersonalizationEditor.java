/*
 * Returns the JSON a personalization editor loads for one personalization node, whose id is read
 * from a JSON request body. A content personalization turns its wemmix:editItem children into
 * variants flagged as fallback or not. A page personalization puts the page itself in as the
 * default variant, with its wemnt:pageVariant children at their stored positions.
 * setVariantProperties fills each variant the same way and normalises wem:jsonFilter into a
 * filters array. Publication data is added whether or not the id is blank.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.WemUtils;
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

public class InitializePersonalizationEditor extends Action {

    private WorkflowService workflowService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {

        JSONObject response = new JSONObject();
        org.json.JSONObject jsonConfig = new org.json.JSONObject(IOUtils.toString(req.getReader()));
        // getString throws when "id" is missing, so callers must send the key, with a blank value
        // when there is nothing to load.
        String personalizationId = jsonConfig.getString("id");

        if (StringUtils.isNotBlank(personalizationId)) {
            JCRNodeWrapper node = session.getNodeByIdentifier(personalizationId);

            JSONObject currentJsonConfig = new JSONObject();

            currentJsonConfig.put("id", node.getIdentifier());
            currentJsonConfig.put("isActive", node.getProperty("wem:active").getBoolean());
            currentJsonConfig.put("displayStrategy", node.getPropertyAsString("wem:personalizationStrategy"));
            // For content placed under a page, this parent path is replaced below by the enclosing
            // page's path.
            currentJsonConfig.put("pagePath", node.getParent().getPath());
            currentJsonConfig.put("nodePath", node.getPath());
            currentJsonConfig.put("name", node.getName());
            currentJsonConfig.put("displayableName", node.getDisplayableName());
            currentJsonConfig.put("isJavaScriptRendering", node.hasProperty("wem:javascriptRender") && node.getProperty("wem:javascriptRender").getBoolean());

            if (node.hasProperty("wem:endsOn")) {
                currentJsonConfig.put("endsOn", new DateTime(node.getProperty("wem:endsOn").getDate()).toString());
            }
            if (node.hasProperty("wem:startsOn")) {
                currentJsonConfig.put("startsOn", new DateTime(node.getProperty("wem:startsOn").getDate()).toString());
            }

            JSONArray variants = new JSONArray();

            // The node type chooses the shape: any node that is not a jnt:page is treated as a
            // content personalization.
            if (!node.isNodeType("jnt:page")) {
                currentJsonConfig.put("type", "content");
                JCRNodeWrapper pageNode = JCRContentUtils.getParentOfType(node, "jnt:page");

                if (pageNode != null) {
                    currentJsonConfig.put("contentLocation", "in-web-page");
                    currentJsonConfig.put("pagePath", pageNode.getPath());
                } else {
                    currentJsonConfig.put("contentLocation", "in-content-folder");
                }

                List<JCRNodeWrapper> nodeChildren = JCRContentUtils.getChildrenOfType(node, "wemmix:editItem");
                JCRPropertyWrapper fallbackVariant = null;
                if(node.hasProperty("wem:fallbackVariant")) {
                    fallbackVariant = node.getProperty("wem:fallbackVariant");
                }
                for (JCRNodeWrapper child : nodeChildren) {
                    JSONObject variant = new JSONObject();
                    // A child is the fallback only when its identifier matches the node referenced
                    // by wem:fallbackVariant.
                    if (fallbackVariant != null && child.getIdentifier().equals(fallbackVariant.getNode().getIdentifier())) {
                        variant.put("isFallback", true);
                    } else {
                        variant.put("isFallback", false);
                    }

                    setVariantProperties(child, variant);

                    variants.put(variant);
                }
            } else {
                currentJsonConfig.put("type", "page");
                List<JCRNodeWrapper> nodeChildren = JCRContentUtils.getChildrenOfType(node, "wemnt:pageVariant");

                // Without a wem:position value the default variant goes to index 0.
                int positionDefaultVariant = 0;
                if(StringUtils.isNotEmpty(node.getPropertyAsString("wem:position"))) {
                    positionDefaultVariant = (int) node.getProperty("wem:position").getLong();
                }

                JSONObject defaultVariant = new JSONObject();
                defaultVariant.put("isDefault", true);
                setVariantProperties(node, defaultVariant);
                // JSONArray.put(index, value) pads with nulls up to the index or replaces what is
                // there. A default at position 2 gives [null, null, default].
                variants.put(positionDefaultVariant, defaultVariant);

                for (JCRNodeWrapper child : nodeChildren) {
                    JSONObject variant = new JSONObject();
                    variant.put("isDefault", false);

                    setVariantProperties(child, variant);

                    if(StringUtils.isNotEmpty(child.getPropertyAsString("wem:position"))) {
                        int variantPosition = (int) child.getProperty("wem:position").getLong();
                        // A child whose position equals an earlier entry's replaces that entry,
                        // including the default.
                        variants.put(variantPosition, variant);
                    } else {
                        // Children without a position are appended after the highest index filled
                        // so far.
                        variants.put(variant);
                    }
                }
            }

            currentJsonConfig.put("variants", variants);
            response.put("personalization", currentJsonConfig);
        }
        // This runs even when personalizationId is blank, so the response can hold only
        // publication data.
        WemUtils.addPublicationDataForNode(renderContext, session, workflowService, response, personalizationId);
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    /**
     * Fills id, names, types, path, filters, tab and inherited types on the given JSON object. It
     * is used for content variants, page variants and the page itself.
     */
    private void setVariantProperties(JCRNodeWrapper node, JSONObject variant) throws RepositoryException, org.json.JSONException {
        variant.put("id", node.getIdentifier());
        variant.put("name", node.getName());
        variant.put("displayableName", node.getDisplayableName());
        variant.put("nodeTypes", node.getNodeTypes());
        variant.put("path", node.getPath());

        JSONArray filters = new JSONArray();
        JSONObject condition = new JSONObject();

        if (node.hasProperty("wem:jsonFilter")) {
            String jsonFilter = node.getPropertyAsString("wem:jsonFilter");

            // This node has filters
            if (StringUtils.isNotBlank(jsonFilter)) {
                JSONObject filterObject = new JSONObject(jsonFilter);

                // Stored filters come in three shapes. An object with "type" is a single condition
                // wrapped as {"condition": obj}, and an object with "properties" is added as it
                // is.
                if(filterObject.has("type")) {
                    condition.put("condition", filterObject);
                    filters.put(condition);
                } else if(filterObject.has("properties")) {
                    filters.put(filterObject);
                } else {
                    // Any other object must hold a "filters" array, which replaces the list;
                    // without that key getJSONArray throws.
                    filters = new JSONObject(jsonFilter).getJSONArray("filters");
                }
            } else {
                // A blank or missing filter yields one entry with an empty condition, so filters
                // is never an empty array.
                condition.put("condition", new JSONObject());
                filters.put(condition);
            }
        } else {
            condition.put("condition", new JSONObject());
            filters.put(condition);
        }

        variant.put("filters", filters);

        if (node.hasProperty("wem:tab")) {
            variant.put("tab", node.getPropertyAsString("wem:tab"));
        } else {
            // A variant without wem:tab reports the tab "no-condition".
            variant.put("tab", "no-condition");
        }

        Set<String> inheritedNodeTypes = new HashSet<>();
        // The supertypes of all the node's types are merged into a set, so shared ancestors appear
        // once.
        for (String nodeType : node.getNodeTypes()) {
            ExtendedNodeType[] supertypes = NodeTypeRegistry.getInstance().getNodeType(nodeType).getSupertypes();
            for (ExtendedNodeType supertype : supertypes) {
                inheritedNodeTypes.add(supertype.getName());
            }
        }
        variant.put("inheritedNodeTypes", inheritedNodeTypes);
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }
}
