/*
 * Deletes the node of a page-template optimization test once checkPermission() returns. It keeps
 * the node's session from before the removal and saves it so the removal is persisted;
 * getPermission() names the permission required.
 */
package org.selveno.modules.marketingfactory.api.experiences.impl.handlers;

import javax.jcr.RepositoryException;

import org.selveno.modules.marketingfactory.api.experiences.impl.MFExperienceImpl;

/**
 * An optimization test of page templates: a configuration node, removed when deleted.
 */
public class OptimizationTestPageTemplate extends MFExperienceImpl {

    @Override
    public String getPermission() {
        return "canOptimizeWithMarketingFactory";
    }

    @Override
    public void delete() throws RepositoryException {
        checkPermission();
        javax.jcr.Session session = contentNode.getSession();
        contentNode.remove();
        session.save();
    }
}
