/*
 * Serves a site's Apache Unomi connection. Each site-keyed method first looks up the site's
 * ContextServerSettings through the injected MarketingFactoryConfigFactory, and most of them
 * return null or false when none exists. Those settings supply the server URL, the credentials and
 * a pooled Apache HTTP admin client. Form mappings are read, written and deleted as rules under
 * /cxs/rules/, and executePostRequest parses a POST response with Jackson. initAsyncHttpClient and
 * initAsyncRequestBuilder build Ning async clients and requests from the same settings, while
 * getWemSessionId and getProfileId read visitor identity from the request parameter, the HTTP
 * session and cookies.
 */
package org.selveno.modules.marketingfactory.admin.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.id.uuid.UUID;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.selveno.exceptions.SelvenoRuntimeException;
import org.selveno.modules.marketingfactory.admin.ContextServerFormMappingService;
import org.selveno.modules.marketingfactory.admin.ContextServerService;
import org.selveno.modules.marketingfactory.admin.ContextServerStatus;
import org.selveno.modules.marketingfactory.admin.MarketingFactoryConfigFactory;
import org.selveno.services.content.decorator.JCRUserNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextServerServiceImpl implements ContextServerService, ContextServerFormMappingService {
    private static Logger logger = LoggerFactory.getLogger(ContextServerServiceImpl.class);

    /**
     * Set through setContextServerSettingsService. isAvailable is the only method that checks it
     * for null; the others call it directly.
     */
    private MarketingFactoryConfigFactory contextServerSettingsService;

    @Override
    @Deprecated
    public boolean isSetup(String siteKey) {
        return contextServerSettingsService.getSettings(siteKey) != null;
    }

    @Override
    public boolean isAvailable(String siteKey) {
        // Stays false when the factory is unset, when the site has no settings, or when the stored
        // status is not online.
        boolean isAvailable = false;
        if (contextServerSettingsService != null) {
            ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
            if (settings != null) {
                isAvailable = settings.getContextServerStatus().isContextServerOnline();
            }
        }
        return isAvailable;
    }

    @Override
    public ContextServerStatus getContextServerStatus(String siteKey) {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings != null) {
            return contextServerSettings.getContextServerStatus();
        }
        // Null here means no settings exist for the site, not that the server is down.
        return null;
    }

    @Override
    @Deprecated
    public AsyncHttpClient initAsyncHttpClient(JCRUserNode currentUserNode, String siteKey) throws AccessDeniedException {
        return initAsyncHttpClient(siteKey);
    }

    @Override
    public AsyncHttpClient initAsyncHttpClient(String siteKey) {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings == null) {
            // no configuration found
            return null;
        }

        return initAsyncHttpClient(contextServerSettings);
    }

    public AsyncHttpClient initAsyncHttpClient(ContextServerSettings contextServerSettings) {

        AsyncHttpClientConfig.Builder asyncHttpClientConfigBuilder = new AsyncHttpClientConfig.Builder();
        // A timeout of -1 keeps the builder's own timeouts. Any other value is cast to int and
        // used for the connect, read and whole-request timeouts alike; the default of 1500 sets
        // all three to 1500 ms.
        if(contextServerSettings.getTimeoutInMilliseconds() != -1) {
            int timeout = (int)contextServerSettings.getTimeoutInMilliseconds();
            asyncHttpClientConfigBuilder.setConnectTimeout(timeout)
                    .setReadTimeout(timeout)
                    .setRequestTimeout(timeout);
        }
        if (contextServerSettings.getContextServerTrustAllCertificates()) {
            asyncHttpClientConfigBuilder.setUseProxyProperties(true).setAcceptAnyCertificate(true).setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return true;
                }
            });
        }

        // A new client is built on every call and handed to the caller, who owns it from then on.
        return new AsyncHttpClient(asyncHttpClientConfigBuilder.build());
    }

    @Override
    @Deprecated
    public AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(JCRUserNode currentUserNode, String siteKey, AsyncHttpClient asyncHttpClient, String path,
                                                                       boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey) throws AccessDeniedException {
        return initAsyncRequestBuilder(siteKey, asyncHttpClient, path, isGetMethod, addAuthorization, addUnomiKey);
    }

    @Override
    public AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(String siteKey, AsyncHttpClient asyncHttpClient, String path,
                                                                       boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey) {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings == null) {
            // no configuration found
            return null;
        }

        // The path is appended as is. getContextServerURL strips a trailing slash only from
        // cluster node URLs, so callers pass paths that start with "/", such as "/cxs/rules/".
        AsyncHttpClient.BoundRequestBuilder requestBuilder = null;
        if (isGetMethod) {
            requestBuilder = asyncHttpClient.prepareGet(contextServerSettings.getContextServerURL() + path);
        } else {
            requestBuilder = asyncHttpClient.preparePost(contextServerSettings.getContextServerURL() + path);
        }
        // getUnomiKey returns "" rather than null, so an unset key simply skips the X-Unomi-Peer
        // header.
        if (addUnomiKey && StringUtils.isNotBlank(contextServerSettings.getUnomiKey())) {
            requestBuilder.setHeader("X-Unomi-Peer", contextServerSettings.getUnomiKey());
        }
        if (addAuthorization) {
            // Basic credentials are built as "user:pass", encoded as UTF-8 and then Base64; for
            // example, "user:pass" becomes "dXNlcjpwYXNz".
            String username = contextServerSettings.getContextServerUsername() + ":" + contextServerSettings.getContextServerPassword();
            byte[] usernameBytes = null;
            try {
                usernameBytes = username.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new SelvenoRuntimeException(e);
            }
            requestBuilder.setHeader("Authorization", "Basic " + Base64.encodeBase64String(usernameBytes));
        }
        return requestBuilder;
    }

    @Override
    @Deprecated
    public <T> T executePostRequest(JCRUserNode currentUserNode, String siteKey, String path, String json, Class<T> tClass) throws
            AccessDeniedException, IOException {
        // The deprecated path sends no cookies and no extra headers.
        return executePostRequest(siteKey, path, json, null, null, tClass);
    }

    @Override
    public <T> T executePostRequest(String siteKey, String path, String json, List<Cookie> cookies, Map<String, String> headers, Class<T> tClass) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings == null) {
            // no configuration found
            return null;
        }

        return executePostRequest(contextServerSettings, path, json, cookies, headers, tClass);
    }

    public <T> T executePostRequest(ContextServerSettings contextServerSettings, String path, String json, List<Cookie> cookies, Map<String, String> headers, Class<T> tClass) throws IOException {
        // Uses the settings' admin client and the URL picked by getContextServerURL, which can be
        // a different random cluster node on each call.
        HttpEntity entity = HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + path, json, cookies,
                headers);
        // A missing response body becomes an IOException, so a null from the site-key overload
        // means only that no settings were found.
        if (entity == null) {
            throw new IOException("Apache Unomi has nothing at " + path);
        }

        // A fresh ObjectMapper binds the JSON body to tClass. Consuming the entity afterwards
        // releases the pooled connection back to the admin client.
        T object = new ObjectMapper().readValue(entity.getContent(), tClass);
        EntityUtils.consume(entity);

        return object;
    }

    @Override
    public String getFormMapping(String siteKey, String formMappingID) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings != null) {
            // Fetches one rule by its ID and returns the raw JSON. It returns null when the site
            // has no settings or the response has no body.
            HttpEntity entity = HttpUtils.executeGetRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + "/cxs/rules/" + formMappingID, null, null);
            if (entity != null) {
                String json = EntityUtils.toString(entity);
                EntityUtils.consume(entity);
                return json;
            }
        }
        return null;
    }

    @Override
    public boolean saveFormMapping(String siteKey, String json) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings != null) {
            // True means only that the POST completed without an IOException; the response body is
            // discarded unread.
            HttpEntity entity = HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + "/cxs/rules/", json, null, null);
            EntityUtils.consume(entity);
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteFormMapping(String siteKey, String formMappingID) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings != null) {
            // Same contract as saveFormMapping: true once the DELETE returns, whatever the
            // response content.
            HttpEntity entity = HttpUtils.executeDeleteRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + "/cxs/rules/" + formMappingID, null, null);
            EntityUtils.consume(entity);
            return true;
        }
        return false;
    }

    @Override
    public String getWemSessionId(HttpServletRequest request) {
        String id;
        // getSession() creates a session when none exists, so each call leaves a session on the
        // request.
        final HttpSession session = request.getSession();

        // Precedence: a non-blank wemSessionId parameter wins and overwrites the value stored in
        // the session. A blank parameter is logged and then ignored.
        if (request.getParameter("wemSessionId") != null) {
            String sessionId = request.getParameter("wemSessionId");
            if (StringUtils.isNotBlank(sessionId)) {
                id = sessionId;

                session.setAttribute("wemSessionId", id);
                return id;
            } else {
                logger.warn("Empty wemSessionId found in URL parameter !");
            }
        }

        id = (String) session.getAttribute("wemSessionId");
        // A new random UUID is stored in the session, so later calls in the same session return
        // the same ID.
        if (StringUtils.isBlank(id)) {
            id = UUID.randomUUID().toString();
            logger.debug("No wemSessionId value found in session, creating new one with value: " + id);
            session.setAttribute("wemSessionId", id);
        }
        return id;
    }

    /**
     * The profile of the visitor's profile cookie, read with the settings that serve every site.
     */
    @Override
    public String getProfileId(final HttpServletRequest request) {
        return getProfileId(request, null);
    }

    @Override
    public String getProfileId(final HttpServletRequest request, final String siteKey) {
        // Without settings for the key, no cookie is read at all and the result is null.
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        String profileId = null;

        if (contextServerSettings != null) {
            if (request.getCookies() == null) {
                return null;
            }
            // The loop stops at the first cookie whose name matches, in the order the request
            // lists them, so whichever of wem-profile-id or the configured cookie comes first
            // decides. An empty matching cookie also stops the loop: with cookies
            // [wem-profile-id="", custom="abc"], the result is null.
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals("wem-profile-id")) {
                    if (StringUtils.isNotBlank(cookie.getValue())) {
                        profileId = cookie.getValue();
                        break;
                    } else {
                        logger.warn("Empty value found for cookie {} !", "wem-profile-id");
                        break;
                    }
                } else if (StringUtils.isNotBlank(siteKey) && cookie.getName().equals(contextServerSettings.getContextServerCookieName())) {
                    if (StringUtils.isNotBlank(cookie.getValue())) {
                        profileId = cookie.getValue();
                        break;
                    } else {
                        logger.warn("Empty value found for cookie {} !", contextServerSettings.getContextServerCookieName());
                        break;
                    }
                }
            }
        }

        return profileId;
    }

    public void setContextServerSettingsService(MarketingFactoryConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }
}
