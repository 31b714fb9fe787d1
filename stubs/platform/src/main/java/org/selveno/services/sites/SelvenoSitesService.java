/* Stand-in of the platform: the sites, the nodes below /sites (bean sitesService). */
package org.selveno.services.sites;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;

public class SelvenoSitesService {

    public List<JCRSiteNode> getSitesNodeList(JCRSessionWrapper session) throws RepositoryException {
        List<JCRSiteNode> sites = new ArrayList<>();
        for (NodeIterator it = session.getNode("/sites").getNodes(); it.hasNext();) {
            Object node = it.nextNode();
            if (node instanceof JCRSiteNode) {
                sites.add((JCRSiteNode) node);
            }
        }
        return sites;
    }

    public List<String> getSitesNames() {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                List<String> names = new ArrayList<>();
                for (JCRSiteNode site : getSitesNodeList(session)) {
                    names.add(site.getSiteKey());
                }
                return names;
            });
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }
}
