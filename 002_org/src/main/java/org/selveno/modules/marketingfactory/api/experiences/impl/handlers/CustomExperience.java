package org.selveno.modules.marketingfactory.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.impl.MFExperienceImpl;

/**
 * An experience of a type that another module defines: it needs no permission, and deleting it is left to that module.
 */
public class CustomExperience extends MFExperienceImpl {

    @Override
    public String getPermission() {
        return null;
    }

    @Override
    public void delete() throws RepositoryException {
        // nothing to delete here
    }
}
