/*
 * Stand-in of the platform: the sites (/sites/<key>, jnt:virtualsite). A site answers on the host names in its
 * j:serverName; /sites may name the default site by identifier in j:defaultSite.
 */
package org.selveno.services.sites;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.exceptions.SelvenoException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRSiteNode;

public class SelvenoSitesService {

    private static final SelvenoSitesService INSTANCE = new SelvenoSitesService();

    public static SelvenoSitesService getInstance() {
        return INSTANCE;
    }

    /** The site of that key in the current request's system session, or null. */
    public JCRSiteNode getSiteByKey(String siteKey) throws RepositoryException {
        JCRSessionWrapper session = org.selveno.services.content.JCRSessionFactory.getInstance()
                .getCurrentSystemSession("default", null, null);
        return session.nodeExists("/sites/" + siteKey) && session.getNode("/sites/" + siteKey) instanceof JCRSiteNode
                ? (JCRSiteNode) session.getNode("/sites/" + siteKey) : null;
    }

    /** The key of the site that answers on that host name, or null. */
    public String getSitenameByServerName(String serverName) throws SelvenoException {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                for (NodeIterator sites = session.getNode("/sites").getNodes(); sites.hasNext();) {
                    Node site = sites.nextNode();
                    if (site.hasProperty("j:serverName")
                            && serverName.equals(site.getProperty("j:serverName").getString())) {
                        return site.getName();
                    }
                }
                return null;
            });
        } catch (RepositoryException e) {
            throw new SelvenoException(e.getMessage());
        }
    }

    /** The default site as the session sees it, or null when none is set. */
    public JCRNodeWrapper getDefaultSite(JCRSessionWrapper session) throws RepositoryException {
        Node sites = session.getNode("/sites");
        return sites.hasProperty("j:defaultSite")
                ? session.getNodeByIdentifier(sites.getProperty("j:defaultSite").getString()) : null;
    }
}
