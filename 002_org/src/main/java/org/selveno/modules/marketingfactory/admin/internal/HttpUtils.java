/*
 * Builds Apache HttpClient clients from a site's context-server settings and runs GET, POST and
 * DELETE requests through one shared path. That path adds the given cookies as a single Cookie
 * header, then the extra headers, and sorts the answer by status. A 404 or 204 gives null, any
 * other non-2xx status throws ContextServerHttpException carrying that status, and a 2xx returns
 * the entity. The caller owns a returned entity and must consume it to free the connection; on the
 * other paths it is consumed here.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.servlet.http.Cookie;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.selveno.modules.marketingfactory.admin.ContextServerHttpException;

/**
 * HTTP calls to Apache Unomi with the credentials, certificates policy and timeout of the settings
 */
public class HttpUtils {

    /**
     * Only static methods; the class is never instantiated.
     */
    private HttpUtils() {
    }

    /**
     * The client for visitor requests (withTimeout) or for administration requests (no timeout).
     */
    public static CloseableHttpClient initHttpClient(ContextServerSettings settings, boolean withTimeout, int poolMaxTotal) {
        // One client serves every visitor: the cookies sent are the visitor's own, none kept between requests.
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties().disableCookieManagement();
        // One value bounds both the whole pool and each route, so with a single server every
        // connection can go to it; 0 or less keeps the library's defaults.
        if (poolMaxTotal > 0) {
            builder.setMaxConnTotal(poolMaxTotal).setMaxConnPerRoute(poolMaxTotal);
        }
        // With AuthScope.ANY the credentials are offered to any host, port and realm, and they are
        // set only when a user name is given.
        if (StringUtils.isNotBlank(settings.getContextServerUsername())) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(settings.getContextServerUsername(), settings.getContextServerPassword()));
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        if (Boolean.TRUE.equals(settings.getContextServerTrustAllCertificates())) {
            try {
                SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build();
                builder.setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // Without withTimeout, or with a timeout of 0 or less, no request config is set and the
        // library's defaults apply. A timeout of 1500 ms, for example, becomes 1500 for
        // connecting, for each read and for getting a pooled connection.
        if (withTimeout && settings.getTimeoutInMilliseconds() > 0) {
            int timeout = (int) settings.getTimeoutInMilliseconds();
            builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                    .setConnectionRequestTimeout(timeout).build());
        }
        return builder.build();
    }

    /**
     * The answer's entity, or null when Apache Unomi has nothing at that URL.
     */
    public static HttpEntity executeGetRequest(CloseableHttpClient httpClient, String url, List<Cookie> cookies, Map<String, String> headers) throws IOException {
        return execute(httpClient, new HttpGet(url), cookies, headers);
    }

    public static HttpEntity executePostRequest(CloseableHttpClient httpClient, String url, String json, List<Cookie> cookies, Map<String, String> headers) throws IOException {
        HttpPost post = new HttpPost(url);
        // A null body sends the POST without an entity; any other string is sent as
        // application/json.
        if (json != null) {
            post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        }
        return execute(httpClient, post, cookies, headers);
    }

    public static HttpEntity executeDeleteRequest(CloseableHttpClient httpClient, String url, List<Cookie> cookies, Map<String, String> headers) throws IOException {
        return execute(httpClient, new HttpDelete(url), cookies, headers);
    }

    private static HttpEntity execute(CloseableHttpClient httpClient, HttpRequestBase request, List<Cookie> cookies, Map<String, String> headers) throws IOException {
        // Cookies a=1 and b=2 become the single header "a=1; b=2".
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder cookieHeader = new StringBuilder();
            for (Cookie cookie : cookies) {
                cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
            }
            request.setHeader("Cookie", cookieHeader.toString());
        }
        if (headers != null) {
            // Applied after the cookies with setHeader, so a Cookie entry here replaces the header
            // built above.
            headers.forEach(request::setHeader);
        }
        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        // Consuming the body before returning null or throwing gives the connection back to the
        // pool.
        if (statusCode == HttpStatus.SC_NOT_FOUND || statusCode == HttpStatus.SC_NO_CONTENT) {
            EntityUtils.consumeQuietly(response.getEntity());
            return null;
        }
        // Every other status outside 200 to 299, such as 500 or 401, becomes an exception whose
        // message names the status line, the method and the URI.
        if (statusCode < 200 || statusCode >= 300) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new ContextServerHttpException(statusCode, "Apache Unomi answered " + response.getStatusLine() + " to " + request.getMethod() + " " + request.getURI());
        }
        return response.getEntity();
    }
}
