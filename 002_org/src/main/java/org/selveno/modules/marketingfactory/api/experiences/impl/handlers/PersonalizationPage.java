package org.selveno.modules.marketingfactory.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.impl.MFExperienceImpl;

/**
 * A personalized page: deleting it keeps the page and drops its variants.
 */
public class PersonalizationPage extends MFExperienceImpl {

    @Override
    public String getPermission() {
        return "canPersonalizeWithMarketingFactory";
    }

    @Override
    public void delete() throws RepositoryException {
        removePageExperience("wemmix:personalizedPage");
    }
}
