package org.selveno.modules.augmentedsearch.indexer.error.extractor;

/**
 * Simple error extractor for all other than ES errors.
 * 
 * 
 */
public class SimpleExtractor implements ErrorExtractor {

	private String siteKey;
	private String message;

	public SimpleExtractor(String nodePath, String message) {
		// Third segment of the path split on "/", e.g. "/sites/mysite/home" gives "mysite"; fewer
		// segments throw ArrayIndexOutOfBoundsException.
		this.siteKey = nodePath.split("/")[2];
		this.message = message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.selveno.modules.augmentedsearch.indexer.error.extractor.ErrorExtractor#getMessage(
	 * )
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.selveno.modules.augmentedsearch.indexer.error.extractor.ErrorExtractor#getSite()
	 */
	@Override
	public String getSite() {
		return siteKey;
	}
}
