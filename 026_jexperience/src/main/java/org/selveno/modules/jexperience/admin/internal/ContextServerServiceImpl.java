/*
 * Sends requests for a site to a context server. Most methods first look up that site's
 * ContextServerSettings through the injected config factory and return null or false when there
 * are none. Generic GET, POST and DELETE calls join the settings' base URL with the given path,
 * send it with the settings' admin HTTP client and pass the response entity to mapEntity, which
 * turns JSON into the requested type. Context requests take missing profile and session ids from
 * the servlet request and are skipped when tracking is off, the server is offline or the device
 * class is refused. They then either wait for a ContextResponse, storing its profile id in the
 * HTTP session, or post from a background thread and return null at once. Form mappings are
 * handled as raw rule JSON under "/cxs/rules/".
 */
package org.selveno.modules.jexperience.admin.internal;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jcr.AccessDeniedException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.ContextResponse;
import org.selveno.modules.jexperience.WemUtils;
import org.selveno.modules.jexperience.admin.ContextServerFormMappingService;
import org.selveno.modules.jexperience.admin.ContextServerService;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.selveno.modules.jexperience.admin.ContextServerStatus;
import org.selveno.modules.jexperience.admin.JExperienceConfigFactory;
import org.selveno.modules.jexperience.admin.UserAgentAnalyzerService;
import org.selveno.services.content.decorator.JCRUserNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextServerServiceImpl implements ContextServerService, ContextServerFormMappingService {

    public static final Logger logger = LoggerFactory.getLogger(ContextServerServiceImpl.class);

    /**
     * Settings lookup by site key, set through its setter. Only isAvailable checks it for null, so
     * every other settings-based method needs the setter to have run first.
     */
    private JExperienceConfigFactory contextServerSettingsService;
    /**
     * Used only by the private executeContextRequest, to skip devices whose class the settings
     * refuse; it must be set before any context request is made.
     */
    private UserAgentAnalyzerService userAgentAnalyzerService;

    @Override
    public boolean isAvailable(String siteKey) {
        // Starts false, so a missing factory or missing settings (no site entry and no global
        // fallback) both report the server as unavailable.
        boolean isAvailable = false;
        if(contextServerSettingsService != null) {
            ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
            if (settings != null) {
                isAvailable = settings.getContextServerStatus().isContextServerOnline();
            }
        }

        return isAvailable;

    }

    @Override
    public ContextServerStatus getContextServerStatus(String siteKey) {
        // Gives null when the site has no settings of its own and no global settings are
        // published.
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings != null) {
            return contextServerSettings.getContextServerStatus();
        }
        return null;
    }

    @Deprecated
    @Override
    public AsyncHttpClient initAsyncHttpClient(JCRUserNode currentUserNode, String siteKey) throws AccessDeniedException {
        // The user node is ignored; the client depends only on the site's settings.
        return initAsyncHttpClient(siteKey);
    }

    @Deprecated
    @Override
    public AsyncHttpClient initAsyncHttpClient(String siteKey) {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings == null) {
            return null;
        }

        // Gives the client held by the settings object rather than creating one.
        return contextServerSettings.getAsyncHttpClient();
    }

    @Override
    public AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(String siteKey, AsyncHttpClient asyncHttpClient, String path, boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey) {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        // Returns before the client is used, so a null asyncHttpClient is tolerated only when the
        // site has no settings.
        if (contextServerSettings == null) return null;

        AsyncHttpClient.BoundRequestBuilder requestBuilder;
        if (isGetMethod) {
            requestBuilder = asyncHttpClient.prepareGet(contextServerSettings.getContextServerURL() + path);
        } else {
            requestBuilder = asyncHttpClient.preparePost(contextServerSettings.getContextServerURL() + path);
        }
        // The peer header is added only when the caller asks for it and a non-blank key is
        // configured; otherwise the request goes out without it.
        if (addUnomiKey && StringUtils.isNotBlank(contextServerSettings.getUnomiKey())) {
            requestBuilder.setHeader("X-Unomi-Peer", contextServerSettings.getUnomiKey());
        }
        if (addAuthorization) {
            // Basic authentication is the base64 of "username:password" in UTF-8, e.g. "u:p" gives
            // the header "Basic dTpw".
            String username = contextServerSettings.getContextServerUsername() + ":" + contextServerSettings.getContextServerPassword();
            byte[] usernameBytes = username.getBytes(StandardCharsets.UTF_8);
            requestBuilder.setHeader("Authorization", "Basic " + Base64.encodeBase64String(usernameBytes));
        }

        return requestBuilder;
    }

    @Override
    public <T> T executePostRequest(String siteKey, String path, Object json, List<Cookie> cookies, Map<String, String> headers, Class<T> tClass) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings == null) {
            return null;
        }
        String data;
        // A String body is sent unchanged and is taken to be JSON already; any other object is
        // serialised with the shared ObjectMapper.
        if (json instanceof String){
            data = (String) json;
        } else {
            data = WemUtils.getObjectMapper().writeValueAsString(json);
        }
        // The generic calls all use the admin HTTP client, not the plain one used by synchronous
        // context requests.
        HttpEntity entity = HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + path, data, cookies, headers);
        return mapEntity(entity, tClass);
    }

    @Override
    public <T> T executeGetRequest(String siteKey, String path, List<Cookie> cookies, Map<String, String> headers, Class<T> tClass) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings == null) {
            return null;
        }

        HttpEntity entity = HttpUtils.executeGetRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + path, cookies, headers);
        return mapEntity(entity, tClass);
    }

    @Override
    public <T> T executeDeleteRequest(String siteKey, String path, List<Cookie> cookies, Map<String, String> headers, Class<T> tClass) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);
        if (contextServerSettings == null) {
            return null;
        }

        HttpEntity entity = HttpUtils.executeDeleteRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + path, cookies, headers);
        return mapEntity(entity, tClass);
    }

    /**
     * Deserialises the entity's JSON stream into tClass and gives null when either argument is
     * null, so a null tClass discards the body. The finally block consumes the entity even when
     * parsing throws, which fully reads and closes its content stream.
     */
    private <T> T mapEntity(HttpEntity entity, Class<T> tClass) throws IOException {
        T result = null;
        try {
            if (entity != null && tClass != null) {
                result = WemUtils.getObjectMapper().readValue(entity.getContent(), tClass);
            }
        } finally {
            if (entity != null) {
                EntityUtils.consume(entity);
            }
        }

        return result;
    }

    @Override
    public String getFormMapping(String siteKey, String formMappingID) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings != null) {
            // Gives the rule's JSON text as received. It returns null when the site has no
            // settings or no entity comes back; no parsing is done.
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
            // The response body is consumed and discarded; true only means settings existed and
            // the call did not throw.
            EntityUtils.consume(HttpUtils.executePostRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + "/cxs/rules/", json, null, null));
            return true;
        }
        return false;
    }

    @Override
    public boolean deleteFormMapping(String siteKey, String formMappingID) throws IOException {
        ContextServerSettings contextServerSettings = contextServerSettingsService.getSettings(siteKey);

        if (contextServerSettings != null) {
            // Same contract as saveFormMapping: true once the DELETE returns without an exception,
            // false only when the site has no settings.
            EntityUtils.consume(HttpUtils.executeDeleteRequest(contextServerSettings.getAdminHttpClient(), contextServerSettings.getContextServerURL() + "/cxs/rules/" + formMappingID, null, null));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getWemSessionId(HttpServletRequest request) {
        return WemUtils.getSessionId(request);
    }

    @Override
    public String getProfileId(HttpServletRequest request, String siteKey) {
        return WemUtils.getProfileId(request, siteKey, false);
    }

    @Deprecated
    @Override
    public void performAsyncRequestContext(final String requestBody, HttpServletRequest request, String siteKey, final String eventLog) {
        ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);
        if (settings == null) {
            return;
        }

        // The profile id is read before the request is built so that it can be sent as a cookie;
        // null means no cookie header is added.
        final String profileId = WemUtils.getProfileId(request, siteKey, false);
        logger.debug("{} event body = {}", eventLog, requestBody);
        logger.debug("{} event profileId = {}", eventLog, profileId);

        AsyncHttpClient asyncHttpClient = settings.getAsyncHttpClient();
        // Posts the raw body to "/context.json" on the async client and returns without waiting
        // for the response.
        String url = settings.getContextServerURL() + "/context.json";

        url += "?remoteAddr=" + WemUtils.getCurrentUserIP(request, settings);
        logger.debug("{} event url = {}", eventLog, url);

        final AsyncHttpClient.BoundRequestBuilder rb = asyncHttpClient.preparePost(url)
                .setHeader("Content-Type", "application/json")
                .setBodyEncoding("UTF-8");
        if (profileId != null) {
            // The profile id goes out as a cookie whose name comes from the settings, e.g. name
            // "ctx" and id "abc" give "Cookie: ctx=abc".
            rb.setHeader("Cookie", settings.getContextServerCookieName() + "=" + profileId);
            logger.debug("{} event cookie header '{}' set", eventLog, settings.getContextServerCookieName());
        }

        // Add extra headers
        Map<String, String> headers = WemUtils.getHeaders(request, settings);
        // These headers are set after Content-Type and Cookie, and setHeader replaces any value
        // already set, so a header of the same name from the request wins.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            rb.setHeader(header.getKey(), header.getValue());
        }
        rb.setBody(requestBody)
                .execute(new AsyncCompletionHandler<Response>() {
                    @Override
                    public Response onCompleted(Response response) {
                        // The handler only logs the status code and returns the response
                        // unchanged; nothing is reported back to the caller.
                        if (logger.isDebugEnabled()) {
                            logger.debug("{} event response code = {}", eventLog, response.getStatusCode());
                            if (response.getStatusCode() == 200) {
                                logger.debug("{} event collected {}", eventLog, requestBody);
                            }
                        }
                        return response;
                    }
                });
    }

    @Override
    public ContextResponse executeContextRequest(ContextRequest contextRequest, HttpServletRequest request, String siteKey) throws IOException {
        // Blocking form: the caller gets the parsed ContextResponse, or null when the guard in the
        // private method skips the call.
        return executeContextRequest(contextRequest, request, siteKey, false);
    }

    @Override
    public void executeAsyncContextRequest(ContextRequest contextRequest, HttpServletRequest request, String siteKey) throws IOException {
        // Fire-and-forget form: the private method returns null at once and the response is
        // consumed on a worker thread.
        executeContextRequest(contextRequest, request, siteKey, true);
    }

    private ContextResponse executeContextRequest(final ContextRequest contextRequest, final HttpServletRequest request, final String siteKey, boolean async) throws IOException {
        final ContextServerSettings settings = contextServerSettingsService.getSettings(siteKey);

        // Any of these four conditions makes the method return null without contacting the server,
        // in both the blocking and the async mode.
        if (!WemUtils.isWemEnabled(request)
                || settings == null
                || !settings.getContextServerStatus().isContextServerOnline()
                || userAgentAnalyzerService.deviceClassIsUnauthorized(request, settings)) {
            return null;
        }

        // Only ids the caller left null are filled in; a blank profile id from the request is not
        // set, so the field stays null.
        if (contextRequest.getProfileId() == null) {
            String profileId = WemUtils.getProfileId(request, siteKey);
            if (StringUtils.isNotBlank(profileId)) {
                contextRequest.setProfileId(profileId);
            }
        }
        if (contextRequest.getSessionId() == null) {
            contextRequest.setSessionId(WemUtils.getSessionId(request));
        }
        logger.debug("Resolved profileId = {}", contextRequest.getProfileId());

        StringBuilder url = new StringBuilder(settings.getContextServerURL() + "/context.json");
        url.append("?remoteAddr=").append(WemUtils.getCurrentUserIP(request, settings));
        String wemPersonaId = HttpUtils.getQueryParameter(request, "wemPersonaId");
        if (StringUtils.isNotBlank(wemPersonaId)) {
            url.append("&personaId=").append(URLEncoder.encode(wemPersonaId, "UTF-8"));
        }
        logger.debug("Build url = {}", url);

        // Content-Type is put after the request headers are collected, so it replaces any
        // Content-Type taken from the request. The map returned by getHeaders is written to, so it
        // must be mutable.
        Map<String, String> headers = WemUtils.getHeaders(request, settings);
        headers.put("Content-Type", "application/json");
        // The body is serialised once before branching, so the worker thread sends this snapshot
        // even if contextRequest changes afterwards.
        final String data = WemUtils.getObjectMapper().writeValueAsString(contextRequest);
        if (!async) {
            // The blocking path uses the settings' plain HTTP client, while the async path below
            // uses the admin client.
            HttpEntity httpEntity = HttpUtils.executePostRequest(settings.getHttpClient(), url.toString(), data, null, headers);
            ContextResponse contextResponse = mapEntity(httpEntity, ContextResponse.class);
            // getSession() creates a session when none exists, and the profile id returned by the
            // server is stored there under "wemProfileId".
            HttpSession httpSession = request.getSession();
            if (httpSession != null && contextResponse != null) {
                httpSession.setAttribute("wemProfileId", contextResponse.getProfileId());
            }
            return contextResponse;
        } else {
            // A new single-thread executor is made for each call. shutdown() lets the submitted
            // task run to completion and then ends the thread. An IOException inside the task is
            // rethrown unchecked on that thread and never reaches the caller.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    HttpEntity httpEntity = HttpUtils.executePostRequest(settings.getAdminHttpClient(), url.toString(), data, null, headers);
                    EntityUtils.consume(httpEntity);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            executor.shutdown();
            return null;
        }
    }

    /**
     * Must be called before any method that reads settings.
     */
    public void setContextServerSettingsService(JExperienceConfigFactory contextServerSettingsService) {
        this.contextServerSettingsService = contextServerSettingsService;
    }

    public void setUserAgentAnalyzerService(UserAgentAnalyzerService userAgentAnalyzerService) {
        this.userAgentAnalyzerService = userAgentAnalyzerService;
    }
}
