/*
 * Rewrites rendered HTML so that each mf:ssrExperience block keeps only the content of its chosen
 * mf:ssrVariant children. Each block becomes a personalization or optimization experience object.
 * When request attribute wemActive is "true", the valid experiences add their personalization
 * requests and events to one Unomi context request. The configured UnomiRequestListeners may
 * change that request before it is sent through WemFunctions, and the response then picks the
 * variants. A failed call, a null response or an inactive wemActive makes every experience show
 * its fallback variant instead.
 */
package org.selveno.modules.marketingfactory.filters.ssr;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.apache.commons.lang.StringUtils;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.ContextResponse;
import org.apache.unomi.api.Event;
import org.apache.unomi.api.services.PersonalizationService;
import org.selveno.modules.marketingfactory.filters.ssr.extension.UnomiRequestListener;
import org.selveno.modules.marketingfactory.tag.WemFunctions;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter responsible for parsing content and processing SSR block contents (personalization, A/B testing).
 */
public class SSRContentExperienceResolverFilter extends AbstractFilter {
    public static final Logger logger = LoggerFactory.getLogger(SSRContentExperienceResolverFilter.class);

    private static final String MF_SSR_EXPERIENCE_TAG = "mf:ssrExperience";
    /**
     * Package-visible because the experience classes use it to find their variant elements.
     */
    static final String MF_SSR_VARIANT_TAG = "mf:ssrVariant";

    private static final String MF_SSR_TYPE_ATTRIBUTE = "type";

    /**
     * Set through the setter and run in list order before every Unomi request.
     */
    private List<UnomiRequestListener> unomiRequestListeners;

    @Override
    public String execute(String previousOut, RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        Source source = new Source(previousOut);
        // quick optimization : if no SSR personalization content is found, we don't execute the filter
        List<SSRExperience> ssrExperiences = lookupSSRExperiencesInPage(source, renderContext);
        if (ssrExperiences.isEmpty()) {
            // Pages without experiences are returned unchanged and untrimmed.
            return previousOut;
        }

        OutputDocument outputDocument = new OutputDocument(source);

        // Boolean.valueOf is true only for the string "true" in any letter case, so a missing
        // attribute means inactive.
        if (Boolean.valueOf((String) renderContext.getRequest().getAttribute("wemActive"))) {
            ContextResponse contextResponse = null;
            try {
                ContextRequest contextRequest = buildContextRequest(renderContext, ssrExperiences);
                contextResponse = WemFunctions.doCXSContextRequest(renderContext.getRequest(), renderContext.getSite().getSiteKey(), contextRequest);
            } catch (Exception e) {
                logger.error("Error during Unomi call to resolve SSR experiences: ", e.getMessage(), e);
            }

            if (contextResponse != null) {
                displayVariants(contextResponse, ssrExperiences, outputDocument);
            } else {
                displayFallbackVariants(ssrExperiences, outputDocument);
            }
        } else {
            displayFallbackVariants(ssrExperiences, outputDocument);
        }

        return outputDocument.toString().trim();
    }

    private List<SSRExperience> lookupSSRExperiencesInPage(Source source, RenderContext renderContext) {
        List<SSRExperience> ssrExperiences = new ArrayList<>();
        // getAllElements also returns blocks nested inside other blocks.
        for (Element mfSSRElement : source.getAllElements(MF_SSR_EXPERIENCE_TAG)) {
            StartTag mfSSRStartTag = mfSSRElement.getStartTag();
            String type = mfSSRStartTag.getAttributeValue(MF_SSR_TYPE_ATTRIBUTE);
            // A missing or empty type skips the element, and the switch ignores any type other
            // than the two listed.
            if (StringUtils.isNotEmpty(type)) {
                try {
                    switch (type) {
                        case "personalization":
                            ssrExperiences.add(new SSRPersonalization(mfSSRElement));
                            break;
                        case "optimization":
                            ssrExperiences.add(new SSROptimization(mfSSRElement, renderContext));
                            break;
                    }
                } catch (Exception e) {
                    // An experience that fails to build, for example because its optimization JSON
                    // is malformed, is dropped, and its tag stays in the output untouched.
                    logger.error("Unable to build SSR Experience for tag: " + mfSSRStartTag.toString(), e);
                }
            }
        }
        return ssrExperiences;
    }

    private ContextRequest buildContextRequest(RenderContext renderContext, List<SSRExperience> ssrExperiences) throws JSONException, RepositoryException {
        List<PersonalizationService.PersonalizationRequest> personalizationRequests = new ArrayList<>();
        List<Event> events = new ArrayList<>();

        for (SSRExperience ssrExperience : ssrExperiences) {
            // Invalid experiences add nothing to the request but stay in the list, and
            // displayVariants later falls back for them.
            if (ssrExperience.isValid()) {
                ssrExperience.populateContextRequest(personalizationRequests, events);
            }
        }

        ContextRequest contextRequest = WemFunctions.buildContextRequest(renderContext.getRequest(), renderContext.getSite().getSiteKey(), personalizationRequests, events);

        // execute unomi request listeners
        long startTime = System.currentTimeMillis();
        for (UnomiRequestListener unomiRequestListener : unomiRequestListeners) {
            unomiRequestListener.beforeUnomiRequest(contextRequest, renderContext);
        }
        long totalTime = System.currentTimeMillis() - startTime;
        // The warning covers all listeners together: a total of 1200 ms logs a warning, while 1000
        // ms does not.
        if (totalTime > 1000) {
            logger.warn("Unomi request listeners total execution time {}ms", totalTime);
        }

        return contextRequest;
    }

    private void displayVariants(ContextResponse contextResponse, List<SSRExperience> ssrExperiences, OutputDocument outputDocument) {
        for (SSRExperience ssrExperience : ssrExperiences) {
            // This is the same validity test as when the request was built, so only experiences
            // that took part in the request read the response.
            if (ssrExperience.isValid()) {
                ssrExperience.displayVariants(contextResponse, outputDocument);
            } else {
                logger.error("Invalid SSR Experience cannot be displayed: " + ssrExperience.getHtmlElement().getStartTag().toString());
                ssrExperience.displayFallbackVariant(outputDocument);
            }
        }
    }

    private void displayFallbackVariants(List<SSRExperience> ssrExperiences, OutputDocument outputDocument) {
        for(SSRExperience ssrExperience : ssrExperiences) {
            ssrExperience.displayFallbackVariant(outputDocument);
        }
    }

    public void setUnomiRequestListeners(List<UnomiRequestListener> unomiRequestListeners) {
        this.unomiRequestListeners = unomiRequestListeners;
    }
}
