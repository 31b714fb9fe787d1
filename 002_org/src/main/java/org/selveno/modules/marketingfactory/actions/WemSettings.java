/*
 * Builds a JSON report of the context server settings and live status for the site of the page
 * being rendered, and returns it as an action result. The settings come from the injected config
 * factory, keyed by site. Connection, key, timeout and cookie values are copied into the response.
 * An error block is added from the settings' status object when the server is in error or offline.
 */
package org.selveno.modules.marketingfactory.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;
import org.selveno.modules.marketingfactory.admin.MarketingFactoryConfigFactory;
import org.selveno.modules.marketingfactory.admin.internal.ContextServerSettings;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;

public class WemSettings extends Action {

    /**
     * Holds null until setContextServerServiceSettings is called, and doExecute dereferences it
     * without a check, so it must be set before any request is handled.
     */
    private MarketingFactoryConfigFactory contextServerServiceSettings;

    @Override
    public ActionResult doExecute(HttpServletRequest req, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // The site comes from the main resource of the render context, not from the resource
        // argument, so the scope follows the site of the requested page.
        String siteKey = renderContext.getMainResource().getNode().getResolveSite().getSiteKey();
        ContextServerSettings serverSettings = contextServerServiceSettings.getSettings(siteKey);
        JSONObject resp = new JSONObject();
        resp.put("contextServerScope", siteKey);
        // A null result means no settings exist for this site. The response then carries only
        // contextServerScope and currentServerStatus NOT_CONFIGURED, with no setup key at all.
        if (serverSettings != null) {
            resp.put("setup", true);
            resp.put("contextServerTrustAllCertificates", serverSettings.getContextServerTrustAllCertificates());
            resp.put("contextServerUsePublicUrlsForAdmin", serverSettings.getContextServerUsePublicAddressesForAdmin());
            resp.put("publicUrls", serverSettings.getContextServerPublicUrls());
            resp.put("internalUrls", serverSettings.getContextServerInternalUrls());
            resp.put("clusterNodeInfo", serverSettings.getClusterNodeInfo());
            resp.put("unomiKey", serverSettings.getUnomiKey());
            resp.put("googleAPIKey", serverSettings.getGoogleAPIKey());
            resp.put("timeoutInMilliseconds", serverSettings.getTimeoutInMilliseconds());
            resp.put("contextServerCookieName", serverSettings.getContextServerCookieName());
            resp.put("contextServerCookieDomain", serverSettings.getContextServerCookieDomain());
            resp.put("contextServerCookieMaxAgeInSeconds", serverSettings.getContextServerCookieMaxAgeInSeconds());
            resp.put("currentServerStatus", serverSettings.getContextServerStatus().getCurrentStatus());

            // Error details are attached only for ERROR or OFFLINE; statuses such as SSL_NOT_SETUP
            // or INCOMPATIBLE_VERSION report just currentServerStatus.
            if (serverSettings.getContextServerStatus().isContextServerOnErrorOrOffline()) {
                JSONObject error = new JSONObject();
                error.put("timestamp", serverSettings.getContextServerStatus().getErrorTimestamp());
                error.put("httpStatus", serverSettings.getContextServerStatus().getErrorHttpStatus());
                error.put("message", serverSettings.getContextServerStatus().getErrorMessage());
                // When updateErrorStatus recorded no cause, throwable holds a fixed text instead
                // of a stack trace.
                error.put("throwable", serverSettings.getContextServerStatus().getErrorThrowable() != null ?
                    serverSettings.getContextServerStatus().getErrorThrowable().getStackTrace() :
                    "Sorry we could not retrieve the stacktrace please inspect your tomcat log.");
                resp.put("contextServerError", error);
            }
        } else {
            resp.put("currentServerStatus", ContextServerStatus.ServerStatus.NOT_CONFIGURED);
        }
        // The status code is 200 in every branch, so callers tell the states apart through setup
        // and currentServerStatus.
        return new ActionResult(HttpServletResponse.SC_OK, null, resp);
    }

    public void setContextServerServiceSettings(MarketingFactoryConfigFactory contextServerServiceSettings) {
        this.contextServerServiceSettings = contextServerServiceSettings;
    }
}
