/*
 * Stand-in of the platform: the sites, the nodes below /sites (jnt:virtualsite; bean sitesService and OSGi service).
 * A site answers on the host name in its j:serverName; /sites may name the default site by identifier in
 * j:defaultSite.
 */
package org.selveno.services.sites;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.selveno.exceptions.SelvenoException;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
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

    /** The site of that key, or null. */
    public JCRSiteNode getSiteByKey(String siteKey, JCRSessionWrapper session) throws RepositoryException {
        return session.nodeExists("/sites/" + siteKey) ? (JCRSiteNode) session.getNode("/sites/" + siteKey) : null;
    }

    /** The site of that key in the current request's system session, or null. */
    public JCRSiteNode getSiteByKey(String siteKey) throws SelvenoException {
        try {
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentSystemSession("default", null, null);
            return session.nodeExists("/sites/" + siteKey) && session.getNode("/sites/" + siteKey) instanceof JCRSiteNode
                    ? (JCRSiteNode) session.getNode("/sites/" + siteKey) : null;
        } catch (RepositoryException e) {
            throw new SelvenoException("Cannot read site " + siteKey, e);
        }
    }

    /** The key of the site that answers on that host name, or null. */
    public String getSitenameByServerName(String serverName) throws SelvenoException {
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                for (JCRSiteNode site : getSitesNodeList(session)) {
                    if (serverName.equals(site.getPropertyAsString("j:serverName"))) {
                        return site.getSiteKey();
                    }
                }
                return null;
            });
        } catch (RepositoryException e) {
            throw new SelvenoException(e.getMessage(), e);
        }
    }

    /** The default site as the session sees it, or null when none is set. */
    public JCRNodeWrapper getDefaultSite(JCRSessionWrapper session) throws RepositoryException {
        Node sites = session.getNode("/sites");
        return sites.hasProperty("j:defaultSite")
                ? session.getNodeByIdentifier(sites.getProperty("j:defaultSite").getString()) : null;
    }
}
