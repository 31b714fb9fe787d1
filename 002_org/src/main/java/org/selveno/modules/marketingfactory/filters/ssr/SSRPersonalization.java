/*
 * Reads a personalization request from the element's JSON attribute when constructed and adds it
 * to the context request sent to the server. It then shows the variant ids the answer returns
 * under that request's id. Without such an answer, the fallback named in the strategy options is
 * shown, or else the variants are cleaned. An element without the attribute has no request and is
 * not valid.
 */
package org.selveno.modules.marketingfactory.filters.ssr;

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
import org.selveno.modules.marketingfactory.tag.WemFunctions;

/**
 * Personalization experience configured by the JSON personalization request in the personalization attribute of its
 * start tag; the multiple attribute keeps every chosen variant instead of the first one.
 */
class SSRPersonalization extends SSRExperience {

    private PersonalizationService.PersonalizationRequest personalizationRequest;

    private boolean multiple;

    SSRPersonalization(Element htmlElement) throws IOException {
        super(htmlElement);
        StartTag startTag = htmlElement.getStartTag();
        String jsonPersonalizationRequest = startTag.getAttributeValue("personalization");
        if (StringUtils.isNotEmpty(jsonPersonalizationRequest)) {
            // Malformed JSON throws from here, since readValue's exceptions are IOExceptions, so
            // the element is never built.
            personalizationRequest = WemFunctions.getObjectMapper().readValue(jsonPersonalizationRequest,
                    PersonalizationService.PersonalizationRequest.class);
        }
        // An absent attribute gives false; only "true", in any letter case, gives true.
        multiple = Boolean.valueOf(startTag.getAttributeValue("multiple"));
    }

    @Override
    void populateContextRequest(List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) {
        personalizationRequests.add(personalizationRequest);
    }

    @Override
    void displayVariants(ContextResponse contextResponse, OutputDocument outputDocument) {
        List<String> variants = contextResponse.getPersonalizations() != null
                ? contextResponse.getPersonalizations().get(personalizationRequest.getId()) : null;
        if (variants != null && !variants.isEmpty()) {
            // Without multiple only the first id is kept: an answer of [v2, v1] shows v2 alone.
            displayVariants(multiple ? variants : variants.subList(0, 1), outputDocument);
        } else {
            displayFallbackVariant(outputDocument);
        }
    }

    @Override
    void displayFallbackVariant(OutputDocument outputDocument) {
        if (personalizationRequest != null && personalizationRequest.getStrategyOptions() != null
                && personalizationRequest.getStrategyOptions().containsKey("fallback")) {
            // The fallback option's value is turned into a string with toString() and used as the
            // one variant id to show.
            displayVariants(Collections.singletonList(personalizationRequest.getStrategyOptions().get("fallback").toString()), outputDocument);
        } else {
            cleanVariants(outputDocument);
        }
    }

    @Override
    boolean isValid() {
        return personalizationRequest != null;
    }
}
