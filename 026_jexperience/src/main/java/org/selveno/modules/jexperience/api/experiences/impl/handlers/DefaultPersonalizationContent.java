/*
 * Supplies a personalization's fallback variant list, holding one identifier taken from the
 * content node's children.
 */
package org.selveno.modules.jexperience.api.experiences.impl.handlers;

import java.util.Collections;
import java.util.List;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRContentUtils;
import org.selveno.services.content.JCRNodeWrapper;

public class DefaultPersonalizationContent extends Personalization {

    // The fallback is the first wemmix:editItem child of the content node
    @Override
    public List<String> resolveFallbackVariants() throws RepositoryException {
        // With no such child, iterator().next() throws NoSuchElementException instead of returning
        // an empty list.
        return Collections
                .singletonList(((JCRNodeWrapper) JCRContentUtils.getChildrenOfType(contentNode, "wemmix:editItem").iterator().next()).getIdentifier());
    }
}
