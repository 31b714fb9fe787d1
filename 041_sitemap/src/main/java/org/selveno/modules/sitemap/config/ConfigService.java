/*
 * Declares one method that supplies a list of search engine strings.
 */
package org.selveno.modules.sitemap.config;

import java.util.List;

public interface ConfigService {
	public List<String> getSearchEngines();
}
