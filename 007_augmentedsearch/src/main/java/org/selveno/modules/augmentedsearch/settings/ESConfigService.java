package org.selveno.modules.augmentedsearch.settings;

import org.json.JSONObject;

/**
 * Supplies the mapping and settings JSON. File mappings and settings are kept apart from the
 * general ones.
 */
public interface ESConfigService {

	/**
	 * Returns the mappings JSON.
	 */
	JSONObject getMappings();

	JSONObject getSettings();

	JSONObject getFileMappings();

	JSONObject getFileSettings();

	/**
	 * Retrieves the settings for a specific language.
	 */
	JSONObject getSettingsForLanguage(String language);

}
