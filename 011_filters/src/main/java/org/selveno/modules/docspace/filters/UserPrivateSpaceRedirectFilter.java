/*
 * Redirects signed-in users who render any node other than their own user node to their workspace
 * page in the "default" workspace. prepare looks up the user's node, reads the preferred locale
 * and builds the target URL. The site UUID in that URL comes from the site holding homePagePath,
 * found through a system session and kept in a field. setHomePagePath, setJcrTemplate and
 * setUserManagerService must be called before prepare runs, and afterPropertiesSet checks the
 * license at bean setup.
 */
package org.selveno.modules.docspace.filters;

import java.util.Locale;

import javax.jcr.RepositoryException;

import org.selveno.security.license.LicenseCheckException;
import org.selveno.security.license.LicenseCheckerService;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.preferences.user.UserPreferencesHelper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.selveno.services.usermanager.SelvenoUserManagerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class UserPrivateSpaceRedirectFilter extends AbstractFilter implements InitializingBean {

    private static Logger logger = LoggerFactory.getLogger(UserPrivateSpaceRedirectFilter.class);
    private String homePagePath;
    /**
     * Site UUID cached after the first successful lookup; it stays null until then.
     */
    private String wiseAdminSiteUuid;
    private JCRTemplate jcrTemplate;
    private SelvenoUserManagerService userManagerService;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        if (!SelvenoUserManagerService.isGuest(renderContext.getUser())) {
            JCRUserNode userNode = userManagerService.lookupUserByPath(JCRSessionFactory.getInstance().getCurrentUser().getLocalPath());
            // A user whose own node is being rendered is left alone, as is one with no user node,
            // and both get null back.
            if (userNode != null && !resource.getNode().getPath().equals(userNode.getPath())) {
                Locale userLocale = UserPreferencesHelper.getPreferredLocale(userNode);
                // Example: context path "/ctx", servlet path "/cms/render", locale "en" and user
                // path "/users/u1" give
                // "/ctx/cms/render/default/en/users/u1.workspace-user.html?jsite=" plus the UUID.
                // Without a preferred locale the resource locale is used, and without a cached
                // UUID the current site's UUID.
                renderContext.setRedirect(renderContext.getRequest().getContextPath() +
                        renderContext.getServletPath() + "/default/" + (userLocale != null ? userLocale.toString() : resource.getLocale()) +
                        renderContext.getUser().getLocalPath() + ".workspace-user.html?jsite=" + (getWiseAdminSiteUuid() != null ? getWiseAdminSiteUuid() : renderContext.getSite().getUUID()));
                return "";
            }
        }
        return null;
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    private String getWiseAdminSiteUuid() {
        if (wiseAdminSiteUuid == null) {
            try {
                // Resolves the site that holds homePagePath in the "default" workspace through a
                // system session; on a RepositoryException the field stays null and the next call
                // tries again.
                wiseAdminSiteUuid = jcrTemplate.doExecuteWithSystemSession(null, "default", new JCRCallback<String>() {
                    @Override
                    public String doInJCR(JCRSessionWrapper session) throws RepositoryException {
                        return session.getNode(homePagePath).getResolveSite().getUUID();
                    }
                });
            } catch (RepositoryException e) {
            }
        }
        return wiseAdminSiteUuid;
    }

    public void setHomePagePath(String homePagePath) {
        this.homePagePath = homePagePath;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Throwing here makes bean initialization fail when the license is missing.
        if (!LicenseCheckerService.Stub.isAllowed("org.selveno.wise")) {
            throw new LicenseCheckException("No license found for Workspace Factory");
        }
    }

    public void setUserManagerService(SelvenoUserManagerService userManagerService) {
        this.userManagerService = userManagerService;
    }
}
