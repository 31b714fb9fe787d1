package org.selveno.modules.formfactory.elasticsearch.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the CSV export and of the stored submissions.
 */
public class Utilities {

    private Utilities() {
    }

    /**
     * A CSV cell's text: quoted, with its quotes doubled, when it holds a column or value separator, a quote or a line
     * break; as it is otherwise. Null gives an empty cell.
     */
    public static String escapeCSV(String value) {
        if (value == null) {
            return "";
        }
        if (value.matches("(?s).*[;,\"\\r\\n].*")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * A new object with the keys of both, those of the second replacing those of the first.
     */
    public static JSONObject mergeJSONObjects(JSONObject first, JSONObject second) throws JSONException {
        JSONObject merged = new JSONObject();
        for (JSONObject source : new JSONObject[] {first, second}) {
            for (String key : source.keySet()) {
                merged.put(key, source.get(key));
            }
        }
        return merged;
    }
}
