/*
 * Stand-in of the platform's MFA module: admin access to a site's factors. The site must exist and the current user
 * must administer it (in the stand-in, the root user); errors are keys under the caller's prefix.
 */
package org.selveno.modules.upa.mfa.extensions;

import javax.jcr.RepositoryException;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.usermanager.SelvenoUser;

public final class MfaAdminAccess {

    private MfaAdminAccess() {
    }

    /** The current user's session on the default workspace, once they are found to administer the site. */
    public static JCRSessionWrapper requireSiteAdmin(String siteKey, String errorPrefix) {
        SelvenoUser user = JCRSessionFactory.getInstance().getCurrentUser();
        if (user == null || !"root".equals(user.getUsername())) {
            throw new DataFetchingException(errorPrefix + "forbidden");
        }
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("default", null);
            if (!session.nodeExists("/sites/" + siteKey)) {
                throw new DataFetchingException(errorPrefix + "siteNotFound");
            }
            return session;
        } catch (RepositoryException e) {
            throw new DataFetchingException(e);
        }
    }
}
