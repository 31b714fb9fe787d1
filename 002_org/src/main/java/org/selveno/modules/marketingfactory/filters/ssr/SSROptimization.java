/*
 * Handles one A/B test block. The constructor reads the start tag's "optimization" JSON attribute:
 * id, variants, goalId, controlVariant and variantsTraffic. populateContextRequest reuses the
 * variant stored for this test when it is still listed; otherwise it draws a traffic-weighted
 * random variant and adds an optimization test event. displayVariants keeps the resolved variant
 * and stores it for later requests. resolvedVariant is set only by populateContextRequest, so that
 * call must come first.
 */
package org.selveno.modules.marketingfactory.filters.ssr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.StartTag;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.render.RenderContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SSROptimization extends SSRExperience {

    private RenderContext renderContext;

    private String optimizationTestId;

    private List<String> variantIds = new ArrayList<>();

    private String controlVariantId;

    /**
     * Stays null when the JSON has no variantsTraffic key, and is passed to addVariant as it is.
     */
    private JSONObject variantsTraffic;

    private String goalId;

    private String resolvedVariant;

    /**
     * A missing or empty attribute leaves every field empty, so isValid returns false; a JSON
     * object without "id" makes getString throw, and the filter then drops the block.
     */
    SSROptimization(Element htmlElement, RenderContext renderContext) throws JSONException {
        super(htmlElement);
        this.renderContext = renderContext;
        StartTag startTag = htmlElement.getStartTag();
        String jsonOptimizationStr = startTag.getAttributeValue("optimization");
        if (StringUtils.isNotEmpty(jsonOptimizationStr)) {
            JSONObject jsonOptimization = new JSONObject(jsonOptimizationStr);
            optimizationTestId = jsonOptimization.getString("id");
            if (jsonOptimization.has("variants")) {
                JSONArray variantIdsArray = jsonOptimization.getJSONArray("variants");
                for (int i = 0; i < variantIdsArray.length(); i++) {
                    variantIds.add(variantIdsArray.getString(i));
                }
            }
            if (jsonOptimization.has("goalId")) {
                goalId = jsonOptimization.getString("goalId");
            }
            if (jsonOptimization.has("controlVariant")) {
                controlVariantId = jsonOptimization.getString("controlVariant");
            }
            if (jsonOptimization.has("variantsTraffic")) {
                variantsTraffic = jsonOptimization.getJSONObject("variantsTraffic");
            }
        }
    }

    @Override
    void populateContextRequest(List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) throws JSONException, RepositoryException {
        String previouslyResolvedVariantId = WemFunctions.getStoredOptimizationTestVariantId(renderContext.getRequest(), optimizationTestId);
        // A stored id that is no longer among the block's variants is ignored: a stored "v3" with
        // variants [v1, v2] leads to a new draw.
        if (previouslyResolvedVariantId != null && variantIds.contains(previouslyResolvedVariantId)) {
            resolvedVariant = previouslyResolvedVariantId;
        } else {
            List<WemFunctions.Variant> variants = new ArrayList<>();
            for (String variantId : variantIds) {
                WemFunctions.addVariant(variantId, variantsTraffic, variants);
            }
            resolvedVariant = WemFunctions.getRandomVariant(variants);
            // The event is sent only on a fresh draw, so a visitor with a valid stored variant
            // sends none.
            events.add(WemFunctions.buildOptimizationTestEvent(renderContext.getMainResource().getNode(), renderContext.getRequest(), renderContext.getSite().getSiteKey(), optimizationTestId, resolvedVariant, goalId));
        }
    }

    @Override
    void displayVariants(ContextResponse contextResponse, OutputDocument outputDocument) {
        // resolvedVariant is null when populateContextRequest never ran for this block or the draw
        // returned null.
        if (resolvedVariant != null) {
            displayVariants(Collections.singletonList(resolvedVariant), outputDocument);
            // The choice is stored after display on every resolved render, including when a stored
            // id was reused.
            WemFunctions.storeOptimizationTestVariantId(renderContext.getRequest(), resolvedVariant, optimizationTestId);
        } else {
            displayFallbackVariant(outputDocument);
        }
    }

    @Override
    void displayFallbackVariant(OutputDocument outputDocument) {
        if (StringUtils.isNotEmpty(controlVariantId)) {
            // The control id is not checked against the variant list; if no mf:ssrVariant element
            // has that id, the whole block is replaced by nothing.
            displayVariants(Collections.singletonList(controlVariantId), outputDocument);
        } else {
            cleanVariants(outputDocument);
        }
    }

    @Override
    boolean isValid() {
        // The id, goalId and at least one variant are required, while controlVariant and
        // variantsTraffic are optional.
        return !variantIds.isEmpty() && StringUtils.isNotEmpty(goalId) && StringUtils.isNotEmpty(optimizationTestId);
    }
}
