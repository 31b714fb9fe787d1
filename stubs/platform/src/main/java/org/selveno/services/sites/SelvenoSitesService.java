/* Stand-in of the platform: the sites, the nodes below /sites (bean sitesService). */
package org.selveno.services.sites;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.exceptions.SelvenoException;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;

public class SelvenoSitesService {

    private static final SelvenoSitesService INSTANCE = new SelvenoSitesService();

    public static SelvenoSitesService getInstance() {
        return INSTANCE;
    }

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

    /** The site of that key, or null when there is none. */
    public SelvenoSite getSiteByKey(String siteKey) throws SelvenoException {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(
                    session -> session.nodeExists("/sites/" + siteKey) ? new SelvenoSite(siteKey) : null);
        } catch (RepositoryException e) {
            throw new SelvenoException("Cannot read site " + siteKey, e);
        }
    }
}
