/*
 * Turns flat configuration properties into an app-to-flow map, and renders such a map, read back
 * from ContextServerSettings, as a JSON array of objects with "app" and "flow" fields. Both
 * methods are static and share no state.
 */
package org.selveno.modules.jexperience.appcues;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.selveno.modules.jexperience.admin.ContextServerSettings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppcuesUtils {
    private static final String APPCUES_APP = "jexperience.appcues.app.";
    private static final String APPCUES_FLOW = "jexperience.appcues.flow.";

    /**
     * Pairs each key starting with the app prefix with the key of the same suffix under the flow
     * prefix; for example "jexperience.appcues.app.1"="A" and "jexperience.appcues.flow.1"="F"
     * yield A→F. Pairs with a blank or missing side are dropped, and if two app keys hold the same
     * app value, the last one iterated wins.
     */
    public static Map<String, String> parseAppcuesMappings(Map<String, ?> properties) {
        Map<String, String> appcuesMapping = new HashMap<>();
        for (String key : properties.keySet()) {
            if (key.startsWith(APPCUES_APP)) {
                String app = (String) properties.get(key);
                // Property values are cast to String, so both entries of a pair must be strings.
                String flow = (String) properties.get(key.replace(APPCUES_APP, APPCUES_FLOW));
                if (StringUtils.isNotBlank(app) && StringUtils.isNotBlank(flow)) {
                    appcuesMapping.put(app, flow);
                }
            }
        }
        return appcuesMapping;
    }

    public static JSONArray getAppcuesMapping(ContextServerSettings settings) throws JSONException {
        JSONArray appcuesMappings = new JSONArray();
        // A null mapping yields an empty array rather than null.
        if (settings.getAppcuesMapping() != null) {
            for (Map.Entry<String, String> appcuesMapping : settings.getAppcuesMapping().entrySet()) {
                JSONObject appcuesMappingJSON = new JSONObject();
                appcuesMappingJSON.put("app", appcuesMapping.getKey());
                appcuesMappingJSON.put("flow", appcuesMapping.getValue());
                appcuesMappings.put(appcuesMappingJSON);
            }
        }
        return appcuesMappings;
    }
}
