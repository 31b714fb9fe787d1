/* Stand-in of the platform: the group manager. Groups are jnt:group nodes under /groups or a site's groups. */
package org.selveno.services.usermanager;

import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRGroupNode;

public class SelvenoGroupManagerService {

    private static final SelvenoGroupManagerService INSTANCE = new SelvenoGroupManagerService();

    public static SelvenoGroupManagerService getInstance() {
        return INSTANCE;
    }

    /** The groups of the site (or the server's when siteKey is null) whose name matches a criterion (* wildcards). */
    public Set<JCRGroupNode> searchGroups(String siteKey, Properties criteria, JCRSessionWrapper session) {
        return new LinkedHashSet<>(SelvenoUserManagerService.search(
                siteKey == null ? "/groups" : "/sites/" + siteKey + "/groups", "jnt:group", criteria, session));
    }
}
