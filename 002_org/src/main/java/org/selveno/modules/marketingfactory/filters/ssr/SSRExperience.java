package org.selveno.modules.marketingfactory.filters.ssr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;

import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.services.PersonalizationService;
import org.json.JSONException;

/**
 * Server Side Render Experience
 */
abstract class SSRExperience {
    /**
     * The whole experience element. Every display method replaces its full span, including its own
     * tags.
     */
    private Element htmlElement;

    private static final String MF_SSR_ID_ATTRIBUTE = "id";

    SSRExperience(Element htmlElement) {
        this.htmlElement = htmlElement;
    }

    /**
     * Keep only variants with "display" id in the htmlElement and remove all others.
     *
     * @param variantIds list of variants to keep, others are removed.
     */
    void displayVariants(List<String> variantIds, OutputDocument outputDocument) {
        // Nested variant elements at any depth are candidates.
        List<Element> ssrVariantsElement = htmlElement.getAllElements(SSRContentExperienceResolverFilter.MF_SSR_VARIANT_TAG);
        List<Element> filteredList = new ArrayList<>();
        // Output order follows variantIds, not document order. Ids with no matching element are
        // dropped, and only the first match per id is kept. Example: ids [b, a] over elements a, b
        // yields b's content, then a's.
        variantIds.forEach(variantId -> ssrVariantsElement.stream().filter(element -> variantId.equals(element.getAttributeValue(MF_SSR_ID_ATTRIBUTE))).findFirst().ifPresent(filteredList::add));
        int SSRExperienceStartTagPosition = htmlElement.getStartTag().getBegin();
        int SSRExperienceEndTagPosition = htmlElement.getEndTag().getEnd();
        // Only the inner content of kept variants is written, so both experience and variant tags
        // disappear. An empty id list removes the whole block.
        outputDocument.replace(SSRExperienceStartTagPosition, SSRExperienceEndTagPosition, filteredList.stream().map(Element::getContent).collect(Collectors.joining()));
    }

    /**
     * Cleans variants (removes mf:ssrVariant tags and their content).
     */
    void cleanVariants(OutputDocument outputDocument) {
        displayVariants(Collections.emptyList(), outputDocument);
    }

    /**
     * Build personalization requests and events associated with this experience.
     *
     * @param personalizationRequests list to be filled with personalization requests associated with this experience.
     * @param events list to be filled with events associated with this experience.
     */
    abstract void populateContextRequest(List<PersonalizationService.PersonalizationRequest> personalizationRequests, List<Event> events) throws JSONException, RepositoryException;

    /**
     * Display variants: keep the selected one and remove others.
     */
    abstract void displayVariants(ContextResponse contextResponse, OutputDocument outputDocument);

    /**
     * Display fallback variant: keep the fallback one and remove others
     */
    abstract void displayFallbackVariant(OutputDocument outputDocument);

    /**
     * Return true if tag is valid and allows to serve an experience, false otherwise (missing parameters for instance).
     *
     * @return true if tag is valid, false otherwise.
     */
    abstract boolean isValid();

    public Element getHtmlElement() {
        return htmlElement;
    }

}
