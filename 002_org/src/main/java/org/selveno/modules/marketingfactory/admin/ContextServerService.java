package org.selveno.modules.marketingfactory.admin;

import com.ning.http.client.AsyncHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.selveno.services.content.decorator.JCRUserNode;

/**
 * A service to interact with the remote context server (Apache Unomi).
 *
 */
public interface ContextServerService {

    /**
     * Returns true if the settings on the server have been configured by the administrator
     *
     * @param siteKey A brand or site key
     * @return true if the settings on the server have been configured by the administrator
     * @deprecated use isAvailable() instead
     */
    @Deprecated
    boolean isSetup(String siteKey);

    /**
     * Tells if the Context-Server can be reached and is OK
     *
     * @param siteKey A brand or site key
     * @return true if the Context-Server can be reached and is OK
     */
    boolean isAvailable(String siteKey);

    /**
     * Gets the context server status (for example can be used by tags)
     *
     * @param siteKey The site key to get the context server status
     * @return The {@link ContextServerStatus}
     */
    ContextServerStatus getContextServerStatus(String siteKey);

    /**
     * initializes an Async HTTP client for you to use
     *
     * @param user A user node
     * @param siteKey The site key
     * @return the HTTP client to use
     */
    AsyncHttpClient initAsyncHttpClient(JCRUserNode user, String siteKey) throws AccessDeniedException;

    /**
     * Initializes the HTTP request to use with the remote end point.
     *
     * @param user                  A user node
     * @param siteKey               The site key
     * @param asyncHttpClient       The HTTP client to use
     * @param path                  The path of the remote endpoint to reach
     * @param isGetMethod           True for a GET request, false for a POST request
     * @param addAuthorization      Whether to add the Basic authorization header
     * @param addUnomiKey           Whether to add the Apache Unomi peer key header
     * @return the completed http request
     */
    AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(JCRUserNode user, String siteKey, AsyncHttpClient asyncHttpClient,
                                                                final String path, boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey)
            throws AccessDeniedException;

    /**
     * Performs a HTTP POST and expect a result back in JSON format.
     *
     * @param user             A user node
     * @param siteKey          The site key
     * @param url              The end point of the remote endpoint to reach
     * @param body             The body of the HTTP POST
     * @param resultReturnType The expected return result
     * @return The remote result deserialized as defined in argument.
     * @throws AccessDeniedException If we cannot read the user's password (since the Context-Server might be expecting technical user
     *                               authentication)
     * @throws IOException           Typically if a communication error happened
     */
    <T> T executePostRequest(JCRUserNode user, final String siteKey, String url, String body, Class<T> resultReturnType) throws AccessDeniedException, IOException;

    /**
     * Returns the WEM session id.
     *
     * @param request current request
     * @return the WEM session id
     */
    String getWemSessionId(HttpServletRequest request);

    /**
     * Returns the profile id for the request.
     *
     * @param request current request
     * @return the profile id
     */
    String getProfileId(HttpServletRequest request);

    AsyncHttpClient initAsyncHttpClient(String siteKey);

    AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(String siteKey, AsyncHttpClient asyncHttpClient, String path,
                                                                boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey);

    <T> T executePostRequest(String siteKey, String path, String json, List<Cookie> cookies, Map<String, String> headers, Class<T> tClass) throws IOException;

    String getProfileId(HttpServletRequest request, String siteKey);
}
