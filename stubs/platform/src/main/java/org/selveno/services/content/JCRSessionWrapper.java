/* Stand-in of the platform: a content session bound to a platform user and a content language. */
package org.selveno.services.content;

import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.selveno.services.usermanager.SelvenoUser;

public interface JCRSessionWrapper extends Session {

    @Override
    JCRNodeWrapper getNode(String absPath) throws RepositoryException;

    @Override
    JCRNodeWrapper getNodeByIdentifier(String id) throws RepositoryException;

    @Override
    JCRNodeWrapper getNodeByUUID(String uuid) throws RepositoryException;

    @Override
    JCRWorkspaceWrapper getWorkspace();

    Locale getLocale();

    SelvenoUser getUser();

    /** Whether this is a system session (opened by the platform, not for a request's user). */
    boolean isSystem();
}
