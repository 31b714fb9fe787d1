package org.selveno.modules.marketingfactory.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.impl.MFExperienceImpl;

/**
 * A personalized content: deleting it puts the fallback variant back in its place.
 */
public class PersonalizationContent extends MFExperienceImpl {

    @Override
    public String getPermission() {
        return "canPersonalizeWithMarketingFactory";
    }

    @Override
    public void delete() throws RepositoryException {
        removeContainerKeepingVariant("wem:fallbackVariant");
    }
}
