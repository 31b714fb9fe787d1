package org.selveno.modules.jexperience.api.experiences.types;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.services.content.JCRNodeWrapper;

/**
 * Generic interface shared by all experiences using templates as their variants.
 */
public interface TemplateExperience extends Experience {

    /**
     * {@inheritDoc}
     */
    @Override
    default void delete() throws RepositoryException {
        checkPermission();
        JCRNodeWrapper experienceNode = getContentNode();
        // The whole experience node is removed in one step, including any template variants
        // beneath it, then saved.
        experienceNode.remove();
        experienceNode.getSession().save();
    }
}
