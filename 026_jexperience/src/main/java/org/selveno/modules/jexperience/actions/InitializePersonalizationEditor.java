/*
 * Builds the JSON model a personalization editor starts from, for the node named by the "id" field
 * of the JSON request body. General settings come first: active flag, strategy, control group,
 * dates and JavaScript rendering. Variants are added next. For content, they are the
 * wemmix:editItem children, flagged against the wem:controlVariant reference. For a page, the page
 * itself is the default variant at its stored position, and its wemnt:pageVariant children go at
 * theirs. setVariantProperties fills each variant and turns the stored wem:jsonFilter into a
 * uniform "filters" array. Publication data is added whatever the id, and the reply is status 200.
 */
package org.selveno.modules.jexperience.actions;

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
import org.selveno.modules.jexperience.WemUtils;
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
    public ActionResult doExecute(final HttpServletRequest req, final RenderContext renderContext, final Resource resource,
                                  final JCRSessionWrapper session, final Map<String, List<String>> parameters, final URLResolver urlResolver) throws Exception {

        JSONObject response = new JSONObject();
        // org.json's getString throws when "id" is missing from the body, so only a present but
        // blank id skips the model.
        final JSONObject jsonConfig = new JSONObject(IOUtils.toString(req.getReader()));
        final String personalizationId = jsonConfig.getString("id");
        if (StringUtils.isNotBlank(personalizationId)) {
            final JCRNodeWrapper node = session.getNodeByIdentifier(personalizationId);
            // Build initial model
            JSONObject currentJsonConfig = new JSONObject();
            currentJsonConfig.put("id", node.getIdentifier());
            // wem:active is read without a hasProperty check, so the node must carry it.
            currentJsonConfig.put("isActive", node.getProperty("wem:active").getBoolean());
            currentJsonConfig.put("displayStrategy", node.getPropertyAsString("wem:personalizationStrategy"));

            // A missing flag counts as false, whereas a missing percentage below leaves the key
            // out entirely.
            boolean controlGroupActivated = node.hasProperty("wem:persoControlGroupActive") && node
                    .getProperty("wem:persoControlGroupActive").getBoolean();
            currentJsonConfig.put("controlGroupActivated", controlGroupActivated);

            if (node.hasProperty("wem:persoControlGroupPercentage")) {
                currentJsonConfig.put("controlGroupPercentage", node.getProperty("wem:persoControlGroupPercentage").getDouble());
            }

            boolean controlGroupSessionStorage = node.hasProperty("wem:persoControlGroupSessionStorage") && node
                    .getProperty("wem:persoControlGroupSessionStorage").getBoolean();
            currentJsonConfig.put("controlGroupSessionStorage", controlGroupSessionStorage);

            // For content placed in a page, this is overwritten below with the nearest jnt:page
            // ancestor's path.
            currentJsonConfig.put("pagePath", node.getParent().getPath());
            currentJsonConfig.put("nodePath", node.getPath());
            currentJsonConfig.put("name", node.getName());
            currentJsonConfig.put("displayableName", node.getDisplayableName());
            currentJsonConfig.put("isJavaScriptRenderDisabled", !node.isNodeType("wemmix:javascriptDisplayable"));
            currentJsonConfig.put("isJavaScriptRendering", node.hasProperty("wem:javascriptRender") && node
                    .getProperty("wem:javascriptRender").getBoolean());
            if (node.hasProperty("wem:endsOn")) {
                currentJsonConfig.put("endsOn", new DateTime(node.getProperty("wem:endsOn").getDate()).toString());
            }
            if (node.hasProperty("wem:startsOn")) {
                currentJsonConfig.put("startsOn", new DateTime(node.getProperty("wem:startsOn").getDate()).toString());
            }
            JSONArray variants = new JSONArray();
            // Only the jnt:page type decides between the page and content shapes.
            if (!node.isNodeType("jnt:page")) {
                currentJsonConfig.put("type", "content");
                // The fallback selector is offered for every content personalization except a
                // personalized list.
                currentJsonConfig.put("activateVariantFallbackSelector", !node.isNodeType("wemmix:personalizedList"));

                // We check if the content is displayed in a page. i.e. an in-web-page content or an in-content-folder one
                JCRNodeWrapper pageNode = JCRContentUtils.getParentOfType(node, "jnt:page");
                if (pageNode != null) {
                    currentJsonConfig.put("contentLocation", "in-web-page");
                    currentJsonConfig.put("pagePath", pageNode.getPath());
                } else {
                    currentJsonConfig.put("contentLocation", "in-content-folder");
                }

                List<JCRNodeWrapper> nodeChildren = JCRContentUtils.getChildrenOfType(node, "wemmix:editItem");
                JCRPropertyWrapper fallbackVariant = null;
                if (node.hasProperty("wem:controlVariant")) {
                    fallbackVariant = node.getProperty("wem:controlVariant");
                }
                for (JCRNodeWrapper child : nodeChildren) {
                    JSONObject variant = new JSONObject();
                    // A child is the fallback when its identifier matches the node that
                    // wem:controlVariant references. The reference is resolved again for each
                    // child.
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
                // add default variant at position
                int positionDefaultVariant = 0;
                if (StringUtils.isNotEmpty(node.getPropertyAsString("wem:position"))) {
                    positionDefaultVariant = (int) node.getProperty("wem:position").getLong();
                }

                JSONObject defaultVariant = new JSONObject();
                defaultVariant.put("isDefault", true);
                setVariantProperties(node, defaultVariant);

                // org.json's put(index, value) pads with nulls up to the index, and it replaces an
                // entry already there. For example, default position 2 on an empty array gives
                // [null, null, default]. A child at position 0 then fills index 0, while a child
                // at position 2 would replace the default.
                variants.put(positionDefaultVariant, defaultVariant);

                for (JCRNodeWrapper child : nodeChildren) {
                    JSONObject variant = new JSONObject();
                    variant.put("isDefault", false);
                    setVariantProperties(child, variant);
                    if (StringUtils.isNotEmpty(child.getPropertyAsString("wem:position"))) {
                        int variantPosition = (int) child.getProperty("wem:position").getLong();
                        variants.put(variantPosition, variant);
                    } else {
                        // Children without a position are appended after whatever the positioned
                        // puts have already filled.
                        variants.put(variant);
                    }
                }
            }
            currentJsonConfig.put("variants", variants);
            response.put("personalization", currentJsonConfig);
        }
        // This runs outside the id check, so it is also called when the id is blank and no
        // "personalization" key was added.
        WemUtils.addPublicationDataForNode(renderContext, session, workflowService, response, personalizationId);
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    /**
     * Writes the identity fields, the "filters" array, the "tab" and the inherited supertypes of
     * one variant node into the given object. Filters have four cases. A missing or blank
     * wem:jsonFilter gives [{"condition": {}}]. An object with "type" is a legacy condition,
     * wrapped as [{"condition": obj}]. An object whose "properties" holds scoringPlans or
     * interests is put whole as the only entry. Any other object must carry a "filters" array,
     * which is used directly.
     */
    private void setVariantProperties(JCRNodeWrapper node, JSONObject variant) throws RepositoryException, JSONException {
        variant.put("id", node.getIdentifier());
        variant.put("name", node.getName());
        variant.put("displayableName", node.getDisplayableName());
        variant.put("nodeTypes", node.getNodeTypes());
        variant.put("path", node.getPath());

        JSONArray filters = new JSONArray();
        JSONObject condition = new JSONObject();
        if (node.hasProperty("wem:jsonFilter")) {
            String jsonFilter = node.getPropertyAsString("wem:jsonFilter");
            if (StringUtils.isNotBlank(jsonFilter)) {
                // Parsing fails with JSONException if the stored string is not a JSON object.
                final JSONObject jsonFilterObject = new JSONObject(jsonFilter);
                if (jsonFilterObject.has("type")) {
                    // legacy format: the filter is a single condition
                    condition.put("condition", jsonFilterObject);
                    filters.put(condition);
                } else {
                    // format can be scoring plan or interests
                    if (jsonFilterObject.has("properties") && (jsonFilterObject.getJSONObject("properties").has("scoringPlans") || jsonFilterObject.getJSONObject("properties").has("interests"))) {
                        // keep property of the scoring plan
                        filters.put(jsonFilterObject);
                    } else {
                        // new format and rules
                        filters =  jsonFilterObject.getJSONArray("filters");
                    }
                }
            }else {
                // if current filter is empty, add an empty condition by default
                condition.put("condition", new JSONObject());
                filters.put(condition);
            }
        } else {
            // if property is not present, add an empty condition by default
            condition.put("condition", new JSONObject());
            filters.put(condition);
        }

        variant.put("filters", filters);
        if (node.hasProperty("wem:tab")) {
            variant.put("tab", node.getPropertyAsString("wem:tab"));
        } else {
            // Variants without a stored tab are shown in the "no-condition" tab.
            variant.put("tab", "no-condition");
        }

        Set<String> inheritedNodeTypes = new HashSet<String>();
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
