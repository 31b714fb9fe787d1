/*
 * Saves edits to personalized content that lives outside a page. It reads the JSON body, then
 * reorders and updates each listed variant under the personalized node, updates the node's own
 * properties, and removes the deleted variants. It then saves the session and hands the node to
 * PublicationService. Every node is looked up by JCR identifier in one session, so the single save
 * covers the reordering, the condition updates and the removals together.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.admin.Constants;
import org.selveno.modules.jexperience.admin.internal.services.PersonalizationService;
import org.selveno.modules.jexperience.services.PublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePersonalizationContentOutContext extends Action {

    public final static Logger logger = LoggerFactory.getLogger(UpdatePersonalizationContentOutContext.class);

    private PersonalizationService personalizationService;
    private PublicationService publicationService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource,
                                    JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject bodyJson = new JSONObject(IOUtils.toString(req.getReader()));
        JSONObject personalizationJson = bodyJson.getJSONObject(Constants.PERSONALIZATION);
        JCRNodeWrapper personalizedContent = session.getNodeByIdentifier(personalizationJson.getString(Constants.ID));
        response.put(Constants.STATUS, Constants.STATUS_UPDATED);
        // The variants value is read as a string and parsed again. The order of this array is the
        // order the variant nodes take under the personalized node.
        JSONArray variants = new JSONArray(personalizationJson.getString(Constants.VARIANTS));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            String variantId = variant.getString(Constants.ID);
            // An unknown identifier throws here, and the save below is never reached, so
            // reorderings already done in this loop are not persisted.
            JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
            // Ordering before null moves the child to the end of the child list, so handling each
            // variant in turn leaves them in array order. For example, with the array [B, A], B is
            // moved last and then A is moved last, giving ..., B, A.
            personalizedContent.orderBefore(variantNode.getName(), null);
            boolean isFallback = variant.getBoolean(Constants.IS_FALLBACK);
            if(isFallback) {
                // The node itself is stored on personalizationJson, which updateNodeProperties
                // reads just after the loop. If several variants are flagged, put overwrites the
                // earlier ones and the last flagged variant wins.
                personalizationJson.put(Constants.VARIANT_FALLBACK, variantNode);
            }
            personalizationService.updateNodeCondition(variantNode, variant);
        }
        personalizationService.updateNodeProperties(personalizedContent, personalizationJson);
        // Removals run only after the properties update, and each deleted entry needs nothing but
        // an id.
        JSONArray deletedVariants = new JSONArray(personalizationJson.getString(Constants.DELETED_VARIANTS));
        for (int i = 0; i < deletedVariants.length(); i++) {
            String variantId = deletedVariants.getJSONObject(i).getString(Constants.ID);
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }
        // Every change above is persisted before handleNodePublication runs. The publish and
        // withWorkflow values must be booleans in the body, or getBoolean throws after the save
        // has already happened.
        session.save();
        publicationService.handleNodePublication(personalizedContent,
                renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(),
                renderContext.getUILocale(), bodyJson.getBoolean(Constants.PUBLISH), bodyJson.getBoolean(Constants.WITH_WORKFLOW));
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
    }

    public void setPublicationService(PublicationService publicationService) {
        this.publicationService = publicationService;
    }

}
