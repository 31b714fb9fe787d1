/*
 * Contract for one marketing experience bound to a content node: its type, the node itself,
 * whether it is active now, deletion, and a permission check.
 */
package org.selveno.modules.marketingfactory.api.experiences;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public interface MFExperience {

    public MFExperienceType getExperienceType();

    public JCRNodeWrapper getContentNode();

    public boolean isActive() throws RepositoryException;

    public void delete() throws RepositoryException;

    public void checkPermission() throws AccessDeniedException;
}
