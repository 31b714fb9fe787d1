package org.selveno.modules.jexperience.api.experiences.impl.handlers;

import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;

public class PersonalizedList extends Personalization {

    public PersonalizedList() {
        super();
        // Starts at 0, so a score-sorted list always sends a threshold unless it is changed later.
        setThresholdValue(0);
    }

    public void create(JCRSessionWrapper session) throws RepositoryException {
        // Conditional visibility children are not turned into variants. Everything is saved once
        // at the end.
        contentNode.addMixin("wemmix:personalizedList");
        for (JCRNodeWrapper child : contentNode.getNodes()) {
            if (!child.isNodeType("jnt:conditionalVisibility")) {
                child.addMixin("wemmix:editItem");
            }
        }
        session.save();
    }

    /**
     * Filter excess variants to only return a subset of returned variants
     * If "wem:maxElementsToDisplay" property is set through personalizedList node, then
     * this method only retains the subset specified by this property.
     *
     * @param resolvedVariants
     */
    @Override
    public void setResolvedVariants(List<String> resolvedVariants) {
        try {
            // A limit of 0 or less keeps every variant. With a limit of 3 and 5 variants, the
            // first 3 are kept as a subList view.
            if (contentNode.hasProperty("wem:maxElementsToDisplay")) {
                int limit = (int) contentNode.getProperty("wem:maxElementsToDisplay").getLong();
                this.resolvedVariants = (limit > 0 && resolvedVariants.size() > limit) ? resolvedVariants.subList(0, limit) : resolvedVariants;
            } else {
                super.setResolvedVariants(resolvedVariants);
            }
        } catch (RepositoryException e) {
            // On a read failure the resolved variants are left unchanged.
            logger.error("Failed to get variants", e);
        }
    }

    @Override
    public boolean isMultiple() {
        // Always multiple, so all returned variants are kept and the fallback lists every edit
        // item.
        return true;
    }
}
