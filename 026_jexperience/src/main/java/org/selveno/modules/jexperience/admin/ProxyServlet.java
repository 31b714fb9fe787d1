/*
 * Forwards browser requests to the context server that is configured for a site. The first path
 * segment names the site; the rest is normalised and appended to that server's URL. The method,
 * query, most headers and, for POST and PUT, the body go out through the site's admin client. The
 * answer's status, headers and body are copied back. Paths under cxs are admin paths: they need
 * the access checker's permission and carry the site's Basic credentials and key header. Both
 * collaborators are injected through setters before requests are served.
 */
package org.selveno.modules.jexperience.admin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.selveno.modules.jexperience.admin.internal.ContextServerSettingsService;
import org.selveno.modules.jexperience.admin.security.ProxyServletAccessChecker;

/**
 * The browser's way to the context server: {@code <proxyServletPath>/<siteKey>/<path>} is forwarded to the server
 * configured for the site. Public paths (context.json, eventcollector, the tracker) go with the visitor's cookies and
 * address; admin paths under {@code /cxs} only when the access checker permits them, with the site's credentials.
 */
public class ProxyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private String proxyServletPath = "/modules/jexperience/proxy";
    /**
     * Transient because these services are injected rather than serialised with the servlet; after
     * deserialisation they stay null until set again.
     */
    private transient ContextServerSettingsService contextServerSettingsService;
    private transient ProxyServletAccessChecker proxyServletAccessChecker;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pathInfo = StringUtils.defaultString(request.getPathInfo());
        // For path info /mysite/cxs/profiles, siteKey is mysite and rawPath is cxs/profiles; for
        // /mysite alone, rawPath is empty.
        String siteKey = StringUtils.substringBefore(StringUtils.removeStart(pathInfo, "/"), "/");
        String rawPath = StringUtils.substringAfter(StringUtils.removeStart(pathInfo, "/"), "/");
        // the path as the context server resolves it (no empty, "." or ".." segments), checked and forwarded so
        Deque<String> segments = new ArrayDeque<>();
        // The split drops empty segments, and ".." removes the last kept one; at the start
        // pollLast on an empty deque does nothing. So a/./b/../c becomes a/c, and ../../cxs
        // becomes cxs, which can never climb above the server's root.
        for (String segment : StringUtils.split(rawPath, '/')) {
            if ("..".equals(segment)) {
                segments.pollLast();
            } else if (!".".equals(segment)) {
                segments.add(segment);
            }
        }
        // A trailing slash survives only if something is left: cxs/ stays cxs/, but a/../ becomes
        // the empty path.
        String path = StringUtils.join(segments, '/') + (rawPath.endsWith("/") && !segments.isEmpty() ? "/" : "");
        // An empty site key skips the lookup and ends in the 404 below, the same as an unknown
        // site or one without a server URL.
        ContextServerSettings settings = StringUtils.isEmpty(siteKey) ? null : contextServerSettingsService.getSettings(siteKey);
        if (settings == null || StringUtils.isEmpty(settings.getContextServerURL())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No context server for site " + siteKey);
            return;
        }
        // Tested on the normalised path, so ./cxs/x and a/../cxs/x are admin paths as well.
        boolean admin = path.startsWith("cxs/") || path.equals("cxs");
        // With no access checker injected, every admin path is refused with 403.
        if (admin && (proxyServletAccessChecker == null || !proxyServletAccessChecker.isPermitted(request, siteKey))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // The query string is passed on as received. The container hands over path info already
        // decoded, so a literal % in the path is re-escaped as %25 before the URI is built.
        String query = request.getQueryString();
        RequestBuilder forward = RequestBuilder.create(request.getMethod())
                .setUri(StringUtils.removeEnd(settings.getContextServerURL(), "/") + "/" + StringUtils.replace(path, "%", "%25")
                        + (query != null ? "?" + query : ""));
        // The visitor's authorization header is never forwarded. Host and content-length are left
        // for the HTTP client to set for the new target and body.
        for (String header : Collections.list(request.getHeaderNames())) {
            if (!StringUtils.equalsIgnoreCase(header, "authorization") && !StringUtils.equalsIgnoreCase(header, "host")
                    && !StringUtils.equalsIgnoreCase(header, "content-length")) {
                forward.addHeader(header, request.getHeader(header));
            }
        }
        // setHeader replaces any forwarding header copied above with the visitor's address, under
        // the site's configured name or X-Forwarded-For.
        forward.setHeader(StringUtils.defaultIfEmpty(settings.getIpForwardingHeaderName(), "X-Forwarded-For"), request.getRemoteAddr());
        if (admin && StringUtils.isNotEmpty(settings.getUnomiKey())) {
            forward.setHeader("X-Unomi-Peer", settings.getUnomiKey());
        }
        // Built from the settings' username and password; a null part appears as the text "null"
        // in the encoded pair.
        if (admin) {
            forward.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (settings.getContextServerUsername() + ":" + settings.getContextServerPassword()).getBytes(StandardCharsets.UTF_8)));
        }
        // Only POST and PUT bodies are forwarded, read whole into memory; other methods go out
        // without a body.
        if ("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())) {
            forward.setEntity(new ByteArrayEntity(IOUtils.toByteArray(request.getInputStream())));
        }
        // the site's client trusts the context server's certificate, as its other calls do
        try (CloseableHttpResponse answer = settings.getAdminHttpClient().execute(forward.build())) {
            // The context server's status, including error statuses, is passed through to the
            // browser rather than raised as an exception.
            response.setStatus(answer.getStatusLine().getStatusCode());
            for (Header header : answer.getAllHeaders()) {
                // The container does its own framing of the response body, so a copied
                // transfer-encoding header would conflict with it.
                if (!StringUtils.equalsIgnoreCase(header.getName(), "transfer-encoding")) {
                    response.addHeader(header.getName(), header.getValue());
                }
            }
            if (answer.getEntity() != null) {
                answer.getEntity().writeTo(response.getOutputStream());
            }
        }
    }

    public String getProxyServletPath() {
        return proxyServletPath;
    }

    public void setProxyServletPath(String proxyServletPath) {
        this.proxyServletPath = proxyServletPath;
    }

    public void setContextServerSettingsService(ContextServerSettingsService contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setProxyServletAccessChecker(ProxyServletAccessChecker proxyServletAccessChecker) {
        this.proxyServletAccessChecker = proxyServletAccessChecker;
    }
}
