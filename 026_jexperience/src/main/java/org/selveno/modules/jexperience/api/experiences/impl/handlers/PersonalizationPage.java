package org.selveno.modules.jexperience.api.experiences.impl.handlers;

import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.modules.jexperience.api.experiences.impl.VariantsImpl;

public class PersonalizationPage extends Personalization {

    @Override
    public void setVariants(VariantsImpl variants) {
        // Must be set before super.setVariants so the variants are ordered from the start.
        variants.setOrderedVariants(true);
        super.setVariants(variants);
    }

    /**
     * Overridden to return the experience node.
     *
     * @return the experience node
     * @throws RepositoryException in case of node reading problems
     */
    @Override
    public List<String> resolveFallbackVariants() throws RepositoryException {
        // A page falls back to itself rather than to a control variant or child.
        return Collections.singletonList(contentNode.getIdentifier());
    }
}
