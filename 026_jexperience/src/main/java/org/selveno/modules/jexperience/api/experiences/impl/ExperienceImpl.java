/*
 * Holds the state common to experiences: the content node, its type, its variants, the multiple
 * flag and the resolved variant identifiers. The activity window and the rendering and ordering
 * flags are read live from wem: properties on the content node. A content-editor preview request
 * can force one known variant. Resolved variants stay null until a caller sets them.
 */
package org.selveno.modules.jexperience.api.experiences.impl;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.modules.jexperience.api.experiences.variant.Variants;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;

public abstract class ExperienceImpl implements Experience {
    protected JCRNodeWrapper contentNode;
    protected ExperienceType experienceType;

    protected boolean multiple;
    protected Variants variants;

    protected List<String> resolvedVariants;

    @Override
    public ExperienceType getExperienceType() {
        return experienceType;
    }

    @Override
    public JCRNodeWrapper getContentNode() {
        return contentNode;
    }

    @Override
    public boolean isActive() throws RepositoryException {
        boolean isActive = (contentNode.hasProperty("wem:active") && contentNode.getProperty("wem:active").getBoolean());
        Calendar start = (contentNode.hasProperty("wem:startsOn") ? contentNode.getProperty("wem:startsOn").getDate() : null);
        Calendar previewDate = contentNode.getSession().getPreviewDate();
        // The session's preview date, when present, replaces the current time, so a preview can
        // check activity at a chosen moment.
        long timeToCheck = previewDate != null ? previewDate.getTimeInMillis() : System.currentTimeMillis();
        // When startsOn exists, its comparison alone sets the flag at this step. The start is
        // inclusive: a start equal to the checked time counts as active.
        if (start != null) {
            isActive = start.getTimeInMillis() <= timeToCheck;
        }
        if (isActive) {
            Calendar end = (contentNode.hasProperty("wem:endsOn") ? contentNode.getProperty("wem:endsOn").getDate() : null);
            if (end != null) {
                // The end is exclusive: an end of 10:00 checked at exactly 10:00 gives false.
                isActive = end.getTimeInMillis() > timeToCheck;
            }
        }
        return isActive;
    }

    protected boolean checkForContentEditorPreviewVariant(HttpServletRequest request) throws JSONException, RepositoryException {
        String ceForcedVariant = (String) request.getAttribute("ce_preview");
        // The forced identifier must match one of this experience's variants; an unknown
        // identifier is ignored and false is returned.
        if (ceForcedVariant != null && variants.get().stream().anyMatch(variant -> variant.getIdentifier().equals(ceForcedVariant))) {
            // Resolved variants become a single-element list holding only the forced variant.
            setResolvedVariants(Collections.singletonList(ceForcedVariant));
            return true;
        }
        return false;
    }

    public void setActive(boolean isActive) throws RepositoryException {
        contentNode.setProperty("wem:active", isActive);
    }

    public void setStartsOn(String startsOn) throws RepositoryException {
        contentNode.setProperty("wem:startsOn", startsOn);
    }

    public void setEndsOn(String endsOn) throws RepositoryException {
        contentNode.setProperty("wem:endsOn", endsOn);
    }

    public void setContentNode(JCRNodeWrapper contentNode) {
        this.contentNode = contentNode;
    }

    public void setExperienceType(ExperienceType experienceType) {
        this.experienceType = experienceType;
    }

    public void setVariants(VariantsImpl variants) {
        this.variants = variants;
    }

    @Override
    public Variants getVariants() {
        return variants;
    }

    @Override
    public boolean isMultiple() {
        return multiple;
    }

    @Override
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    @Override
    public List<String> getResolvedVariants() {
        return resolvedVariants;
    }

    @Override
    public List<String> getResolvedVariants(Integer max) {
        // The result is a view of the stored list, not a copy. Example: five resolved with max 3
        // gives the first three; null max or a shorter list returns the list itself; a negative
        // max with a non-empty list makes subList throw.
        return (max != null && resolvedVariants != null && resolvedVariants.size() > max) ? resolvedVariants.subList(0, max) : resolvedVariants;
    }

    @Override
    public String getResolvedVariant() {
        // Null both before resolution and when resolution produced an empty list.
        return (resolvedVariants != null && resolvedVariants.size() > 0) ? resolvedVariants.get(0) : null;
    }

    public void setResolvedVariants(List<String> resolvedVariants) {
        this.resolvedVariants = resolvedVariants;
    }

    @Override
    public boolean isJavaScriptRendering() throws RepositoryException {
        return contentNode.hasProperty("wem:javascriptRender") && contentNode.getProperty("wem:javascriptRender").getBoolean();
    }

    /**
     * Return true if Experience is multiple & has binded scoreSorted strategy
     */
    @Override
    public boolean isResolvedVariantsOrdered() throws RepositoryException {
        // The strategy must equal score-sorted exactly; a single-variant experience is never
        // reported as ordered.
        return isMultiple() && contentNode.hasProperty("wem:personalizationStrategy") && "score-sorted".equals(contentNode.getPropertyAsString("wem:personalizationStrategy"));
    }
}
