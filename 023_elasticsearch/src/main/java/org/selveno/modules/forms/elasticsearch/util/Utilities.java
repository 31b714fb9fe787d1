package org.selveno.modules.forms.elasticsearch.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the CSV value getters and the storage of submissions.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * One CSV cell: a value holding the column separator ';', a double quote or a line break is put in double quotes,
     * its quotes doubled; null is the empty cell.
     */
    public static String escapeCSV(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(";") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * A new object with the entries of a, then those of b (b's value wins for a key both hold).
     */
    public static JSONObject mergeJSONObjects(JSONObject a, JSONObject b) throws JSONException {
        JSONObject merged = new JSONObject();
        for (String key : a.keySet()) {
            merged.put(key, a.get(key));
        }
        for (String key : b.keySet()) {
            merged.put(key, b.get(key));
        }
        return merged;
    }
}
