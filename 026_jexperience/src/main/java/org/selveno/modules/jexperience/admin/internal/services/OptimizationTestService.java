package org.selveno.modules.jexperience.admin.internal.services;

import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.services.PublicationService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;

/**
 * Applies an edited optimization test, sent as JSON, to a content node or a page. Changes are
 * saved and then handed to the publication service.
 */
public class OptimizationTestService {

    private PublicationService publicationService;
    private PersonalizationService personalizationService;

    /**
     * Update an optimization test node
     *
     * @param renderContext the render context to retrieve the site and the language
     * @param session       the JCR session to perform changes
     * @param bodyJson      the JSON object containing the optimization test properties
     * @return a JSON object corresponding to the status of the operation
     */
    public JSONObject updateOptimizationTest(RenderContext renderContext, JCRSessionWrapper session, JSONObject bodyJson) throws RepositoryException, JSONException, SchedulerException {
        // Only "content" and "page" are accepted. Any other value throws IllegalStateException
        // before any node is read or changed.
        String type = bodyJson.getString("type"); // either content or page

        JSONObject result;
        switch (type) {
            case "content":
                result = updateOptimizationTestContent(renderContext, session, bodyJson);
                break;
            case "page":
                result = updateOptimizationTestPage(renderContext, session, bodyJson);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
        return result;
    }

    /**
     * Update an optimization test of a content
     *
     * @param renderContext the render context to retrieve the site and the language
     * @param session       the JCR session to perform changes
     * @param bodyJson      the JSON object containing the optimization test properties
     * @return a JSON object corresponding to the status of the operation
     */
    private JSONObject updateOptimizationTestContent(RenderContext renderContext, JCRSessionWrapper session, JSONObject bodyJson) throws RepositoryException, JSONException, SchedulerException {
        JSONObject optimizationTestJson = bodyJson.getJSONObject("optimization");
        JSONObject response = new JSONObject();
        JSONObject variantsTrafficJson = new JSONObject();

        // The tested content node is also the node that receives the test properties in
        // updateConfigNode.
        JCRNodeWrapper optimizedContent = session.getNodeByIdentifier(optimizationTestJson.getString("id"));
        response.put("status", "updated");

        // "variants" holds an array serialized as a string, not a JSON array, so it is parsed
        // again here.
        JSONArray variants = new JSONArray(optimizationTestJson.getString("variants"));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            String variantId = variant.getString("id");
            // Content variants are never created here. Each entry must already carry "id" and
            // "isControlVariant", or the getters throw JSONException.
            boolean isControlVariant = variant.getBoolean("isControlVariant");

            if (isControlVariant) {
                JCRNodeWrapper variantNode = session.getNodeByIdentifier(variantId);
                // The node object is put into the JSON only so that updateConfigNode can cast it
                // back and store a reference. If several variants are flagged as control, the last
                // one wins.
                optimizationTestJson.put("controlVariant", variantNode);
            }

            // Allocations are copied as sent and keyed by variant identifier, e.g.
            // {"id1":50,"id2":50}. They are not checked or summed.
            variantsTrafficJson.put(variantId, variant.get("allocation"));
        }
        optimizationTestJson.put("variantsTraffic", variantsTrafficJson);

        updateConfigNode(optimizationTestJson, optimizedContent, "content");

        // "deletedVariants" is also a serialized array. An unknown identifier throws before the
        // save below, so none of this request's changes are saved.
        JSONArray deletedVariants = new JSONArray(optimizationTestJson.getString("deletedVariants"));

        for (int i = 0; i < deletedVariants.length(); i++) {
            String variantId = deletedVariants.getJSONObject(i).getString("id");
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }

        // This is the only save for the content case, so every change above is persisted together.
        session.save();

        // Publication runs after the save so that it sees the updated properties. The body must
        // contain the "publish" and "withWorkflow" booleans.
        publicationService.handleNodePublication(optimizedContent, renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(), renderContext.getUILocale(), bodyJson.getBoolean("publish"), bodyJson.getBoolean("withWorkflow"));

        return response;
    }

    /**
     * Update an optimization test of a page
     *
     * @param renderContext the render context to retrieve the site and the language
     * @param session       the JCR session to perform changes
     * @param bodyJson      the JSON object containing the optimization test properties
     * @return a JSON object corresponding to the status of the operation
     */
    private JSONObject updateOptimizationTestPage(RenderContext renderContext, JCRSessionWrapper session, JSONObject bodyJson) throws RepositoryException, JSONException, SchedulerException {
        // Unlike content, the page is located by path rather than by identifier.
        JSONObject optimizationTestJson = bodyJson.getJSONObject("optimization");
        JSONObject response = new JSONObject();
        JCRNodeWrapper optimizedPage = session.getNode(optimizationTestJson.getString("pagePath"));
        JSONObject variantsTrafficJson = new JSONObject();

        response.put("status", "updated");

        JSONArray variants = new JSONArray(optimizationTestJson.getString("variants"));
        for (int i = 0; i < variants.length(); i++) {
            JSONObject variant = variants.getJSONObject(i);
            JCRNodeWrapper variantNode;

            // A variant without "id" is new. It is built from the page itself and saved at once by
            // addPageVariant, so it persists even if a later step fails.
            if (!variant.has("id")) {
                variantNode = personalizationService.addPageVariant(optimizedPage, optimizedPage, session, null);
            } else {
                variantNode = session.getNodeByIdentifier(variant.getString("id"));
            }

            if (variant.getBoolean("isControlVariant")) {
                optimizationTestJson.put("controlVariant", variantNode);
            }
            // The key is read from the node so that newly created variants are keyed by their
            // generated identifier.
            variantsTrafficJson.put(variantNode.getIdentifier(), variant.get("allocation"));
        }
        optimizationTestJson.put("variantsTraffic", variantsTrafficJson);

        updateConfigNode(optimizationTestJson, optimizedPage, "page");
        JSONArray deletedVariants = new JSONArray(optimizationTestJson.getString("deletedVariants"));

        for (int i = 0; i < deletedVariants.length(); i++) {
            String variantId = deletedVariants.getJSONObject(i).getString("id");
            JCRNodeWrapper variant = session.getNodeByIdentifier(variantId);
            variant.remove();
        }

        session.save();

        publicationService.handleNodePublication(optimizedPage, renderContext.getSite().getDefaultLanguage(), renderContext.getSite().getActiveLiveLanguages(), renderContext.getUILocale(), bodyJson.getBoolean("publish"), bodyJson.getBoolean("withWorkflow"));
        // The identifier returned is the page's, not a variant's.
        response.put("id", optimizedPage.getIdentifier());

        return response;
    }

    /**
     * Update properties of an optimization test node
     * @param optimizationTestJson the Json object containing the test properties
     * @param configNode the node on which properties should be set
     * @param type either content or page
     * @throws RepositoryException
     * @throws JSONException
     */
    private void updateConfigNode(JSONObject optimizationTestJson, JCRNodeWrapper configNode, String type) throws RepositoryException, JSONException {
        // A type other than "content" or "page" skips the switch but still writes the shared
        // properties below.
        switch (type) {
            case "content":
                // Title and JavaScript rendering are written only for content, so a page's title
                // is left unchanged.
                configNode.setProperty("jcr:title", optimizationTestJson.getString("displayableName"));

                if (optimizationTestJson.has("controlVariant")) {
                    configNode.setProperty("wem:controlVariant", (JCRNodeWrapper) optimizationTestJson.get("controlVariant"));
                }

                configNode.setProperty("wem:javascriptRender", optimizationTestJson.getBoolean("isJavaScriptRendering"));
                configNode.setProperty("wem:variantsTraffic", optimizationTestJson.get("variantsTraffic").toString());
                break;
            case "page":
                if (optimizationTestJson.has("controlVariant")) {
                    configNode.setProperty("wem:controlVariant", (JCRNodeWrapper) optimizationTestJson.get("controlVariant"));
                }

                configNode.setProperty("wem:variantsTraffic", optimizationTestJson.get("variantsTraffic").toString());
                break;
        }
        configNode.setProperty("wem:active", optimizationTestJson.getBoolean("isActive"));
        configNode.setProperty("wem:testEndStrategy", optimizationTestJson.getString("testEndStrategy"));

        // "goalId" must be present. A blank value keeps the stored goal instead of clearing it.
        if (StringUtils.isNotBlank(optimizationTestJson.getString("goalId"))) {
            configNode.setProperty("wem:goalId", optimizationTestJson.getString("goalId"));
        }

        // An absent value, a blank value or the literal text "null" clears the date. The property
        // is removed only if it already exists.
        if (optimizationTestJson.has("startsOn") && StringUtils.isNotBlank(optimizationTestJson.getString("startsOn")) && !optimizationTestJson.getString("startsOn").equals("null")) {
            configNode.setProperty("wem:startsOn", optimizationTestJson.getString("startsOn"));
        } else if (configNode.hasProperty("wem:startsOn")) {
            configNode.setProperty("wem:startsOn", (Value) null);
        }

        if (optimizationTestJson.has("endsOn") && StringUtils.isNotBlank(optimizationTestJson.getString("endsOn")) && !optimizationTestJson.getString("endsOn").equals("null")) {
            configNode.setProperty("wem:endsOn", optimizationTestJson.getString("endsOn"));
        } else if (configNode.hasProperty("wem:endsOn")) {
            configNode.setProperty("wem:endsOn", (Value) null);
        }

        // An absent, blank or "null" maxHits is stored as 0 rather than removed, unlike the dates
        // above.
        if (optimizationTestJson.has("maxHits") && StringUtils.isNotBlank(optimizationTestJson.getString("maxHits")) && !optimizationTestJson.getString("maxHits").equals("null")) {
            configNode.setProperty("wem:maxHits", optimizationTestJson.getLong("maxHits"));
        } else {
            configNode.setProperty("wem:maxHits", 0L);
        }
    }

    public void setPublicationService(PublicationService publicationService) {
        this.publicationService = publicationService;
    }

    public void setPersonalizationService(PersonalizationService personalizationService) {
        this.personalizationService = personalizationService;
    }

}
