/*
 * Creates or updates a wemnt:personalizedContent node from the 'personalization' object of a JSON
 * body, then saves it and hands it to publication. A non-blank id selects an existing node.
 * Otherwise a new one is created, either directly under a content folder or, for a page, around an
 * existing node that becomes its first variant. Variants are then ordered and given conditions,
 * properties are written through PersonalizationService and deleted variants are removed. One save
 * comes before the publication step, which the body's 'publish' and 'withWorkflow' flags drive.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.selveno.ajax.gwt.helper.PublicationHelper;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.WemUtils;
import org.selveno.modules.marketingfactory.admin.internal.services.PersonalizationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRPublicationService;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.selveno.services.workflow.WorkflowService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create or update a content associated to personalization data
 */
public class CreateOrUpdatePersonalizationContentOutContext extends Action {
    public static final Logger logger = LoggerFactory.getLogger(CreateOrUpdatePersonalizationContentOutContext.class);

    private PersonalizationService personalizationService;
    private JCRPublicationService publicationService;
    private WorkflowService workflowService;
    private PublicationHelper publicationHelper;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String,List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject bodyJson = new JSONObject(IOUtils.toString(req.getReader()));
        JSONObject personalizationJson = bodyJson.getJSONObject("personalization");

        JCRNodeWrapper personalizedContent = null;
        // pagePath names the context, a content folder or a page, and that decides how a new node
        // is created.
        JCRNodeWrapper contentNode = session.getNode(personalizationJson.getString("pagePath"));

        String personalizedContentId = personalizationJson.getString("id");
        // A blank id means create. The status reports which branch ran, and only the create branch
        // returns the new identifier.
        if (StringUtils.isNotBlank(personalizedContentId)) { // update
            personalizedContent = session.getNodeByIdentifier(personalizedContentId);
            response.put("status", "updated");
        } else { // create
            if (contentNode.isNodeType("jnt:contentFolder")) {
                // The name is generated from displayableName and made unique within the folder.
                personalizedContent = contentNode.addNode(JCRContentUtils.findAvailableNodeName(contentNode, JCRContentUtils.generateNodeName(personalizationJson.getString("displayableName"))), "wemnt:personalizedContent");
            } else if (contentNode.isNodeType("jnt:page")) {
                JCRNodeWrapper nodeParent = session.getNode(personalizationJson.getString("nodeParentPath"));
                JCRNodeWrapper nodeVariant = session.getNode(personalizationJson.getString("nodePath"));
                // Created under nodeParentPath, beside the node being personalized, so that the
                // move below can put that node inside it.
                personalizedContent = nodeParent.addNode(JCRContentUtils.findAvailableNodeName(nodeParent, JCRContentUtils.generateNodeName(personalizationJson.getString("displayableName"))), "wemnt:personalizedContent");
                // Must run while nodeVariant is still a sibling, so the new node takes its slot
                // before the move.
                if (nodeParent.getPrimaryNodeType().hasOrderableChildNodes()) {
                    nodeParent.orderBefore(personalizedContent.getName(), nodeVariant.getName());
                }
                // move node into new personalization node
                session.move(nodeVariant.getPath(), (personalizedContent).getPath() + "/" +nodeVariant.getName());
                // The moved node is recorded as the fallback in the JSON that updateNodeProperties
                // receives; a variant flagged isFallback below overwrites it.
                personalizationJson.put("variantFallback", nodeVariant);
            }

            response.put("status", "created");
            response.put("id", personalizedContent.getIdentifier());
        }

        // add/update variants
        JSONArray variants = new JSONArray(personalizationJson.getString("variants"));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            String variantId = variant.getString("id");
            JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
            // A null target moves the node to the end, so the listed variants end up in array
            // order after any unlisted children: children A, B, C with variants [C, A] end as B,
            // C, A.
            personalizedContent.orderBefore(variantNode.getName(), null);
            boolean isFallback = variant.getBoolean("isFallback");
            if (isFallback) {
                // If several variants are flagged, the last one in the array wins.
                personalizationJson.put("variantFallback", variantNode);
            }
            personalizationService.updateNodeCondition(variantNode, variant);
        }

        // update properties of the node
        personalizationService.updateNodeProperties(personalizedContent, personalizationJson);

        JSONArray deletedVariants = new JSONArray(personalizationJson.getString("deletedVariants"));
        for (int i = 0; i < deletedVariants.length(); i++) {
            // remove deleted variant
            String variantId = deletedVariants.getJSONObject(i).getString("id");
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }

        // One save covers creation, move, ordering, conditions, properties and removals;
        // publication runs only after it.
        session.save();

        // Publication uses the site's default language and its active live languages. Both flags
        // must be present, since getBoolean throws on a missing key.
        WemUtils.handleNodePublication(renderContext, session, publicationService, publicationHelper, workflowService, personalizedContent,  renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(), bodyJson.getBoolean("publish"), bodyJson.getBoolean("withWorkflow"));

        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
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
