package org.selveno.modules.marketingfactory.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.impl.MFExperienceImpl;

/**
 * An optimization test of a content: deleting it puts the control variant back in its place.
 */
public class OptimizationTestContent extends MFExperienceImpl {

    @Override
    public String getPermission() {
        return "canOptimizeWithMarketingFactory";
    }

    @Override
    public void delete() throws RepositoryException {
        removeContainerKeepingVariant("wem:controlVariant");
    }
}
