/*
 * Creates or updates optimization test nodes in the content repository from a JSON request body
 * and returns a JSON object with a status and the node id. The entry method dispatches on the
 * body's "type": both template kinds are stored under the site's
 * marketing-factory/optimization-test-config path. For the content kind, the test node wraps its
 * content variants, a traffic allocation is recorded per variant, removed variants are deleted,
 * and the node is saved and handed to WemUtils for publication. The three services set through the
 * setters are used only by that content path.
 */
package org.selveno.modules.marketingfactory.admin.internal.services;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.selveno.ajax.gwt.client.service.GWTSelvenoServiceException;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.workflow.WorkflowService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;

public class OptimizationTestService {

    private JCRPublicationService publicationService;
    private WorkflowService workflowService;
    private PublicationHelper publicationHelper;

    public JSONObject createOrUpdateOptimizationTest(RenderContext renderContext, Resource resource, JCRSessionWrapper session, JSONObject bodyJson) throws RepositoryException, JSONException, GWTSelvenoServiceException, SchedulerException {

        JSONObject result = new JSONObject();
        String type = bodyJson.getString("type");
        // An unrecognised type matches no case and returns an empty JSON object; a missing "type"
        // key makes getString throw JSONException.
        switch (type){
            case("pageTemplate"):
                result = createOrUpdateOptimizationTestTemplateType(renderContext,resource,session,bodyJson, "wemnt:optimizationPageTemplate");
                break;
            case("contentTemplate"):
                result = createOrUpdateOptimizationTestTemplateType(renderContext,resource,session,bodyJson,"wemnt:optimizationContentTemplate");
                break;
            case("content"):
                result = createOrUpdateOptimizationTestContent(renderContext,session,bodyJson);
                break;
        }
        return result;
    }

    /**
     * An existing test is found by its "id"; otherwise a new wemnt:optimizationTest node is
     * created either inside a content folder or around an existing node. Variants and allocations
     * are then applied, deleted variants are removed, the session is saved, and publication runs
     * only after the save.
     */
    private JSONObject createOrUpdateOptimizationTestContent(RenderContext renderContext, JCRSessionWrapper session, JSONObject bodyJson) throws RepositoryException, JSONException, GWTSelvenoServiceException, SchedulerException {
        JSONObject optimizationTestJson = bodyJson.getJSONObject("optimization");
        JSONObject response = new JSONObject();
        String optimizedContentId;
        JSONObject variantsTrafficJson = new JSONObject();

        JCRNodeWrapper optimizedContent;
        optimizedContentId = optimizationTestJson.getString("id");
        // A non-blank id means update: the response carries only the "updated" status and no id.
        if(StringUtils.isNotBlank(optimizedContentId)){
            optimizedContent = session.getNodeByIdentifier(optimizedContentId);
            response.put("status", "updated");
        }else{
            // create new optimization test from existing node
            JCRNodeWrapper contentNode = session.getNode(optimizationTestJson.getString("pagePath"));
            // A content folder gets the test node as a new child named from displayableName, using
            // a name not already taken there.
            if(contentNode.isNodeType("jnt:contentFolder")){
                // we create folder
                optimizedContent = contentNode.addNode(JCRContentUtils.findAvailableNodeName(contentNode, JCRContentUtils.generateNodeName(optimizationTestJson.getString("displayableName"))), "wemnt:optimizationTest");
            }else{
                // we convert node into folder
                JCRNodeWrapper nodeParent = session.getNode(optimizationTestJson.getString("nodeParentPath"));
                JCRNodeWrapper nodeVariant = session.getNode(optimizationTestJson.getString("nodePath"));
                optimizedContent= nodeParent.addNode(JCRContentUtils.findAvailableNodeName(nodeParent, JCRContentUtils.generateNodeName(optimizationTestJson.getString("displayableName"))), "wemnt:optimizationTest");
                // force position
                if(nodeParent.getPrimaryNodeType().hasOrderableChildNodes()){
                    // Moves the new test node to the variant's position before the variant is
                    // moved into it, so the test takes its slot; with children [a, b, c] and
                    // variant b, appended t becomes [a, t, b, c], and after the move [a, t, c].
                    nodeParent.orderBefore(optimizedContent.getName(),nodeVariant.getName());
                }
                session.move(nodeVariant.getPath(), optimizedContent.getPath()+"/"+nodeVariant.getName());
                optimizationTestJson.put("controlVariant", nodeVariant);
                // convert node into variant
                variantsTrafficJson.put(nodeVariant.getIdentifier(),100);
            }
            response.put("status", "created");
            response.put("id", optimizedContent.getIdentifier());
        }

        // "variants" is a JSON-encoded string, not a nested array, so it is parsed here; every
        // listed id must resolve to a node.
        JSONArray variants = new JSONArray(optimizationTestJson.getString("variants"));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            String variantId = variant.getString("id");
            JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
            boolean isControlVariant = variant.getBoolean("isControlVariant");
            if (isControlVariant) {
                // A later variant flagged as control replaces any earlier one, including the node
                // moved in above.
                optimizationTestJson.put("controlVariant",variantNode);
            }
            variantsTrafficJson.put(variantId,variant.get("allocation"));
        }
        optimizationTestJson.put("variantsTraffic", variantsTrafficJson);
        WemUtils.updateConfigNode(optimizationTestJson, optimizedContent, "content");

        // Delete removed experiment from content experiment
        JSONArray deletedVariants = new JSONArray(optimizationTestJson.getString("deletedVariants"));
        for(int i=0; i < deletedVariants.length() ; i++){
            String variantId = deletedVariants.getJSONObject(i).getString("id");
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }
        session.save();

        WemUtils.handleNodePublication(renderContext, session, publicationService, publicationHelper, workflowService, optimizedContent, renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(), bodyJson.getBoolean("publish"), bodyJson.getBoolean("withWorkflow"));
        return response;
    }

    /**
     * Template tests live under site/marketing-factory/optimization-test-config, and getOrAddPath
     * creates both levels if they are missing. The node type passed in decides whether the config
     * is written as "pageTemplate" or "contentTemplate".
     */
    private JSONObject createOrUpdateOptimizationTestTemplateType(RenderContext renderContext, Resource resource,  JCRSessionWrapper session, JSONObject bodyJson, String templateType) throws RepositoryException, JSONException {
        JSONObject optimizationTestJson = bodyJson.getJSONObject("optimization");

        JCRNodeWrapper site = renderContext.getSite();

        JCRNodeWrapper marketingFactoryNode = JCRContentUtils.getOrAddPath(session, site, "marketing-factory", "wemnt:marketingFactory");
        JCRNodeWrapper optimizationTestsConfigNode = JCRContentUtils.getOrAddPath(session, marketingFactoryNode, "optimization-test-config", "wemnt:optimizationTestConfig");

        JSONObject response = new JSONObject();

        JCRNodeWrapper optimizationTestNode;
        String identifier = optimizationTestJson.getString("id");
        if (StringUtils.isNotBlank(identifier)) {
            // The lookup uses the session of the rendered resource's node, not the session
            // parameter that is saved below.
            optimizationTestNode = resource.getNode().getSession().getNodeByIdentifier(identifier);
            // When the stored node has a different type, nothing is updated or renamed and the
            // response holds only the id.
            if (!optimizationTestNode.isNodeType(templateType)) {
                // Cannot change node type !
            } else {
                WemUtils.updateConfigNode(optimizationTestJson, optimizationTestNode, templateType.equals("wemnt:optimizationPageTemplate")?"pageTemplate":"contentTemplate");
                String nodeName = JCRContentUtils.generateNodeName(optimizationTestJson.getString("name"));
                // A rename happens only when the name generated from "name" differs, and then
                // takes a free name under the config folder.
                if (!optimizationTestNode.getName().equals(nodeName)) {
                    nodeName = JCRContentUtils.findAvailableNodeName(optimizationTestsConfigNode, nodeName);
                    optimizationTestNode.rename(nodeName);
                }
                response.put("status","updated");
            }
        } else {
            // New nodes are named from "displayableName", while updates rename from "name".
            String nodeName = JCRContentUtils.findAvailableNodeName(optimizationTestsConfigNode, JCRContentUtils.generateNodeName(optimizationTestJson.getString("displayableName")));

            optimizationTestNode = optimizationTestsConfigNode.addNode(nodeName, templateType);
            // The new node's identifier is written into the JSON before updateConfigNode, so the
            // stored config carries the node's own id.
            optimizationTestJson.put("id", optimizationTestNode.getIdentifier());
            WemUtils.updateConfigNode(optimizationTestJson, optimizationTestNode, templateType.equals("wemnt:optimizationPageTemplate")?"pageTemplate":"contentTemplate");
            response.put("status","created");
        }

        session.save();
        response.put("id",optimizationTestNode.getIdentifier());
        return response;
    }


    public void setPublicationService(JCRPublicationService publicationService) {
        this.publicationService = publicationService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setPublicationHelper(PublicationHelper publicationHelper) {
        this.publicationHelper = publicationHelper;
    }
}
