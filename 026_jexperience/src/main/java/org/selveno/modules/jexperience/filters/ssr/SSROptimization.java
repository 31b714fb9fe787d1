/*
 * Handles an optimization test found in server-side rendered HTML. The constructor reads the test
 * from the JSON in the element's optimization attribute. populateContextRequest then picks one
 * variant: it reuses a stored variant id that is still listed, or otherwise draws one by traffic
 * allocation and queues a test event. displayVariants shows that variant and stores it again, or
 * falls back when none was picked. The resolvedVariant field carries the choice between those
 * calls, so populateContextRequest must run first.
 */
package org.selveno.modules.jexperience.filters.ssr;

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
import org.selveno.modules.jexperience.tag.WemFunctions;
import org.selveno.services.render.RenderContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages SSR optimization displays.
 */
class SSROptimization extends SSRExperience {

    private String optimizationTestId;
    /**
     * Variant ids in the order of the JSON variants array; the list stays empty when the attribute
     * or the array is missing, which makes isValid false.
     */
    private List<String> variantIds = new ArrayList<>();
    private String controlVariantId;
    /**
     * Passed unchanged to WemFunctions.addVariant for every variant; it is null when the JSON has
     * no variantsTraffic key.
     */
    private JSONObject variantsTraffic;
    private String goalId;
    /**
     * Written by populateContextRequest and read by displayVariants; while it is null,
     * displayVariants goes to the fallback.
     */
    private String resolvedVariant;

    /**
     * Initializes an instance of {@link SSROptimization} extracting the optimization test information from the given
     * experience/SSR.
     *
     * @param htmlElement    the experience/SSR element as found in the HTML source.
     * @param renderContext  the current JCR rendering context.
     *
     * @throws JSONException in case of errors during the extraction of the optimization test.
     */
    SSROptimization(Element htmlElement, RenderContext renderContext) throws JSONException {
        super(htmlElement, renderContext);

        StartTag startTag = htmlElement.getStartTag();
        String jsonOptimizationStr = startTag.getAttributeValue("optimization");
        // With a missing or empty optimization attribute, every field keeps its default and the
        // instance is invalid. getString throws JSONException when id is absent, while variants,
        // goalId, controlVariant and variantsTraffic are optional.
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

    /**
     * {@inheritDoc}
     */
    @Override
    void populateContextRequest(List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) throws JSONException, RepositoryException {
        String previouslyResolvedVariantId = WemFunctions.getStoredOptimizationTestVariantId(renderContext.getRequest(), optimizationTestId);
        // A stored id is reused only if it is still one of this test's variants, so an id that is
        // no longer listed leads to a fresh draw. Reusing an id adds no event.
        if (previouslyResolvedVariantId != null && variantIds.contains(previouslyResolvedVariantId)) {
            resolvedVariant = previouslyResolvedVariantId;
        } else {
            // get the variant to display using traffic allocation
            List<WemFunctions.Variant> variants = new ArrayList<>();
            for (String variantId : variantIds) {
                WemFunctions.addVariant(variantId, variantsTraffic, variants);
            }

            // Only this fresh-draw branch adds an optimization test event, which carries the test
            // id, the drawn variant and the goal id.
            resolvedVariant = WemFunctions.getRandomVariant(variants);

            // register the optimization test event for the resolved variant
            events.add(WemFunctions.buildOptimizationTestEvent(renderContext.getMainResource().getNode(), renderContext.getRequest(), renderContext.getSite().getSiteKey(), optimizationTestId, resolvedVariant, goalId));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void displayVariants(ContextResponse contextResponse, OutputDocument outputDocument) {
        if (resolvedVariant != null) {
            displayVariants(Collections.singletonList(resolvedVariant), outputDocument);
            // Storing the shown id lets a later render of the same test reuse it at the check in
            // populateContextRequest.
            WemFunctions.storeOptimizationTestVariantId(renderContext.getRequest(), resolvedVariant, optimizationTestId);
        } else {
            displayFallbackVariant(outputDocument);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void displayFallbackVariant(OutputDocument outputDocument) {
        // A ce_preview request attribute that names one of this test's variants takes priority.
        // Otherwise the control variant is shown, and when neither applies, cleanVariants is
        // called.
        String ceForcedVariant = (String) renderContext.getRequest().getAttribute("ce_preview");
        if (ceForcedVariant != null && variantIds.contains(ceForcedVariant)) {
            displayVariants(Collections.singletonList(ceForcedVariant), outputDocument);
        } else {
            if (StringUtils.isNotEmpty(controlVariantId)) {
                displayVariants(Collections.singletonList(controlVariantId), outputDocument);
            } else {
                cleanVariants(outputDocument);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    boolean isValid() {
        // Requires at least one variant, a goal id and a test id, so a test without a goalId
        // attribute is never displayed through this path.
        return !variantIds.isEmpty() && StringUtils.isNotEmpty(goalId) && StringUtils.isNotEmpty(optimizationTestId);
    }
}
