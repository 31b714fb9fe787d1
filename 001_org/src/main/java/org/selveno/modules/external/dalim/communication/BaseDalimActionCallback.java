/*
 * Base for Dalim requests, where subclasses supply doInDalim and inherit the error handling. On a
 * DalimConnectionException the shared session gets a new HTTP client and empty cookies, logs in
 * again, and retries the request once. A RepositoryException is rethrown unchanged; anything else
 * is wrapped.
 */
package org.selveno.modules.external.dalim.communication;

import javax.jcr.RepositoryException;

import org.apache.commons.httpclient.DalimConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDalimActionCallback<T> implements DalimSessionCallback<T> {
	
    private static Logger logger = LoggerFactory.getLogger(BaseDalimActionCallback.class);
	
	private DalimSession dalimSession;
	
	protected BaseDalimActionCallback(DalimSession dalimSession) {
		this.dalimSession = dalimSession;
	}
	
	@Override
	public abstract T doInDalim(String methods) throws Exception;

	/**
	 * The retry runs only if the new login stored at least one cookie. With zero cookies, control
	 * falls through to the "Unknown exception" throw. A failure during the retry is wrapped and
	 * not retried again.
	 */
	@Override
	public T onError(Throwable e, String methods) throws RepositoryException{
		 if(e instanceof DalimConnectionException) {
			 this.dalimSession.closeHttp();
			 this.dalimSession.initHttpClient();
			 try {
				 this.dalimSession.getConnexionCookie();
				 if(this.dalimSession.getCookiesSize() > 0) {
					 return doInDalim(methods);
				 }
			} catch (Exception ex) {// The retry after renewing the session failed as well
				throw new RepositoryException("After session renew : The request was not correctly executed please check your Dalim API Server", ex);			
			}
		 }else if(e instanceof RepositoryException){
		 		throw (RepositoryException)e;                                                            
		 }
		 throw new RepositoryException("Unknown exception : The request was not correctly executed please check your Dalim API Server", e);
	}
}
