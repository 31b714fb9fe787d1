/*
 * Runs before a page renders and decides whether the tracking script is loaded and enabled for the
 * current site and request. prepare first looks up the site's settings. If settings exist, it
 * reconciles the visitor's wem-session-id cookie with the session ID. In live or preview mode
 * only, it then stores the "wemLoaded" and "wemEnabled" request attributes. Enabled is computed
 * only when loaded is true. Both services are injected through the setters and must be set before
 * prepare is called.
 */
package org.selveno.modules.jexperience.filters;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.jcr.RepositoryException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.admin.UserAgentAnalyzerService;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.filter.AbstractFilter;
import org.selveno.services.render.filter.RenderChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that handles the propagation of the context-server state from site configuration to page rendering.
 *
 */
public class ContextActivatorFilter extends AbstractFilter {

    private static final Logger logger = LoggerFactory.getLogger(ContextActivatorFilter.class);

    /**
     * Source of per-site settings, keyed by site key; prepare dereferences it on every call.
     */
    private JExperienceConfigFactory contextServerSettingsService;
    /**
     * Consulted only by isContextEnabled, to reject requests from unauthorized device classes such
     * as bots.
     */
    private UserAgentAnalyzerService userAgentAnalyzerService;


    @Override
    public String prepare(RenderContext renderContext, Resource resource, RenderChain chain) throws Exception {

        // Returns the site's settings, or null when the site has none.
        ContextServerSettings settings = isJExperienceConfigured(renderContext, resource);

        // The cookie check runs in every render mode, including modes where the attributes below
        // are never set.
        if (settings != null ) {
            checkCurrentVisitorSessionId(renderContext.getRequest(), renderContext.getResponse());
        }

        if (renderContext.isLiveMode() || renderContext.isPreviewMode()) {
            // Short-circuiting ensures isContextEnabled only runs with non-null settings and when
            // injection is allowed; for example, an offline server gives loaded=false and
            // enabled=false.
            boolean loaded = settings != null && isContextInjectable(renderContext, resource, settings);
            boolean enabled = loaded && isContextEnabled(renderContext, resource,  settings);
            renderContext.getRequest().setAttribute("wemLoaded", loaded);
            renderContext.getRequest().setAttribute("wemEnabled", enabled);
        }
        return null;
    }

    /**
     * Checks run in this order: an unauthorized device class disables the script even in preview;
     * preview otherwise enables it; then the deactivation flag on the main resource's hierarchy
     * disables it unless a wemEnabled cookie overrides it.
     */
    private boolean isContextEnabled(RenderContext renderContext, Resource resource, ContextServerSettings settings) throws RepositoryException {
        if(userAgentAnalyzerService.deviceClassIsUnauthorized(renderContext.getRequest(), settings)) {
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js not enabled on page {}, because request is sent by a bot", resource.getPath());
            }
            return false;
        }
        if (renderContext.isPreviewMode()) {
            return true;
        }
        // This uses the main resource's node, whereas the injection check in isContextInjectable
        // uses the rendered resource's node.
        if (!WemUtils.isPropertySetOnHierarchicalNodesForType(renderContext.getMainResource().getNode(), "wemmix:deactivateJSExecution", "wem:deactivateJSExecution")) {
            return true;
        } else {
            // The flag is held in a holder because the lambda below cannot reassign a local
            // variable.
            AtomicReference<Boolean> wemEnabled = new AtomicReference<>(false);
            Cookie[] cookies = renderContext.getRequest().getCookies();
            if (cookies != null) {
                // Only the first cookie named wemEnabled counts; Boolean.parseBoolean treats
                // anything other than a case-insensitive "true" as false.
                Arrays.stream(cookies).filter(cookie -> cookie.getName().equals("wemEnabled")).findFirst().ifPresent(cookie -> wemEnabled.set(Boolean.parseBoolean(cookie.getValue())));
            }
            if (wemEnabled.get()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("wem.js loaded on page {} and activated, even if {} set on current tree, it's activated by cookie {}", resource.getPath(), "wem:deactivateJSExecution", "wemEnabled");
                }
                return true;
            }
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js loaded on page {} but deactivated, because {} set on current tree", resource.getPath(), "wem:deactivateJSExecution");
            }
            return false;
        }
    }

    private ContextServerSettings isJExperienceConfigured(RenderContext renderContext, Resource resource) throws RepositoryException {

        // Get site for current node
        JCRSiteNode siteNode = renderContext.getMainResource().getNode().getResolveSite();
        // The site is resolved from the main resource, so included fragments use the page's site
        // settings.
        ContextServerSettings settings = contextServerSettingsService.getSettings(siteNode.getSiteKey());

        if ((settings) == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js not loaded on page {}, because no JExperience settings found for site {}", resource.getPath(), siteNode.getSiteKey());
            }
            return null;
        }

        return settings;
    }

    /**
     * Each check returns false as soon as it fails, so a single negative check is enough to stop
     * injection.
     */
    private boolean isContextInjectable(RenderContext renderContext, Resource resource,  ContextServerSettings settings) throws RepositoryException {
        // Look if wem:disableJSInjection property is set in current tree
        if (WemUtils.isPropertySetOnHierarchicalNodesForType(resource.getNode(),"wemmix:disableJSInjection", "wem:disableJSInjection")) {
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js not loaded on page {}, because {} set on current tree", resource.getPath(), "wem:disableJSInjection");
            }
            return false;
        }
        // Any non-null ce_preview attribute blocks injection, regardless of its value.
        if (renderContext.getRequest().getAttribute("ce_preview") != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js not loaded on page {}, because we are in content editor preview", resource.getPath());
            }
            return false;
        }

        String contextServerPublicUrl = settings.getContextServerPublicUrl();
        // A blank public URL blocks injection before the server status is looked at.
        if (StringUtils.isBlank(contextServerPublicUrl)) {
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js not loaded on page {}, because jCustomer doesnt provide public URL", resource.getPath());
            }
            return false;
        }

        // Look if wem context server are online
        if (!settings.getContextServerStatus().isContextServerOnline()) {
            if(logger.isDebugEnabled()) {
                logger.debug("wem.js not loaded on page {}, because jCustomer is offline", resource.getPath());
            }
            return false;
        }

        return true;
    }

    /**
     * If a wem-session-id cookie ending in "-browser-generated" differs from the session ID, its
     * value is stored in the HTTP session, and request.getSession creates a session if none
     * exists. Any other differing cookie is overwritten with the session ID. When no such cookie
     * exists, a new one is set. Each duplicate cookie with the same name is handled separately.
     */
    private void checkCurrentVisitorSessionId(HttpServletRequest request, HttpServletResponse response) {
        // Check cookies
        String sessionId = WemUtils.getSessionId(request);
        boolean cookieExist = false;
        // The secure attribute is added only when the request arrived over a secure channel.
        String secure = request.isSecure()? "; secure" : "";

        Cookie[] cookies = request.getCookies();
        if (cookies != null && cookies.length > 0) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals("wem-session-id")) {
                    cookieExist = true;
                    if(cookie.getValue().endsWith("-browser-generated") && !cookie.getValue().equals(sessionId)){
                        logger.debug("Found wem-session-id with browser generated session ID {}, setting session to this value.", cookie.getValue());
                        request.getSession().setAttribute("wemSessionId", cookie.getValue());
                    }
                    else if(!cookie.getValue().equals(sessionId)){
                        logger.debug("Session id {} found in cookie is not equal to value {} found in session/URL parameters or generated. " +
                                "Changing cookie value !", cookie.getValue(), sessionId);
                        // The raw Set-Cookie header lets SameSite=Strict be included alongside the
                        // path.
                        response.addHeader("Set-Cookie", "wem-session-id=" + sessionId + "; Path=/; SameSite=Strict" + secure);
                    }
                }
            }
        }
        if (!cookieExist){
            // Cookie not found, creating new one
            logger.debug("Couldn't find cookie wem-session-id, creating new one with value {}", sessionId);
            response.addHeader("Set-Cookie", "wem-session-id=" + sessionId + "; Path=/; SameSite=Strict" + secure);
        }
    }

    /**
     * Setter used for injection; it must be called before prepare.
     */
    public void setContextServerSettingsService(JExperienceConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setUserAgentAnalyzerService(UserAgentAnalyzerService userAgentAnalyzerService) {
        this.userAgentAnalyzerService = userAgentAnalyzerService;
    }

}
