package org.selveno.modules.augmentedsearch.indexer.error.extractor;

/**
 * Common error extractor methods.
 *
 * 
 */
public interface ErrorExtractor {

	/**
	 * Error text and the site key it is attributed to, as each implementation reports them.
	 */
	String getMessage();

	String getSite();

}
