package org.selveno.modules.jexperience.admin;

import com.ning.http.client.AsyncHttpClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.unomi.api.ContextRequest;
import org.apache.unomi.api.ContextResponse;
import org.selveno.osgi.BundleUtils;
import org.selveno.services.content.decorator.JCRUserNode;

/**
 * SPI Service to interact with Context Server
 */
public interface ContextServerService  {

    /**
     * Static lookup for callers that are not injected. The implementation is resolved through
     * BundleUtils on each call, with no filter.
     */
    public static ContextServerService getInstance() {
        return BundleUtils.getOsgiService(ContextServerService.class, null);
    }

	/**
	 * Is context server enable for the given site
	 * @param siteKey the Site Key or null if we want to access the global configuration 
	 * @return true if context server is enable for the given site or false otherwise
	 */
	boolean isAvailable(String siteKey);

	/**
	 * Get Context Server Status
	 * @param siteKey the Site Key or null if we want to access the global configuration
	 * @return the an object that provide all details about the context server status
	 */
	ContextServerStatus getContextServerStatus(String siteKey);

	/**
	 * Initialize the asynchronous HTTP client
     * @param userNode the java content repository user node
	 * @param siteKey the site key or null to get the global config
	 * @return the asynchronous HTTP client
	 * @throws AccessDeniedException throws a AccessDeniedException 
	 */
	@Deprecated
	AsyncHttpClient initAsyncHttpClient(JCRUserNode userNode, String siteKey) throws AccessDeniedException;

	/**
	 * Initialize the asynchronous HTTP client
	 * @param siteKey the site key or null to get the global config
	 * @return the asynchronous HTTP client
	 */
	@Deprecated
	AsyncHttpClient initAsyncHttpClient(String siteKey);

	/**
	 * Initialize the http request builder
	 * @param siteKey the site key or null to get the global config
	 * @param asyncHttpClient HTTP client implementation
	 * @param path Context Server endpoint path
	 * @param isGetMethod true for a GET request, false for a POST request
	 * @param addAuthorization whether to add the Basic authorization header
	 * @param addUnomiKey whether to add the Unomi peer key header
	 * @return an http request builder
	 */
	@Deprecated
	AsyncHttpClient.BoundRequestBuilder initAsyncRequestBuilder(String siteKey, AsyncHttpClient asyncHttpClient, String path, boolean isGetMethod, boolean addAuthorization, boolean addUnomiKey);

    /**
     * Post JSON request to target Context Server
     *
     * @param scope           Site Key
     * @param endpoint        Context server URL endpoint
     * @param objectToWrite   POJO or JSON Object to send in the request body
     * @param cookies         List of javax.servlet.http.Cookie will be send with the request
     * @param headers         Http headers will be send with the request
     * @param responseType    type of the returned object
     * @return Object of type Class<T></T>
     * @throws IOException
     */
    public <T> T executePostRequest(String scope, String endpoint, Object objectToWrite, List<Cookie> cookies, Map<String, String> headers, Class<T> responseType) throws IOException;

    /**
     * Get JSON request to target Context Server
     *
     * @param scope        Site Key
     * @param endpoint     Context server URL endpoint
     * @param cookies      List of javax.servlet.http.Cookie will be send with the request
     * @param headers      Http headers will be send with the request
     * @param responseType type of the returned object
     * @return Object of type Class<T></T>
     * @throws IOException
     */
    public <T> T executeGetRequest(String scope, String endpoint, List<Cookie> cookies, Map<String, String> headers, Class<T> responseType) throws IOException;

    /**
     * Delete JSON request to target Context Server
     *
     * @param scope           Site Key
     * @param endpoint        Context server URL endpoint
     * @param cookies      List of javax.servlet.http.Cookie will be send with the request
     * @param headers         Http headers will be send with the request
     * @param responseType    type of the returned object
     * @return Object of type Class<T></T>
     * @throws IOException
     */
    public <T> T executeDeleteRequest(String scope, String endpoint, List<Cookie> cookies, Map<String, String> headers, Class<T> responseType) throws IOException;

    /**
     * Get the WEM session id of the incoming request
     *
     * @param httpServletRequest Incoming servlet request
     * @return the WEM session id
     */
    String getWemSessionId(HttpServletRequest httpServletRequest);

    /**
     * Get the profile id of the incoming request
     *
     * @param httpServletRequest
     * @param scope
     * @return the profile id
     */
    String getProfileId(HttpServletRequest httpServletRequest, String scope);

    /**
     * Performs an asynchronous context request
     *
     * @param requestBody JSON body of the context request
     * @param request servlet request
     * @param siteKey site key
     * @param eventLog name of the event in the debug log
     */
    @Deprecated
    void performAsyncRequestContext(String requestBody, HttpServletRequest request, String siteKey, String eventLog);

    /**
     * Post a synchronous context request to the context server
     *
     * @param contextRequest context request model object
     * @param request servlet request
     * @param scope site key
     *
     * @return the context response for the request
     *
     * @throws IOException
     */
    public ContextResponse executeContextRequest(ContextRequest contextRequest, HttpServletRequest request, final String scope) throws IOException;

    /**
     * Post an asynchronous context request to the context server
     *
     * @param contextRequest context request model object
     * @param request servlet request
     * @param scope site key
     *
     * @throws IOException
     */
    public void executeAsyncContextRequest(ContextRequest contextRequest, HttpServletRequest request, final String scope) throws IOException;

}
