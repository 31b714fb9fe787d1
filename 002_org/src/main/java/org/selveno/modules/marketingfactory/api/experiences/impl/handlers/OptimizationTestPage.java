package org.selveno.modules.marketingfactory.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.impl.MFExperienceImpl;

/**
 * An optimization test of a page: deleting it keeps the page and drops its variants.
 */
public class OptimizationTestPage extends MFExperienceImpl {

    @Override
    public String getPermission() {
        return "canOptimizeWithMarketingFactory";
    }

    @Override
    public void delete() throws RepositoryException {
        removePageExperience("wemmix:optimizationTestPage");
    }
}
