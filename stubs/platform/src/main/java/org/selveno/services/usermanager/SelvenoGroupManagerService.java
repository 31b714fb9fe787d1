/*
 * Stand-in of the platform: groups, the nodes below /groups (or a site's groups) whose j:members lists the paths of
 * their members (bean groupManagerService).
 */
package org.selveno.services.usermanager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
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

    /** The paths of the groups whose members include the principal of that path. */
    public List<String> getMembershipByPath(String principalPath) {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                List<String> groups = new ArrayList<>();
                if (session.nodeExists("/groups")) {
                    for (NodeIterator it = session.getNode("/groups").getNodes(); it.hasNext();) {
                        JCRNodeWrapper group = (JCRNodeWrapper) it.nextNode();
                        if (group.hasProperty("j:members")) {
                            for (Value member : group.getProperty("j:members").getValues()) {
                                if (member.getString().equals(principalPath)) {
                                    groups.add(group.getPath());
                                }
                            }
                        }
                    }
                }
                return groups;
            });
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The path of a group of the site, or of the server when siteKey is null. */
    public String getGroupPath(String siteKey, String name) {
        return (siteKey == null ? "" : "/sites/" + siteKey) + "/groups/" + name;
    }
}
