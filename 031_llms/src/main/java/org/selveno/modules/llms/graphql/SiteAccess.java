package org.selveno.modules.llms.graphql;

import java.util.regex.Pattern;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;

import org.selveno.modules.graphql.provider.dxm.DataFetchingException;
import org.selveno.modules.llms.service.LlmsService;
import org.selveno.modules.llms.service.internal.LocalAddress;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

/** Resolves the site and section a GraphQL call acts on, and refuses what the calling user may not see. */
final class SiteAccess {

    static final String DENIED = "Permission denied";
    static final String SETTINGS = "siteAdminLlmsSettings";

    private static final Pattern SITE_KEY = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    private static final Pattern LANGUAGE = Pattern.compile("^[a-z]{2,3}(?:[_-][A-Za-z0-9]{2,8}){0,3}$");

    private SiteAccess() {
    }

    /** The site, when the key is valid and the caller is a logged-in user holding the permissions. */
    static JCRSiteNode site(String siteKey, String... permissions) {
        SelvenoUser caller = JCRSessionFactory.getInstance().getCurrentUser();
        // Guests are refused before any read. The key pattern also keeps "/" and ".." out, so
        // "/sites/" + key names exactly one child; "a/../b" is refused.
        if (caller == null || SelvenoUserManagerService.isGuest(caller) || siteKey == null || !SITE_KEY.matcher(siteKey).matches()) {
            throw new DataFetchingException(DENIED);
        }
        try {
            // The caller's own session, so a site the user cannot read looks the same as an
            // unknown one.
            JCRSessionWrapper session = JCRSessionFactory.getInstance().getCurrentUserSession("default");
            JCRNodeWrapper node = session.getNode("/sites/" + siteKey);
            // A node under /sites that is not a site falls through to the same refusal.
            if (node instanceof JCRSiteNode) {
                JCRSiteNode site = (JCRSiteNode) node;
                // Every listed permission must hold; with none listed, read access to the site is
                // enough.
                for (String permission : permissions) {
                    if (!site.hasPermission(permission)) {
                        throw new DataFetchingException(DENIED);
                    }
                }
                return site;
            }
        } catch (PathNotFoundException e) {
            // An unknown site is refused like a forbidden one.
        } catch (RepositoryException e) {
            // Only real repository failures get a distinct message; missing and forbidden stay
            // indistinguishable.
            throw new DataFetchingException("The site could not be read");
        }
        throw new DataFetchingException(DENIED);
    }

    /** The page of the section, or the site itself, checked against the given permissions. */
    static JCRNodeWrapper scope(JCRSiteNode site, String section, String... permissions) {
        // A null or blank section means the whole site.
        if (section == null || section.isBlank()) {
            return site;
        }
        try {
            // The section must lie inside this site before it is even looked up.
            if (LlmsService.isSectionOf(site.getSiteKey(), section) && site.getSession().nodeExists(section)) {
                JCRNodeWrapper node = site.getSession().getNode(section);
                // Only pages count as sections; any other node is reported as unknown.
                if (node.isNodeType("jnt:page")) {
                    for (String permission : permissions) {
                        if (!node.hasPermission(permission)) {
                            throw new DataFetchingException(DENIED);
                        }
                    }
                    return node;
                }
            }
        } catch (RepositoryException e) {
            // Treated like any other unknown section, so that the error reveals nothing.
        }
        throw new DataFetchingException("Unknown section");
    }

    /** The path of the section, or null when the scope is the whole site. */
    static String sectionPath(JCRSiteNode site, String section) {
        // No permissions are passed, so this only checks that the section exists and is a page.
        JCRNodeWrapper scope = scope(site, section);
        // Identity comparison works because scope returns the very site object for a blank
        // section.
        return scope == site ? null : scope.getPath();
    }

    /** The local address of this server, used as the base of the renders. */
    static String renderBase(HttpServletRequest request) {
        return LocalAddress.of(request);
    }

    /** The language validated against the active live languages of the site. */
    static String language(JCRSiteNode site, String language) {
        // The pattern takes forms such as "en" or "pt_BR". The language must also be live on the
        // site, so a well-formed but inactive one is refused.
        if (language == null || !LANGUAGE.matcher(language).matches() || !site.getActiveLiveLanguages().contains(language)) {
            throw new DataFetchingException("Unknown language for this site");
        }
        return language;
    }
}
