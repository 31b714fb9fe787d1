/*
 * Handles page experiences, where the page node itself is the first variant and its page-variant
 * children are the others. get caches the list in the inherited field, sorted by position when
 * orderedVariants is set, and reuses buildVariant from the base class. Events are tagged with the
 * page type. delete strips the experience markings and removes the variant and traffic-reference
 * children while the page itself stays, then republishes the page.
 */
package org.selveno.modules.jexperience.api.experiences.impl.variants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.modules.jexperience.api.experiences.variant.Variant;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;
import org.json.JSONObject;

public class PageVariants extends NodeVariants {

    @Override
    public List<Variant> get() throws JSONException, RepositoryException {
        if (variants == null) {
            JSONObject variantsTraffic = getTrafficAllocation();
            variants = new ArrayList<>();
            String controlVariantIdentifier = experienceNode.getPropertyAsString("wem:controlVariant");
            for (JCRNodeWrapper pageVariantNode : getPagesOrderedByPosition()) {
                variants.add(buildVariant(pageVariantNode, variantsTraffic, controlVariantIdentifier));
            }
        }
        return variants;
    }

    @Override
    public Map<String, Object> getEventProperties(List<String> variantIds, boolean inControlGroup) throws RepositoryException {
        Map<String, Object> eventProperties = super.getEventProperties(variantIds, inControlGroup);
        eventProperties.put("type", "page");
        return eventProperties;
    }

    private List<JCRNodeWrapper> getPagesOrderedByPosition() {
        List<JCRNodeWrapper> pageVariants = new ArrayList<>();
        // The experience page is added first so that it competes as a variant; when no ordering is
        // asked for, it keeps first place.
        pageVariants.add(experienceNode);
        pageVariants.addAll(JCRContentUtils.getChildrenOfType(experienceNode,"wemnt:pageVariant"));
        if (!orderedVariants) {
            return pageVariants;
        } else {
            // Positions are compared numerically, so positions 3 and 1 put the latter first; pairs
            // where either node lacks wem:position, or where a read fails, compare as equal.
            return pageVariants.stream().sorted((variant1, variant2) -> {
                try {
                    if (variant1.hasProperty("wem:position") && variant2.hasProperty("wem:position")) {
                        long position1 = variant1.getProperty("wem:position").getLong();
                        long position2 = variant2.getProperty("wem:position").getLong();
                        return Long.compare(position1, position2);
                    }
                } catch (RepositoryException e) {
                    logger.error("Error when ordering page variants, can't retrieve property of nodes: {}, {}", variant1.getPath(), variant2.getPath(), e);
                }
                return 0;
            }).collect(Collectors.toList());
        }
    }

    @Override
    public void delete(ExperienceType experienceType, ComplexPublicationService complexPublicationService) throws RepositoryException {
        experienceNode.removeMixin(experienceType.getNodeType());
        // The traffic-reference mixin is removed only when present, because JCR rejects removing a
        // mixin the node does not carry.
        if (experienceNode.isNodeType("wemmix:variantsTrafficReference")) {
            experienceNode.removeMixin("wemmix:variantsTrafficReference");
        }
        for (JCRNodeWrapper variantNode : JCRContentUtils.getChildrenOfType(experienceNode, "wemnt:pageVariant")) {
            variantNode.remove();
        }
        for (JCRNodeWrapper variantTrafficNode : JCRContentUtils.getChildrenOfType(experienceNode, "wemnt:variantTrafficReference")) {
            variantTrafficNode.remove();
        }
        // One save commits the mixin removals and the child removals before the live republish.
        experienceNode.getSession().save();
        deleteLiveNode(complexPublicationService);
    }

    @Override
    protected String getLiveNodeIdentifierToPublish(JCRNodeWrapper liveNode) throws RepositoryException {
        // The page stays in place after delete, so the page itself is the node republished.
        return liveNode.getIdentifier();
    }

    @Override
    public void checkForMissingControlVariant() throws RepositoryException, JSONException {
    }
}
