/*
 * Holds an error message together with the site key read from a JSON document's jgql:originSite
 * value, falling back to systemsite when the document has none.
 */
package org.selveno.modules.augmentedsearch.indexer.error.extractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ES specific error extractor.
 * 
 * 
 */
public class ESExtractor implements ErrorExtractor {

	private Pattern pattern = Pattern.compile("(?<=\"jgql:originSite\":\")[^\"]*");
	private String siteKey = "systemsite";
	private String message;

	public ESExtractor(String doc, String message) {
		Matcher matcher = pattern.matcher(doc);
		if (matcher.find()) {
			// The lookbehind keeps the key out of the match, so group 0 is only the quoted value.
			siteKey = matcher.group(0);
		}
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
