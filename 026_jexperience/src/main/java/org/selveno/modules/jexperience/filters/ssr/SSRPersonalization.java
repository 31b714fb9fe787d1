/*
 * Handles a personalization found in server-side rendered HTML. The constructor deserializes a
 * personalization request from the element's personalization attribute, and populateContextRequest
 * adds it to the shared batch list. displayVariants then reads the ids returned for that request's
 * id from the context response. Unless the multiple attribute is true, only the first returned id
 * is shown. An empty result goes to a fallback chain: a preview-forced variant, then the
 * strategy's fallback option, then cleanVariants.
 */
package org.selveno.modules.jexperience.filters.ssr;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.StartTag;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.jexperience.tag.WemFunctions;
import org.selveno.services.render.RenderContext;

/**
 * Manages SSR personalization displays.
 */
class SSRPersonalization extends SSRExperience {

    /**
     * Stays null when the personalization attribute is missing or empty, and isValid then reports
     * false.
     */
    private PersonalizationService.PersonalizationRequest personalizationRequest;
    private boolean multiple;

    private static final String MF_SSR_PERSONALIZATION_ATTRIBUTE = "personalization";
    private static final String MF_SSR_MULTIPLE_ATTRIBUTE = "multiple";

    /**
     * Initializes an instance of {@link SSRPersonalization} extracting the personalization request from the given
     * experience/SSR.
     *
     * @param htmlElement       the experience/SSR element as found in the HTML source.
     * @param renderContext     the current JCR rendering context.
     *
     * @throws IOException in case of errors during the extraction of the personalization request.
     */
    SSRPersonalization(Element htmlElement, RenderContext renderContext) throws IOException {
        super(htmlElement, renderContext);

        StartTag startTag = htmlElement.getStartTag();
        String jsonPersonalizationRequest = startTag.getAttributeValue(MF_SSR_PERSONALIZATION_ATTRIBUTE);
        if (StringUtils.isNotEmpty(jsonPersonalizationRequest)) {
            personalizationRequest = WemFunctions.getObjectMapper().readValue(jsonPersonalizationRequest,
                    PersonalizationService.PersonalizationRequest.class);
        }
        // Boolean.valueOf is true only for a case-insensitive "true"; a missing or other value
        // gives false.
        multiple = Boolean.valueOf(startTag.getAttributeValue(MF_SSR_MULTIPLE_ATTRIBUTE));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void populateContextRequest(List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) {
        // populate the context request with this personalization to get variants in batch
        personalizationRequests.add(personalizationRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void displayVariants(ContextResponse contextResponse, OutputDocument outputDocument) {
        // Assumes a parsed request, which isValid checks. A request id that is absent from the
        // response map gives null here and leads to the fallback.
        List<String> variants = contextResponse.getPersonalizations().get(personalizationRequest.getId());
        if (variants != null && !variants.isEmpty()) {
            if (!multiple) {
                // Keeps only the first id, so a result of [a, b, c] displays just a.
                variants = variants.subList(0, 1);
            }
            displayVariants(variants, outputDocument);
        } else {
            displayFallbackVariant(outputDocument);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void displayFallbackVariant(OutputDocument outputDocument) {
        String ceForcedVariant = (String) renderContext.getRequest().getAttribute("ce_preview");
        // The forced preview variant is shown only when it equals the id of one of the request's
        // contents; any other value falls through to the strategy fallback below.
        if (ceForcedVariant != null && personalizationRequest != null && personalizationRequest.getContents() != null && personalizationRequest.getContents().size() > 0) {
            for (PersonalizationService.PersonalizedContent personalizedContent : personalizationRequest.getContents()) {
                if (ceForcedVariant.equals(personalizedContent.getId())) {
                    displayVariants(Collections.singletonList(ceForcedVariant), outputDocument);
                    return;
                }
            }
        }

        // The fallback option is converted with toString, so a non-string option value is
        // displayed by its string form.
        if (personalizationRequest != null && personalizationRequest.getStrategyOptions().containsKey("fallback")) {
            displayVariants(Collections.singletonList(personalizationRequest.getStrategyOptions().get("fallback").toString()), outputDocument);
        } else {
            cleanVariants(outputDocument);
        }
    }

    @Override
    boolean isValid() {
        // Only the parsed request is checked, so the multiple flag has no effect on validity.
        return personalizationRequest != null;
    }
}
