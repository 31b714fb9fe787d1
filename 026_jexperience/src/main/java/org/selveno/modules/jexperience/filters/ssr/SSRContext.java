package org.selveno.modules.jexperience.filters.ssr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.variant.Variant;
import org.json.JSONException;

/**
 * The Server Side Rendering context holds data relevant for the page rendering
 * such as the resolved experiences, the variants to hide and the experiences to decorate.
 */
public class SSRContext {
    /**
     * Keyed by experience UUID.
     */
    private final Map<String, Experience> resolvedExperiences = new HashMap<>();

    /**
     * Maps each variant identifier of a resolved experience to its experience UUID.
     * processedVariant uses it.
     */
    private final Map<String, String> variantsExperienceMapping = new HashMap<>();

    /**
     * The list of the variants identifiers (UUID) that shall be hidden.
     */
    private final List<String> variantsToHide = new ArrayList<>();
    /**
     * The list of experiences that shall be decorated. The key is the experience UUID the value is the list of resolved
     * variant UUIDs. Decoration is needed when the experience resolved variants are ordered.
     */
    private final Map<String, List<String>> experiencesToDecorate = new HashMap<>();

    /**
     * UUIDs of experiences that had at least one variant rendered.
     */
    private final Set<String> renderedExperiences = new HashSet<>();

    private final boolean useCache;

    public SSRContext(boolean useCache) {
        this.useCache = useCache;
    }

    public void addResolvedSSRExperiences(Map<String, Experience> experiences) throws RepositoryException, JSONException {
        for (Map.Entry<String, Experience> experienceEntry : experiences.entrySet()) {
            addResolvedSSRExperience(experienceEntry.getKey(), experienceEntry.getValue());
        }
    }

    /**
     * Ordered experiences are decorated and keep all their variants. Unordered ones hide every
     * variant that was not resolved. Example: variants A, B and C with [B] resolved, unordered,
     * hides A and C.
     */
    public void addResolvedSSRExperience(String experienceUUID, Experience experience) throws RepositoryException, JSONException {
        // Adding the same UUID again replaces the map entries. variantsToHide is only appended to,
        // so it can hold duplicates.
        resolvedExperiences.put(experienceUUID, experience);
        List<String> resolvedVariants = experience.getResolvedVariants();
        for (Variant variant : experience.getVariants().get()) {
            variantsExperienceMapping.put(variant.getIdentifier(), experienceUUID);
        }
        if (experience.isResolvedVariantsOrdered()) {
            experiencesToDecorate.put(experienceUUID, resolvedVariants);
        } else {
            variantsToHide.addAll(experience.getVariants().get().stream().map(Variant::getIdentifier).filter(identifier -> !resolvedVariants.contains(identifier)).collect(Collectors.toList()));
        }
    }

    /**
     * These getters return the live collections, not copies.
     */
    public List<String> getVariantsToHide() {
        return variantsToHide;
    }

    public Map<String, List<String>> getExperiencesToDecorate() {
        return experiencesToDecorate;
    }

    public Set<String> getRenderedExperiences() {
        return renderedExperiences;
    }

    public Map<String, Experience> getResolvedExperiences() {
        return resolvedExperiences;
    }

    /**
     * Identifiers that belong to no resolved experience are ignored.
     */
    public void processedVariant(String variantId) {
        if (variantsExperienceMapping.containsKey(variantId)) {
            renderedExperiences.add(variantsExperienceMapping.get(variantId));
        }
    }

    public boolean useCache() {
        return useCache;
    }
}
