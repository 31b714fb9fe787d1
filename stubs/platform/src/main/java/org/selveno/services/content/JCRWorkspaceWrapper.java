/* Stand-in of the platform: a workspace whose queries answer platform nodes. */
package org.selveno.services.content;

import javax.jcr.RepositoryException;
import javax.jcr.Workspace;

public interface JCRWorkspaceWrapper extends Workspace {

    @Override
    QueryManagerWrapper getQueryManager() throws RepositoryException;
}
