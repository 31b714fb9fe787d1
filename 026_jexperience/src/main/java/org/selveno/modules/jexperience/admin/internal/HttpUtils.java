/*
 * Builds pooled HTTP clients for the context server and runs GET, DELETE and POST requests through
 * them. Each request gets a Cookie header built from the given cookies plus any extra headers. Its
 * answer comes back buffered, or as null when empty or 204. Any status of 400 or more becomes a
 * ContextServerHttpException carrying the status and body. Clients take optional Basic
 * credentials, optional trust of any certificate and optional timeouts from the site settings. A
 * helper also keeps query parameters in the HTTP session.
 */
package org.selveno.modules.jexperience.admin.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.selveno.modules.jexperience.admin.ContextServerHttpException;
import org.selveno.modules.jexperience.admin.ContextServerSettings;

/**
 * HTTP calls to the context server: clients with its credentials, and requests that fail with
 * {@link ContextServerHttpException} on an error status.
 */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * poolMax caps both total and per-route connections, so with a single context server host the
     * two limits are the same.
     */
    public static CloseableHttpClient initHttpClient(ContextServerSettings settings, boolean withTimeout, int poolMax) {
        // one client serves every visitor: a request carries the cookies it is given, none is kept for the next
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().setMaxConnTotal(poolMax)
                .setMaxConnPerRoute(poolMax).disableCookieManagement();
        // Credentials apply to any host and realm, and only when a non-blank username is set; the
        // password is passed as it stands.
        if (StringUtils.isNotBlank(settings.getContextServerUsername())) {
            CredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(settings.getContextServerUsername(),
                    settings.getContextServerPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }
        try {
            // the context server commonly runs with a self-signed certificate, trusted when the settings say so
            if (settings.getContextServerTrustAllCertificates()) {
                // The trust strategy returns true for every chain and the hostname verifier
                // accepts any name, so the connection goes ahead whatever certificate the server
                // shows.
                SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
                builder.setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up SSL for the context server", e);
        }
        if (withTimeout) {
            // The long setting is narrowed to int. One value bounds connecting, waiting for data
            // and taking a pooled connection; HttpClient reads 0 as no limit.
            int timeout = (int) settings.getTimeoutInMilliseconds();
            builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                    .setConnectionRequestTimeout(timeout).build());
        }
        return builder.build();
    }

    /**
     * GET and DELETE differ only in the request object; cookies and headers may be null.
     */
    public static HttpEntity executeGetRequest(CloseableHttpClient client, String url, List<Cookie> cookies,
            Map<String, String> headers) throws IOException {
        return execute(client, new HttpGet(url), cookies, headers);
    }

    public static HttpEntity executeDeleteRequest(CloseableHttpClient client, String url, List<Cookie> cookies,
            Map<String, String> headers) throws IOException {
        return execute(client, new HttpDelete(url), cookies, headers);
    }

    public static HttpEntity executePostRequest(CloseableHttpClient client, String url, String json,
            List<Cookie> cookies, Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        // A null json sends the POST with no body at all.
        if (json != null) {
            post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        return execute(client, post, cookies, headers);
    }

    /** A query parameter of the request, else the value kept in its session by an earlier request. */
    public static String getQueryParameter(HttpServletRequest request, String name) {
        // A parameter that is present, even an empty one, is stored in the session (creating it if
        // needed) and returned. Without it, the stored value is returned only if a session already
        // exists, so a plain read never creates one. After ?site=a, a later request without site
        // gets a.
        String value = request.getParameter(name);
        if (value != null) {
            request.getSession().setAttribute(name, value);
            return value;
        }
        return request.getSession(false) != null ? (String) request.getSession(false).getAttribute(name) : null;
    }

    private static HttpEntity execute(CloseableHttpClient client, HttpRequestBase request, List<Cookie> cookies,
            Map<String, String> headers) throws IOException {
        // Cookies become a single header of name=value pairs joined by "; ", such as a=1; b=2,
        // with values neither quoted nor escaped.
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder header = new StringBuilder();
            for (Cookie cookie : cookies) {
                header.append(header.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
            }
            request.setHeader("Cookie", header.toString());
        }
        // Set after the Cookie header, so a "Cookie" entry in headers replaces the one built from
        // the cookies.
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        // The response is closed when this block ends, so an entity to be returned has to be
        // copied into memory while it is still open.
        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status >= 400) {
                String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                throw new ContextServerHttpException(status, request.getMethod() + " " + request.getURI() + " answered "
                        + status + (body.isEmpty() ? "" : ": " + body));
            }
            // 204 (what the context server answers for an item it does not hold) and other empty answers give no entity
            return entity != null && status != HttpStatus.SC_NO_CONTENT ? new BufferedHttpEntity(entity) : null;
        }
    }
}
