/* Stand-in of the platform: a site node (/sites/<key>, type jnt:virtualsite). */
package org.selveno.services.content.decorator;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;

public interface JCRSiteNode extends JCRNodeWrapper {

    default String getSiteKey() {
        return getName();
    }

    default String getUUID() {
        try {
            return getIdentifier();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host name of the site (j:serverName). */
    default String getServerName() {
        return getPropertyAsString("j:serverName");
    }
}
