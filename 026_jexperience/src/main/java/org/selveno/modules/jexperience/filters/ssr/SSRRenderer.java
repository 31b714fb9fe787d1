/*
 * Parses an HTML block once and rewrites its server-side experience tags. lookupAllExperiences
 * lists every jx:ssrExperience tag, nested ones included, with its Experience loaded from the node
 * named by the id attribute. renderExperiences then walks only the outermost tags. For each, it
 * replaces the variant elements with the content of the variants that resolved, recurses into
 * chosen variants that hold further experiences, and strips the experience tags themselves. Ids of
 * experiences whose variants were written are gathered in one SSRRenderContext shared across the
 * recursion.
 */
package org.selveno.modules.jexperience.filters.ssr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.EndTag;
import net.htmlparser.jericho.OutputDocument;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.StartTag;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceService;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.touk.throwing.ThrowingFunction;

public class SSRRenderer {
    public static final Logger logger = LoggerFactory.getLogger(SSRRenderer.class);
    private static final String JX_SSR_EXPERIENCE_TAG = "jx:ssrExperience";
    /**
     * Variant elements carry this attribute with the owning experience's id as value.
     */
    private static final String VARIANT_EXPERIENCE_ATTR = "variant-experience";
    private static final String MF_SSR_ID_ATTRIBUTE = "id";
    private static final String MF_SSR_MULTIPLE_ATTRIBUTE = "multiple";
    private final JCRSessionWrapper session;
    private final ExperienceService experienceService;
    private final Source originalSource;

    /**
     * @param html the html (full block) to analyse
     */
    public SSRRenderer(String html, JCRSessionWrapper session, final ExperienceService experienceService) {
        this.session = session;
        this.experienceService = experienceService;
        // Parsed once in the constructor, so lookup and rendering share the same element
        // positions.
        originalSource = new Source(html);
        originalSource.fullSequentialParse();
    }

    public List<SSRExperience> lookupAllExperiences() throws RepositoryException {
        return lookupExperiences(originalSource, false);
    }

    public SSRRender renderExperiences(Map<String, Experience> resolvedExperiences)
            throws RepositoryException {
        SSRRenderContext ssrRenderContext = new SSRRenderContext();
        String output = displayExperiences(originalSource, resolvedExperiences,
                ssrRenderContext);
        return new SSRRender(ssrRenderContext, output);
    }

    private List<SSRExperience> lookupExperiences(final Segment segment,
            final boolean excludeNested) throws RepositoryException {
        List<SSRExperience> ssrExperiences = new ArrayList<>();
        for (Element mfSSRElement : segment.getAllElements(JX_SSR_EXPERIENCE_TAG)) {
            // When excluding nested tags, only experiences with no jx:ssrExperience ancestor are
            // kept; nested ones are handled when their enclosing variant is rendered.
            if (excludeNested && isNestedExperience(mfSSRElement)) {
                continue;
            }
            StartTag mfSSRStartTag = mfSSRElement.getStartTag();
            String experienceNodeId = mfSSRStartTag.getAttributeValue(MF_SSR_ID_ATTRIBUTE);
            JCRNodeWrapper experienceNode = session.getNodeByIdentifier(experienceNodeId);
            Experience experience = experienceService.getExperience(experienceNode);
            // Tags whose node yields no experience are left out of the list, so they get neither
            // variants written nor tags stripped.
            if (experience != null) {
                // The multiple attribute is parsed with Boolean.parseBoolean, so a missing or
                // non-true value sets false.
                experience.setMultiple(
                        Boolean.parseBoolean(mfSSRStartTag.getAttributeValue(MF_SSR_MULTIPLE_ATTRIBUTE)));
                ssrExperiences.add(new SSRExperience(experienceNodeId, mfSSRElement, experience));
            }
        }
        return ssrExperiences;
    }

    private String displayExperiences(final Source source, Map<String, Experience> resolvedExperiences,
            SSRRenderContext ssrRenderContext) throws RepositoryException {
        List<SSRExperience> ssrExperiences = lookupExperiences(source, true);
        if (ssrExperiences.isEmpty()) {
            // With no outermost experience, the source text is returned as is, without the trim
            // applied below.
            return source.toString();
        }
        OutputDocument outputDocument = new OutputDocument(source);

        for (SSRExperience ssrExperience : ssrExperiences) {
            // Finds descendants whose variant-experience attribute equals this experience's id,
            // compared case sensitively.
            List<Element> ssrVariantsElement = ssrExperience.getHtmlElement().getAllElements(
                    VARIANT_EXPERIENCE_ATTR,
                    ssrExperience.getUuid(), true);
            // Variants are indexed by their id attribute; two variants with the same id make toMap
            // throw.
            Map<String, Element> ssrVariantsElementMap = ssrVariantsElement.stream().collect(
                    Collectors.toMap(element -> element.getAttributeValue(MF_SSR_ID_ATTRIBUTE), element -> element));

            // The map given by the filter holds nested experiences too, so recursive calls find
            // their entry as well.
            List<String> resolvedVariants = resolvedExperiences.get(ssrExperience.getUuid())
                    .getResolvedVariants();

            if (!ssrVariantsElement.isEmpty() && resolvedVariants != null && resolvedVariants.size() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("SSR displaying experience: {} for path {}", ssrExperience.getUuid(),
                            ssrExperience.getExperience().getContentNode().getPath());
                }

                // Output follows the order of resolvedVariants; a resolved id with no matching
                // element is skipped, so the result can be empty.
                String variantsOutPut = resolvedVariants.stream()
                        .map(ssrVariantsElementMap::get).filter(Objects::nonNull).map(
                                ThrowingFunction.unchecked(variant -> {
                                    Element variantHtmlElement = variant;
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("SSR displaying variant: {} for experience {}",
                                                variantHtmlElement.getAttributeValue(MF_SSR_ID_ATTRIBUTE),
                                                ssrExperience.getExperience().getContentNode().getPath());
                                    }
                                    if (variantHtmlElement.getFirstElement(JX_SSR_EXPERIENCE_TAG) != null) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("SSR variant: {} contains nested experience(s)",
                                                    variantHtmlElement
                                                            .getAttributeValue(MF_SSR_ID_ATTRIBUTE));
                                        }
                                        // The variant content is reparsed as its own Source so
                                        // nested experiences are found with positions relative to
                                        // it, and the shared context records their display too.
                                        Source variantSource = new Source(variantHtmlElement.getContent());
                                        variantSource.fullSequentialParse();
                                        return displayExperiences(variantSource, resolvedExperiences,
                                                ssrRenderContext);
                                    } else {
                                        return variantHtmlElement.getContent().toString();
                                    }
                                })).collect(Collectors.joining());
                // One contiguous span is replaced, from the first variant's start to the last
                // one's end, so markup between variants goes too; for variants spanning 10–40 and
                // 45–80, offsets 10 to 80 become the joined output.
                int replaceBegin = ssrVariantsElement.get(0).getBegin();
                int replaceEnd = ssrVariantsElement.get(ssrVariantsElement.size() - 1).getEnd();

                outputDocument.replace(replaceBegin, replaceEnd, variantsOutPut);

                // An experience counts as displayed even when the joined output is empty.
                ssrRenderContext.markExperienceAsDisplayed(ssrExperience.getUuid());
                if (logger.isDebugEnabled()) {
                    logger.debug("SSR experience displayed: {} for path {}", ssrExperience.getUuid(),
                            ssrExperience.getExperience().getContentNode().getPath());
                }
            }

            // The wrapper's own start and end tags are dropped for every listed experience,
            // displayed or not; when nothing was resolved its variant markup stays in place.
            Element htmlElement = ssrExperience.getHtmlElement();
            StartTag startTag = htmlElement.getStartTag();
            outputDocument.replace(startTag.getBegin(), startTag.getEnd(), null);
            EndTag endTag = htmlElement.getEndTag();
            outputDocument.replace(endTag.getBegin(), endTag.getEnd(), null);
        }

        // Trimming also applies to recursive results, removing whitespace around each nested
        // block.
        return outputDocument.toString().trim();
    }

    /**
     * Walks up the ancestors, matching the tag name without regard to case.
     */
    private boolean isNestedExperience(final Element mfSSRElement) {
        Element parent = mfSSRElement.getParentElement();
        if (parent != null) {
            return parent.getName().equalsIgnoreCase(JX_SSR_EXPERIENCE_TAG) || isNestedExperience(parent);
        }
        return false;
    }
}
