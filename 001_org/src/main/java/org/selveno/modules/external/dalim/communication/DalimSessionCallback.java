package org.selveno.modules.external.dalim.communication;

import javax.jcr.RepositoryException;

/**
 * Contract for DalimSession.execute: doInDalim runs first, and onError receives anything it
 * throws.
 */
public interface DalimSessionCallback<T> {
    
	/**
	* Performs the Dalim request described by the given methods.
	* 
	* @param methods the JSON-RPC payload sent to the Dalim API
	* @return T
	* @throws Exception
	*/
	T doInDalim(String methods) throws Exception;
	
	/**
	 * Called when execution on Dalim fails for some reason.
	 * @param t the error that caused the failure
	 * @param methods the JSON-RPC payload of the failed request
	 * @return result the result if the error is handled and a result is returned, or rethrows the exception.
	 */
	T onError(Throwable t, String methods) throws RepositoryException;
}
