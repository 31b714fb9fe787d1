/*
 * Holds the Dalim credentials, host and a cookie store that is shared across HTTP clients, and
 * sends JSON-RPC payloads to one endpoint. The order of use is initHttpClient, then
 * getConnexionCookie to log in and fill the store, then dalimAPICall. dalimAPICall sends its work
 * through execute, which passes any failure to the callback's onError. An HTTP status outside 200
 * to 399 becomes a DalimConnectionException, so the callback rebuilds the client, logs in and
 * retries once. Any RepositoryException that remains reaches the caller as a
 * PathNotFoundException.
 */
package org.selveno.modules.external.dalim.communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Map;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.apache.commons.httpclient.DalimConnectionException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.apache.jackrabbit.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DalimSession {

	private static final Logger log = LoggerFactory.getLogger(DalimSession.class);
	/**
	 * Path of the Dalim RPC endpoint, appended to the host URL
	 */
	final String DALIM_REQUEST_SUFFIX = "/Esprit/public/Interface/rpc"; 

	private String dalimUser;
	private String dalimPassword;
	private String dalimHostUrl; // prefixed by http or https

	final String[] extensions = new String[] { "tif", "tiff", "gif", "jpeg",
			"jpg", "jif", "jfif", "jp2", "jpx", "j2k", "j2c", "fpx", "pcd",
			"png" };


	/**
	 * HTTP Parameters for both HTTP&HTTPS
	 */
	CloseableHttpClient httpClient;
	/**
	 * Set by initHttpClient and null before it, as is httpClient. The context always wraps the
	 * same cookieStore instance the client uses, so cookies set by login are seen through it.
	 */
	HttpClientContext context;
	// Creating a common global config
	RequestConfig globalConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build();
	// Sharing the same cookie store
	CookieStore cookieStore = new BasicCookieStore();
	
	private Map<String, String> propertiesMap;

	public DalimSession(String dalimUser, String dalimPassword, String dalimHostUrl) {

		this.dalimHostUrl = dalimHostUrl;
		this.dalimUser = dalimUser;
		this.dalimPassword = dalimPassword;

	}

	/**
	 * Posts an admin.login call with Basic credentials. The response body is consumed and
	 * discarded; the only lasting effect is the session cookie the client puts into the shared
	 * store. Requires initHttpClient first.
	 */
	public void getConnexionCookie() throws IOException {

		HttpPost post = new HttpPost(this.dalimHostUrl
				+ DALIM_REQUEST_SUFFIX);

		// adding header if needed in case of basic authentication
		String authenticationString = this.dalimUser + ":"
				+ this.dalimPassword;

		String encoding = Base64.encode(authenticationString);
		post.setHeader("Authorization", "Basic " + encoding);
		post.setHeader("Accept", "Application/Json");
		post.setHeader("Content-Type", "Application/Json");

		String jsonLogData = "["
				+ "{"
				+ "\"id\": \""
				+ "1"
				+ "\","
				+ "\"method\": \"admin.login\""

				+ "}"
				+ "]";

		StringEntity entity = new StringEntity(jsonLogData);
		post.setEntity(entity);
		// This call runs without the context, yet the cookie still lands in the shared store,
		// because the client's default store is that same instance.
		CloseableHttpResponse loginResponse = httpClient.execute(post);
		try {
			// Consuming the entity before close lets the underlying connection be released
			// cleanly.
			EntityUtils.consume(loginResponse.getEntity());
		} finally {
			loginResponse.close();
		}
		

	}
	
	/**
	 * Each call replaces the client and the context but keeps cookieStore, so existing cookies
	 * survive unless closeHttp cleared them first.
	 */
	public void initHttpClient() {
		/**
		 * Create a new context sharing the common cookie store
		 */
		context = HttpClientContext.create();
		context.setCookieStore(cookieStore);
		
		httpClient = HttpClientBuilder.create().setDefaultCookieStore(cookieStore).build();
	}
	
	public long getCookiesSize() {
		// onError uses this count to decide whether a fresh login succeeded.
		return context.getCookieStore().getCookies().size();
	}
	
	public Cookie getDalimCookie() {
		// Takes the first cookie as the session cookie. An empty store throws
		// IndexOutOfBoundsException.
		return context.getCookieStore().getCookies().get(0);
	}

	/**
	 * Any exception from doInDalim, checked or not, goes to onError. That call either returns a
	 * result, such as from a retry, or throws a RepositoryException.
	 */
	public <X> X execute(DalimSessionCallback<X> callback, String methods) throws RepositoryException {
        try {
            return callback.doInDalim(methods);
        } catch (Exception e) {
            return callback.onError(e, methods);
        }
    }
	
	/**
	 * If close throws an IOException, the cookie clear is skipped and the error is only logged.
	 */
	public void closeHttp() {
		try {
			this.httpClient.close();
			this.context.getCookieStore().clear();
		} catch (IOException e) {
			log.error("Could not close connection with the Dalim API ! {}", e.getMessage());
		}
	}
	
	/**
	 * Returns the open response on success. Both failure paths end in the same
	 * PathNotFoundException with a fixed message and no cause attached.
	 */
	public HttpResponse dalimAPICall(final String methods) throws PathNotFoundException {       
		try {
			return execute(new BaseDalimActionCallback<HttpResponse>(this) {
				@Override
				public HttpResponse doInDalim(String methods) throws Exception {
					
					HttpPost post = new HttpPost(dalimHostUrl
							+ DALIM_REQUEST_SUFFIX);
					post.setConfig(globalConfig);
					// adding header if needed in case of basic authentication
					String authenticationString = dalimUser + ":"
							+ dalimPassword;
					
					String encoding = Base64.encode(authenticationString);
					post.setHeader("Authorization", "Basic " + encoding);
					post.setHeader("Accept", "Application/Json");
					post.setHeader("Content-Type", "Application/Json");
					
					
					
					// The cast requires the stored cookie to be a BasicClientCookie. An expired
					// cookie triggers a new login, and the cookie is read again from the store.
					BasicClientCookie connexionCookie = ((BasicClientCookie)getDalimCookie());
					if(connexionCookie.isExpired(new Date())) {
						getConnexionCookie();
						connexionCookie = ((BasicClientCookie)getDalimCookie());
					}
					
					// Only the cookie's name and value are sent in this header.
					post.setHeader("Cookie", connexionCookie.getName()+"="+connexionCookie.getValue());

					String jsonData = methods;
					StringEntity entity = new StringEntity(jsonData);
					post.setEntity(entity);
					// receiving the response
					CloseableHttpResponse apiResponse = getHttpClient().execute(post, getContext());
					int statusCode = apiResponse.getStatusLine().getStatusCode();

					// For example, 200 and 302 pass, while 199, 404 and 500 throw. The throw is
					// caught by execute and handed to onError for the single retry.
					if (statusCode < 200 || statusCode >= 400) {
						// We throw an exception which will cary for closing the client and reinitialize it
						log.info("***************************** EXCEPTION !!!!!! *********************************");
						DalimConnectionException connectionException = new DalimConnectionException();
						log.info("***************************** EXCEPTION Created Throwing now ... *********************************");
						throw connectionException;
					}

					HttpEntity jsonEntity = apiResponse.getEntity(); 

					if (jsonEntity != null) { 
						jsonEntity.getContent(); 
					} 
					log.info("***************************** SUCCESS !!!!!! *********************************");
					// The response is not closed here, so the caller reads its entity and closes
					// it.
					return apiResponse;
				}
			},methods);
		} catch (RepositoryException e) {
			throw new PathNotFoundException("The request was not correctly executed please check your Dalim API Server");
		}

	}
	

	/**
	 * Produces the same Base64 "user:password" value that the requests put in their Basic
	 * Authorization header.
	 */
	public String getAuthenticationString() {
		String authenticationString = this.dalimUser + ":"
				+ this.dalimPassword;
		return Base64.encode(authenticationString);
		
	}
	
	private static String convertStreamToString(java.io.InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	public void setDalimUser(String dalimUser) {
		this.dalimUser = dalimUser;
	}

	public void setDalimPassword(String dalimPassword) {
		this.dalimPassword = dalimPassword;
	}

	public void setDalimHostUrl(String dalimRestUrl) {
		this.dalimHostUrl = dalimRestUrl;
	}
	
	/**
	 * Returns the same literal as DALIM_REQUEST_SUFFIX rather than reading the field.
	 */
	public String getDALIM_REQUEST_SUFFIX() {
		return "/Esprit/public/Interface/rpc";
	}

	public String getDalimUser() {
		return dalimUser;
	}

	public String getDalimPassword() {
		return dalimPassword;
	}

	public String getDalimHostUrl() {
		return dalimHostUrl;
	}

	public CloseableHttpClient getHttpClient() {
		return this.httpClient;
	}

	public HttpClientContext getContext() {
		return this.context;
	}

	public RequestConfig getGlobalConfig() {
		return this.globalConfig;
	}



}
