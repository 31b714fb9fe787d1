/*
 * Saves edits to a personalized page. It updates the page node's properties from the JSON body and
 * removes deleted variants. It then walks the variant list: ids marked as new get a fresh page
 * variant, each variant gets its position and condition, and the default entry's condition is
 * applied to the page itself. One session save covers all of this, and PublicationService then
 * handles the page.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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

public class UpdatePersonalizationPage extends Action {

    public final static Logger logger = LoggerFactory.getLogger(UpdatePersonalizationPage.class);

    private PersonalizationService personalizationService;
    private PublicationService publicationService;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        JSONObject bodyJson = new JSONObject(IOUtils.toString(req.getReader()));
        JSONObject personalizationJson = bodyJson.getJSONObject(Constants.PERSONALIZATION);
        JCRNodeWrapper pageNode = session.getNodeByIdentifier(personalizationJson.getString(Constants.ID));
        personalizationService.updateNodeProperties(pageNode, personalizationJson);
        // Deleted variants are removed before the variant loop, each entry giving only an id.
        JSONArray deletedVariants = new JSONArray(personalizationJson.getString(Constants.DELETED_VARIANTS));
        for (int i = 0; i < deletedVariants.length(); i++) {
            String variantId = deletedVariants.getJSONObject(i).getString(Constants.ID);
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }
        JSONArray variants = new JSONArray(personalizationJson.getString(Constants.VARIANTS));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            // The default entry stands for the page itself. Its condition goes on pageNode, and it
            // gets neither a variant node nor a position.
            if (!variant.getBoolean(Constants.IS_DEFAULT)) {
                String variantId = variant.getString(Constants.ID);
                // An id with this prefix is not a stored identifier. In that case a new page
                // variant is added under the page, and its identifier replaces the prefixed one
                // for the lookup and updates that follow.
                if (StringUtils.startsWith(variantId, "wem-personalization-variant-")) {
                    variantId = personalizationService.addPageVariant(pageNode, pageNode, session, null).getIdentifier();
                }
                JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
                // The position is the index in the whole array, the default entry included. For
                // [default, v1, v2], v1 gets 1 and v2 gets 2, while index 0 goes to no variant
                // node.
                variantNode.setProperty("wem:position", i);
                personalizationService.updateNodeCondition(variantNode, variant);
            } else {
                personalizationService.updateNodeCondition(pageNode, variant);
            }
        }
        session.save();
        publicationService.handleNodePublication(pageNode, renderContext.getSite().getDefaultLanguage(),
                renderContext.getSite().getActiveLiveLanguages(), renderContext.getUILocale(),
                bodyJson.getBoolean(Constants.PUBLISH), bodyJson.getBoolean(Constants.WITH_WORKFLOW));
        // The status is set only after publication returns, and its value is created, where the
        // content action replies updated.
        response.put(Constants.STATUS, Constants.STATUS_CREATED);
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
    }

    public void setPublicationService(PublicationService publicationService) {
        this.publicationService = publicationService;
    }

}
