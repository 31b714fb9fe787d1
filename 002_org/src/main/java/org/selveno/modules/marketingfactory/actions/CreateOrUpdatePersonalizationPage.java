/*
 * Applies a page personalization configuration from a JSON body to an existing page. It marks the
 * page with wemmix:personalizedPage, writes its properties, removes deleted variants, then creates
 * variants or updates their conditions. Changes are saved in one step, and the page is then handed
 * to publication according to the body's 'publish' and 'withWorkflow' flags.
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
 * Create/Update page variants related to a personalization configuration
 */
public class CreateOrUpdatePersonalizationPage extends Action {
    public static final Logger logger = LoggerFactory.getLogger(CreateOrUpdatePersonalizationPage.class);

    private PersonalizationService personalizationService;
    private JCRPublicationService publicationService;
    private WorkflowService workflowService;
    private PublicationHelper publicationHelper;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String,List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject bodyJson = new JSONObject(IOUtils.toString(req.getReader()));
        JSONObject personalizationJson = bodyJson.getJSONObject("personalization");

        JCRNodeWrapper pageNode = session.getNodeByIdentifier(personalizationJson.getString("id"));

        // The check means a page that cannot take the mixin is left without it instead of raising
        // an error.
        if (pageNode.canAddMixin("wemmix:personalizedPage")) {
            pageNode.addMixin("wemmix:personalizedPage");
        }

        // update properties of the node
        personalizationService.updateNodeProperties(pageNode, personalizationJson);

        // delete variants
        JSONArray deletedVariants = new JSONArray(personalizationJson.getString("deletedVariants"));
        for (int i = 0; i < deletedVariants.length(); i++) {
            // remove deleted variant
            String variantId = deletedVariants.getJSONObject(i).getString("id");
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }

        JSONArray variants = new JSONArray(personalizationJson.getString("variants"));

        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            // The default entry stands for the page itself, so its condition is written on
            // pageNode instead of on a variant.
            if(!variant.getBoolean("isDefault")) {
                String variantId = variant.getString("id");

                // An id with this prefix marks a variant not yet stored; a variant is created from
                // the page and its real identifier replaces the placeholder.
                if (StringUtils.startsWith(variantId, "wem-personalization-variant-")) {
                    // create
                    String variantName = pageNode.getName();
                    variantId = personalizationService.addPageVariant(pageNode, variantName, session).getIdentifier();
                }

                JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
                // The position is the index in the full array, default entry included: for
                // [default, new, existing] the new variant gets 1 and the existing one 2.
                variantNode.setProperty("wem:position", i);
                personalizationService.updateNodeCondition(variantNode, variant);
            } else {
                personalizationService.updateNodeCondition(pageNode, variant);
            }
        }

        // One save covers the mixin, properties, removals, new variants and conditions before
        // publication starts.
        session.save();

        WemUtils.handleNodePublication(renderContext, session, publicationService, publicationHelper, workflowService, pageNode,  renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(), bodyJson.getBoolean("publish"), bodyJson.getBoolean("withWorkflow"));

        // The status is 'created' on every successful run, whether variants were added or only
        // updated.
        response.put("status", "created");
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
