/*
 * Turns a list-item experience back into plain content by stripping the experience mixin from the
 * experience node and the edit-item mixin from its variant children, then republishing live;
 * unlike the parent class, it keeps every variant node where it is.
 */
package org.selveno.modules.jexperience.api.experiences.impl.variants;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.ExperienceType;
import org.selveno.services.content.ComplexPublicationService;
import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;
import org.json.JSONException;

public class ListItemVariants extends NodeVariants {

    @Override
    public void delete(ExperienceType experienceType, ComplexPublicationService complexPublicationService) throws RepositoryException {
        experienceNode.removeMixin(experienceType.getNodeType());
        for (JCRNodeWrapper variantNode : JCRContentUtils.getChildrenOfType(experienceNode, "wemmix:editItem")) {
            variantNode.removeMixin("wemmix:editItem");
        }
        experienceNode.getSession().save();
        deleteLiveNode(complexPublicationService);
    }

    @Override
    protected String getLiveNodeIdentifierToPublish(JCRNodeWrapper liveNode) throws RepositoryException {
        // The live experience node itself is republished, not its parent as in the base class,
        // because the node is kept rather than removed.
        return liveNode.getIdentifier();
    }

    @Override
    public void checkForMissingControlVariant() throws RepositoryException, JSONException {
    }
}
