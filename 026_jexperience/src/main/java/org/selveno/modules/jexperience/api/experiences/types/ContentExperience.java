package org.selveno.modules.jexperience.api.experiences.types;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.Experience;
import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic interface shared by all experiences directly implemented in content
 */
public interface ContentExperience extends Experience {
    Logger logger = LoggerFactory.getLogger(ContentExperience.class);

    /**
     * The link to the default variant node that should remain after an experience is deleted.
     *
     * @return the name of the property link to the default variant node.
     */
    String getDefaultVariantPropertyName();

    /**
     * {@inheritDoc}
     */
    @Override
    default void delete() throws RepositoryException {
        // Permission is checked before any node is touched, so a refused delete changes nothing.
        checkPermission();
        JCRNodeWrapper experienceNode = getContentNode();
        JCRSessionWrapper session = experienceNode.getSession();

        logger.debug("Deleting experience '{}' ...", getContentNode().getDisplayableName());
        JCRNodeIteratorWrapper children = experienceNode.getNodes();
        // With no variants there is nothing to keep, so the experience node is simply removed.
        if (children.getSize() == 0) {
            experienceNode.remove();
            logger.debug("No variants found for personalization/optimization, remove the personalization/optimization node");
        } else if (experienceNode.hasProperty(getDefaultVariantPropertyName())) {
            // The node referenced by the default variant property is promoted into the
            // experience's place, so that content survives the deletion.
            replaceVariantAndDeleteContentExperience((JCRNodeWrapper) experienceNode.getProperty(getDefaultVariantPropertyName()).getNode(),
                    experienceNode, session);
            logger.debug("Control variant found for personalization/optimization test, replace the control variant and delete optimization test node");
        } else if (children.getSize() > 0) {
            replaceVariantAndDeleteContentExperience((JCRNodeWrapper) children.next(),
                    experienceNode, session);
            logger.debug("No control variant found for personalization/optimization test, but only one variant present, replace the single variant and delete optimization test node");
        }
        // One save commits the move and the removal together.
        session.save();
    }

    /**
     * For a given experience and its default/control variant, replace the content experience node by the content variant
     * node. The session is not saved.
     *
     * @param variant        the variant node present under the content experience node that has to be kept.
     * @param experienceNode the content experience node to replace by the variant node.
     * @param session        the active jcr session.
     * @throws RepositoryException in case of errors when moving/removing the nodes.
     */
    static void replaceVariantAndDeleteContentExperience(JCRNodeWrapper variant, JCRNodeWrapper experienceNode, JCRSessionWrapper session) throws RepositoryException {
        JCRNodeWrapper parent = experienceNode.getParent();

        // The variant keeps its name and moves under the experience node's parent, out of the
        // subtree that is about to be removed.
        session.move(variant.getPath(), parent.getPath() + "/" + variant.getName());
        // Ordering is applied only when the parent allows ordered children, and it puts the
        // promoted variant where the experience node stood.
        if (parent.getPrimaryNodeType().hasOrderableChildNodes()) {
            parent.orderBefore(variant.getName(), experienceNode.getName());
        }
        // This runs after the move so the kept variant is no longer beneath it. The session is
        // left unsaved for the caller.
        experienceNode.remove();
    }
}
