/*
 * Deletes a page-based experience by removing the experience mixin from its node and removing each
 * wemnt:pageVariant child, while the node itself stays in place.
 */
package org.selveno.modules.jexperience.api.experiences.types;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Generic interface shared by all experiences using pages as their variants.
 */
public interface PageExperience extends Experience {

    /**
     * {@inheritDoc}
     */
    @Override
    default void delete() throws RepositoryException {
        checkPermission();
        JCRNodeWrapper experienceNode = getContentNode();
        // The mixin is removed before the variants, and the single save at the end persists both
        // changes together.
        experienceNode.removeMixin(getExperienceType().getNodeType());
        for (JCRNodeWrapper variantNode : JCRContentUtils.getChildrenOfType(experienceNode, "wemnt:pageVariant")) {
            variantNode.remove();
        }
        experienceNode.getSession().save();
    }
}
