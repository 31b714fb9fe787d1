/* Stand-in of the platform: a content node as the modules see it (a Jackrabbit node behind JCRWrapping). */
package org.selveno.services.content;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.selveno.bin.Selveno;
import org.selveno.services.content.decorator.JCRSiteNode;

public interface JCRNodeWrapper extends Node {

    @Override
    String getPath();

    @Override
    String getName();

    @Override
    JCRSessionWrapper getSession() throws RepositoryException;

    @Override
    JCRNodeWrapper getNode(String relPath) throws RepositoryException;

    @Override
    JCRNodeIteratorWrapper getNodes() throws RepositoryException;

    @Override
    JCRPropertyWrapper getProperty(String relPath) throws RepositoryException;

    /** The render URL of this node in its session's workspace and language. */
    default String getUrl() {
        try {
            JCRSessionWrapper session = getSession();
            return Selveno.getContextPath() + "/cms/render/" + session.getWorkspace().getName() + "/"
                    + session.getLocale() + getPath() + ".html";
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The site this node belongs to, or null outside a site. */
    default JCRSiteNode getResolveSite() throws RepositoryException {
        Node node = this;
        while (!(node instanceof JCRSiteNode)) {
            if (node.getDepth() == 0) {
                return null;
            }
            node = node.getParent();
        }
        return (JCRSiteNode) node;
    }
}
