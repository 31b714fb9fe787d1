/*
 * Forwards a browser's GET, POST or DELETE to the context server configured for the site named
 * first in the path info. It first checks that settings exist for that site and that the current
 * user can write the site node. The rest of the path and the query string are appended to the
 * configured URL and sent through HttpUtils with the settings' admin client, plus an X-Unomi-Peer
 * header when a key is set. Answers are copied back with their content type; HTTP errors keep
 * their status, and failures to reach the server become 502.
 */
package org.selveno.modules.marketingfactory.admin;

import java.io.IOException;
import java.io.OutputStream;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettingsService;
import org.selveno.modules.marketingfactory.admin.internal.HttpUtils;
import org.selveno.services.content.JCRSessionFactory;
import org.selveno.services.content.decorator.JCRSiteNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the browser's calls of the admin pages to the site's Apache Unomi: /modules&lt;mapping&gt;/&lt;siteKey&gt;/&lt;path&gt;
 * goes to &lt;unomiURL&gt;/&lt;path&gt; with the site's credentials, for users who may edit the site.
 */
public class ProxyServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ProxyServlet.class);

    public static final String DEFAULT_PROXY_SERVLET_MAPPING = "/marketing-factory/proxy";

    private String proxyServletMapping = DEFAULT_PROXY_SERVLET_MAPPING;

    public String getProxyServletPath() {
        // With the default mapping this gives /modules/marketing-factory/proxy.
        return "/modules" + proxyServletMapping;
    }

    public void setProxyServletMapping(String proxyServletMapping) {
        this.proxyServletMapping = proxyServletMapping;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Path info /mfonline/cxs/privacy/info gives site key mfonline and path /cxs/privacy/info,
        // and /mfonline alone gives path /. A null path info stays null through the commons-lang
        // calls and ends in the 404 below.
        String pathInfo = StringUtils.removeStart(request.getPathInfo(), "/");
        String siteKey = StringUtils.substringBefore(pathInfo, "/");
        String path = "/" + StringUtils.substringAfter(pathInfo, "/");
        ContextServerSettings settings = StringUtils.isEmpty(siteKey) ? null : ContextServerSettingsService.getInstance().getSettings(siteKey);
        if (settings == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No context server settings for site " + siteKey);
            return;
        }
        // Checked after the settings, so a site without settings answers 404 to anyone; a user who
        // cannot read the site node also gets 403, because the lookup then fails.
        if (!mayEditSite(siteKey)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String url = settings.getContextServerURL() + path + (request.getQueryString() != null ? "?" + request.getQueryString() : "");
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        if (StringUtils.isNotBlank(settings.getUnomiKey())) {
            headers.put("X-Unomi-Peer", settings.getUnomiKey());
        }
        try {
            HttpEntity entity;
            switch (request.getMethod()) {
                case "GET":
                    entity = HttpUtils.executeGetRequest(settings.getAdminHttpClient(), url, null, headers);
                    break;
                case "POST":
                    // The body is read as UTF-8 and always forwarded as JSON, even when it is
                    // empty.
                    entity = HttpUtils.executePostRequest(settings.getAdminHttpClient(), url, IOUtils.toString(request.getInputStream(), "UTF-8"), null, headers);
                    break;
                case "DELETE":
                    entity = HttpUtils.executeDeleteRequest(settings.getAdminHttpClient(), url, null, headers);
                    break;
                default:
                    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    return;
            }
            // HttpUtils returns null for a 404 or a 204 from the server, and both reach the
            // browser as 204.
            if (entity == null) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            if (entity.getContentType() != null) {
                response.setContentType(entity.getContentType().getValue());
            }
            try (OutputStream out = response.getOutputStream()) {
                entity.writeTo(out);
            }
            // Releases the entity once it is written; for successful answers HttpUtils leaves this
            // to the caller.
            EntityUtils.consumeQuietly(entity);
        } catch (ContextServerHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
        } catch (IOException e) {
            logger.warn("Unable to reach Apache Unomi at {}", url, e);
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        }
    }

    /**
     * Any RepositoryException, such as a site node that is missing or unreadable for the user,
     * counts as no permission.
     */
    private boolean mayEditSite(String siteKey) {
        try {
            JCRSiteNode site = (JCRSiteNode) JCRSessionFactory.getInstance().getCurrentUserSession().getNode("/sites/" + siteKey);
            return site.hasPermission("jcr:write");
        } catch (RepositoryException e) {
            return false;
        }
    }
}
