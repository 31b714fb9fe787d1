/*
 * Redirects a signed-in user who opens the configured home page to their own workspace page in the
 * "live" workspace. prepare acts only when the rendered node's path equals homePagePath and the
 * user has a user node; it then sets a redirect URL built from the preferred locale, the user path
 * and a site UUID. That UUID is read once from the site holding homePagePath and kept in a field,
 * so homePagePath and jcrTemplate must be set before the first redirect. Bean setup fails without
 * the license.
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
import org.springframework.beans.factory.InitializingBean;

public class UserSpaceRedirectFilter extends AbstractFilter implements InitializingBean {
    private String homePagePath;
    private String wiseAdminSiteUuid;
    private JCRTemplate jcrTemplate;
    private SelvenoUserManagerService userManagerService;

    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {
        String res;
        // Both conditions are needed: other pages render normally and guests stay on the home
        // page.
        if (resource.getNode().getPath().equals(homePagePath) && !SelvenoUserManagerService.isGuest(renderContext.getUser())) {
            JCRUserNode userNode = userManagerService.lookupUserByPath(JCRSessionFactory.getInstance().getCurrentUser().getLocalPath());
            if (userNode != null) {
                Locale userLocale = UserPreferencesHelper.getPreferredLocale(userNode);
                // Example: context "/ctx", servlet "/cms/render", locale "fr", user path
                // "/users/u2" give "/ctx/cms/render/live/fr/users/u2.workspace-user.html?jsite="
                // plus the UUID. If that lookup fails, the current site's UUID is used.
                renderContext.setRedirect(renderContext.getRequest().getContextPath() +
                        renderContext.getServletPath() + "/live/" + (userLocale != null ? userLocale.toString() : resource.getLocale()) +
                        renderContext.getUser().getLocalPath() + ".workspace-user.html?jsite=" + (getWiseAdminSiteUuid() != null ? getWiseAdminSiteUuid() : renderContext.getSite().getUUID()));
                res = "";
            } else {
                // No user node for the current user, so the home page renders as usual.
                res = null;
            }
        } else {
            res = null;
        }
        return res;
    }

    public void setJcrTemplate(JCRTemplate jcrTemplate) {
        this.jcrTemplate = jcrTemplate;
    }

    private String getWiseAdminSiteUuid() {
        if (wiseAdminSiteUuid == null) {
            try {
                // The UUID is always read from the "default" workspace, even though the redirect
                // goes to "live". A RepositoryException leaves the field null, so the lookup is
                // tried again on a later call.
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
        // Checked once when Spring sets up the bean, not on each request.
        if (!LicenseCheckerService.Stub.isAllowed("org.selveno.wise")) {
            throw new LicenseCheckException("No license found for Workspace Factory");
        }
    }

    public void setUserManagerService(SelvenoUserManagerService userManagerService) {
        this.userManagerService = userManagerService;
    }
}
