package org.selveno.modules.jexperience.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.impl.ExperienceImpl;

/**
 * Experience handler for custom providers of experiences. Deleting does nothing and no permission is required.
 */
public class CustomExperience extends ExperienceImpl {
    public CustomExperience() {
    }

    /**
     * Deleting a custom experience leaves the repository untouched: no node is removed and no
     * session is saved.
     */
    @Override
    public void delete() throws RepositoryException {
    }

    @Override
    public String getPermission() {
        return null;
    }
}
