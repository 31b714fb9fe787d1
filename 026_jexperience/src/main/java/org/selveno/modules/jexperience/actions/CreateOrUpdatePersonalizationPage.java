/*
 * Saves a page's personalization settings from a JSON request body and then hands the page to
 * publication. The page is found by the id in the "personalization" object and gets the
 * personalized-page mixin, and its properties are updated. Variants listed for deletion are
 * removed first. Each remaining non-default variant is then created if needed, numbered and given
 * its condition, while the default variant's condition is stored on the page itself. All changes
 * are saved in one call before publishing, and the reply is a 200 with status "created".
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

/**
 * Both services are injected through the setters below and must be set before doExecute runs.
 */
public class CreateOrUpdatePersonalizationPage extends Action {
    public static final Logger logger = LoggerFactory.getLogger(CreateOrUpdatePersonalizationPage.class);
    private PersonalizationService personalizationService;
    private PublicationService publicationService;


    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        JSONObject response = new JSONObject();
        // The whole request body is read as text. getJSONObject throws a JSONException when the
        // "personalization" key is absent, so nothing is changed for such a body.
        JSONObject bodyJson = new JSONObject(IOUtils.toString(req.getReader()));
        JSONObject personalizationJson = bodyJson.getJSONObject("personalization");

        JCRNodeWrapper pageNode = session.getNodeByIdentifier(personalizationJson.getString("id"));
        // The mixin is added only when the repository reports that it can be, so saving an already
        // personalized page again goes through this step without error.
        if (pageNode.canAddMixin("wemmix:personalizedPage")) {
            pageNode.addMixin("wemmix:personalizedPage");
        }

        personalizationService.updateNodeProperties(pageNode, personalizationJson);

        // "deletedVariants" holds a JSON array encoded as a string, so it is parsed separately,
        // and each entry needs an "id". Deletions run before the variant loop, which then sees
        // only the remaining nodes.
        JSONArray deletedVariants = new JSONArray(personalizationJson.getString("deletedVariants"));
        for (int i = 0; i < deletedVariants.length(); i++) {
            String variantId = deletedVariants.getJSONObject(i).getString("id");
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }

        JSONArray variants = new JSONArray(personalizationJson.getString("variants"));
        // The stored position is the index in the submitted array, default entry included. With
        // the default at index 0, the next two variants get positions 1 and 2.
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            if (!variant.getBoolean("isDefault")) {
                String variantId = variant.getString("id");
                // Variants not yet persisted carry a temporary client-side id
                if (StringUtils.startsWith(variantId, "wem-personalization-variant-")) {
                    pageNode.getName();
                    // The new node's identifier replaces the temporary one, so the lookup below
                    // finds the node just created.
                    variantId = personalizationService.addPageVariant(pageNode, pageNode, session, null).getIdentifier();
                }
                JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
                variantNode.setProperty("wem:position", i);
                personalizationService.updateNodeCondition(variantNode, variant);
            } else {
                // The default variant has no node of its own, so its condition is written on the
                // page node.
                personalizationService.updateNodeCondition(pageNode, variant);
            }
        }

        session.save();
        // "publish" and "withWorkflow" must be present in the body, or getBoolean throws after the
        // session has already been saved.
        publicationService.handleNodePublication(pageNode, renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(), renderContext.getUILocale(), bodyJson.getBoolean("publish"), bodyJson.getBoolean("withWorkflow"));
        response.put("status", "created");
        // The status is "created" for new and updated pages alike.
        return new ActionResult(HttpServletResponse.SC_OK, null, response);
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
    }

    public void setPublicationService(PublicationService publicationService) {
        this.publicationService = publicationService;
    }
}
