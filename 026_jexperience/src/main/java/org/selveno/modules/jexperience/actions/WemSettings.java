/*
 * Returns the context server configuration of the current site as JSON. The site key comes from
 * the main resource node's site and the settings from the injected JExperienceConfigFactory. The
 * module version is read through the OSGi bundle context handed in via BundleContextAware. With no
 * settings for the site, the reply carries only the scope and a NOT_CONFIGURED status. Otherwise
 * it lists the settings, the current status and the server URL, plus an error block when the
 * server is on error or offline. A reply that is built is sent with HTTP 200.
 */
package org.selveno.modules.jexperience.actions;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.gemini.blueprint.context.BundleContextAware;
import org.selveno.bin.Action;
import org.selveno.bin.ActionResult;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.ContextServerStatus;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.render.RenderContext;
import org.selveno.services.render.Resource;
import org.selveno.services.render.URLGenerator;
import org.selveno.services.render.URLResolver;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

public class WemSettings extends Action implements BundleContextAware {

    private JExperienceConfigFactory contextServerServiceSettings;

    /**
     * Filled by setBundleContext and read only to look up the module version.
     */
    private BundleContext bundleContext;

    @Override
    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public ActionResult doExecute(HttpServletRequest request, RenderContext renderContext, Resource resource, JCRSessionWrapper session, Map<String, List<String>> parameters, URLResolver urlResolver) throws Exception {
        // The site is taken from the main resource being rendered, not from the resource argument.
        String siteKey = renderContext.getMainResource().getNode().getResolveSite().getSiteKey();
        // A null result means the site has no configuration and selects the else branch below.
        ContextServerSettings serverSettings = contextServerServiceSettings.getSettings(siteKey);
        JSONObject resp = new JSONObject();
        // The scope is written before the branch, so it is present in both kinds of reply.
        resp.put("contextServerScope", siteKey);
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
            // Only the current status value is sent here; the details follow in contextServerError
            // when the status reports error or offline.
            resp.put("currentServerStatus", serverSettings.getContextServerStatus().getCurrentStatus());
            resp.put("jExperienceModuleVersion", WemUtils.getModuleVersion(bundleContext));
            URLGenerator urlGenerator = new URLGenerator(renderContext, resource);
            // The server part of the URL built from this render context and resource.
            resp.put("selvenoServerUrl", urlGenerator.getServer());
            if (serverSettings.getContextServerStatus().isContextServerOnErrorOrOffline()) {
                JSONObject error = new JSONObject();
                error.put("timestamp", serverSettings.getContextServerStatus().getErrorTimestamp());
                error.put("httpStatus", serverSettings.getContextServerStatus().getErrorHttpStatus());
                error.put("message", serverSettings.getContextServerStatus().getErrorMessage());
                // When a throwable was kept, this is its stack trace array; otherwise it is a
                // fixed message. Either way the throwable key is always present in the error
                // block.
                error.put("throwable", (serverSettings.getContextServerStatus().getErrorThrowable() != null) ? serverSettings.getContextServerStatus().getErrorThrowable().getStackTrace() : "Sorry we could not retrieve the stacktrace please inspect your tomcat log.");
                resp.put("contextServerError", error);
            }
        } else {
            // When unconfigured, only contextServerScope and currentServerStatus are sent, so
            // callers can't rely on any other key.
            resp.put("currentServerStatus", ContextServerStatus.ServerStatus.NOT_CONFIGURED);
        }
        return new ActionResult(HttpServletResponse.SC_OK, null, resp);
    }

    public void setContextServerServiceSettings(JExperienceConfigFactory contextServerServiceSettings) {
        this.contextServerServiceSettings = contextServerServiceSettings;
    }


}
