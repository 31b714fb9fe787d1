package org.selveno.modules.automatedtags.rules;

import javax.jcr.RepositoryException;

import org.selveno.modules.automatedtags.AutomatedTagException;
import org.selveno.modules.automatedtags.service.AutomatedTagService;
import org.selveno.services.content.rules.AddedNodeFact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class triggers tagging the image using AutomatedTagService when an image
 * is added to JCR page
 */
public class AutomatedTag {

    /**
     * One shared instance for the rules; tagNode relies on setAutomatedTagService having been
     * called on it first.
     */
    private static AutomatedTag instance;
    private AutomatedTagService automatedTagService;
    private static final Logger logger = LoggerFactory.getLogger(AutomatedTag.class);

    private AutomatedTag() {
    }

    /**
     * This method to get the automatedTag instance
     *
     * @return AutomatedTag
     */
    public static synchronized AutomatedTag getInstance() {
        // Creation happens inside a synchronized method, so concurrent first calls still share a
        // single instance.
        if (instance == null) {
            instance = new AutomatedTag();
        }
        return instance;
    }

    /**
     * This method to set the automatedTagService
     *
     * @param automatedTagService
     */
    public void setAutomatedTagService(AutomatedTagService automatedTagService) {
        this.automatedTagService = automatedTagService;
    }

    /**
     * This method triggers the automatedTagService with the ID of the node
     *
     * @param node
     */
    public void tagNode(AddedNodeFact node) {
        try {
            logger.info("Automatically adding tag on the node with the UUID {}", node.getIdentifier());
            automatedTagService.tagNode(node.getIdentifier());
        } catch (AutomatedTagException | RepositoryException e) {
            // Failures are only logged; the rule that called tagNode carries on as if tagging had
            // succeeded.
            logger.error("Error while getting the node identifier", e);
        }

    }
}
