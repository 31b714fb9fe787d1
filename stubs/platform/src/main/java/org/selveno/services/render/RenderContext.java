/* Stand-in of the platform: the state of one render or action request. */
package org.selveno.services.render;

import java.util.Locale;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.services.channels.Channel;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.content.decorator.JCRUserNode;
import org.selveno.services.preferences.user.UserPreferencesHelper;
import org.selveno.services.usermanager.SelvenoUser;
import org.selveno.services.usermanager.SelvenoUserManagerService;

public class RenderContext {

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final SelvenoUser user;
    private URLGenerator urlGenerator = new URLGenerator(this);
    private SiteInfo siteInfo;
    private Channel channel;
    private boolean editMode;
    private JCRSiteNode site;
    private Resource mainResource;
    private String workspace;
    private String servletPath;
    private String redirect;
    private boolean ugcEnabled = true;

    public RenderContext(HttpServletRequest request, HttpServletResponse response, SelvenoUser user) {
        this.request = request;
        this.response = response;
        this.user = user;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public SelvenoUser getUser() {
        return user;
    }

    /** Whether a user other than the guest sends the request. */
    public boolean isLoggedIn() {
        return user != null && !org.selveno.services.usermanager.SelvenoUserManagerService.GUEST_USERNAME.equals(user.getName());
    }

    public JCRSiteNode getSite() {
        return site;
    }

    public void setSite(JCRSiteNode site) {
        this.site = site;
    }

    public Resource getMainResource() {
        return mainResource;
    }

    public void setMainResource(Resource mainResource) {
        this.mainResource = mainResource;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    /** "live" in the live workspace, "preview" in the default (edit) workspace. */
    public String getMode() {
        return "live".equals(workspace) ? "live" : "preview";
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public URLGenerator getURLGenerator() {
        return urlGenerator;
    }

    public void setURLGenerator(URLGenerator urlGenerator) {
        this.urlGenerator = urlGenerator;
    }

    /** The stand-in renders every site, channel and mode with the same plain renderer; these are kept as given. */
    public void setSiteInfo(SiteInfo siteInfo) {
        this.siteInfo = siteInfo;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /** The language of the main resource's content. */
    public Locale getMainResourceLocale() {
        return mainResource.getLocale();
    }

    /** Whether the request was sent by a script (X-Requested-With: XMLHttpRequest). */
    public boolean isAjaxRequest() {
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }

    /** The language of the user interface: the user's preferred language, else the language of the main resource. */
    public Locale getUILocale() {
        try {
            JCRUserNode userNode = user == null ? null
                    : SelvenoUserManagerService.getInstance().lookupUser(user.getUsername());
            Locale preferred = userNode == null ? null : UserPreferencesHelper.getPreferredLocale(userNode);
            return preferred != null ? preferred : mainResource.getLocale();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether user-generated content is rendered (on until a filter turns it off). */
    public boolean isUgcEnabled() {
        return ugcEnabled;
    }

    public void setUgcEnabled(boolean ugcEnabled) {
        this.ugcEnabled = ugcEnabled;
    }

    public boolean isLiveMode() {
        return "live".equals(getMode());
    }

    public boolean isPreviewMode() {
        return "preview".equals(getMode());
    }

    /** The stand-in has no edit mode (the edit UI is absent): pages of the default workspace render as preview. */
    public boolean isEditMode() {
        return false;
    }

    public boolean isContributionMode() {
        return false;
    }
}
