/* Stand-in of the platform: a content reference (jnt:contentReference), whose j:node property names the node shown. */
package org.selveno.services.content.decorator;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRReferenceNode extends JCRNodeWrapper {

    /** The referenced node, or null when the reference is empty. */
    default JCRNodeWrapper getContextualizedNode() throws RepositoryException {
        return hasProperty("j:node") ? (JCRNodeWrapper) getProperty("j:node").getNode() : null;
    }
}
