package org.selveno.modules.jexperience.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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
    private transient ContextServerSettingsService contextServerSettingsService;
    private transient ProxyServletAccessChecker proxyServletAccessChecker;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pathInfo = StringUtils.defaultString(request.getPathInfo());
        String siteKey = StringUtils.substringBefore(StringUtils.removeStart(pathInfo, "/"), "/");
        String path = StringUtils.substringAfter(StringUtils.removeStart(pathInfo, "/"), "/");
        ContextServerSettings settings = StringUtils.isEmpty(siteKey) ? null : contextServerSettingsService.getSettings(siteKey);
        if (settings == null || StringUtils.isEmpty(settings.getContextServerURL())) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No context server for site " + siteKey);
            return;
        }
        boolean admin = path.startsWith("cxs/") || path.equals("cxs");
        if (admin && (proxyServletAccessChecker == null || !proxyServletAccessChecker.isPermitted(request, siteKey))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        String query = request.getQueryString();
        URL url = new URL(StringUtils.removeEnd(settings.getContextServerURL(), "/") + "/" + path + (query != null ? "?" + query : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setConnectTimeout((int) settings.getTimeoutInMilliseconds());
        for (String header : Collections.list(request.getHeaderNames())) {
            if (!StringUtils.equalsIgnoreCase(header, "authorization") && !StringUtils.equalsIgnoreCase(header, "host")
                    && !StringUtils.equalsIgnoreCase(header, "content-length")) {
                connection.setRequestProperty(header, request.getHeader(header));
            }
        }
        String forwardHeader = StringUtils.defaultIfEmpty(settings.getIpForwardingHeaderName(), "X-Forwarded-For");
        connection.setRequestProperty(forwardHeader, request.getRemoteAddr());
        if (StringUtils.isNotEmpty(settings.getUnomiKey())) {
            connection.setRequestProperty("X-Unomi-Peer", settings.getUnomiKey());
        }
        if (admin) {
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (settings.getContextServerUsername() + ":" + settings.getContextServerPassword()).getBytes(StandardCharsets.UTF_8)));
        }
        if ("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())) {
            connection.setDoOutput(true);
            try (InputStream in = request.getInputStream(); OutputStream out = connection.getOutputStream()) {
                IOUtils.copy(in, out);
            }
        }
        int status = connection.getResponseCode();
        response.setStatus(status);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !StringUtils.equalsIgnoreCase(header.getKey(), "transfer-encoding")) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            if (in != null) {
                IOUtils.copy(in, response.getOutputStream());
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
