/*
 * Writes one escaped cell for any answer stored as a JSON object that carries a rendererName.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericRendererValue implements ValueGetter {

    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result = (String) resultList.get(0);
        JSONObject generic = new JSONObject(result);
        StringBuilder sb = new StringBuilder();
        // Uses the object's value entry when it has one; otherwise the whole object's JSON text
        // becomes the cell.
        if (generic.has("value")) {
            sb.append(Utilities.escapeCSV(generic.getString("value")));
        } else {
            sb.append(Utilities.escapeCSV(generic.toString()));
        }
        sb.append(CsvGeneration.COLUMN_SEPARATOR);
        return sb.toString();
    }

    /**
     * Matches any rendererName at all, including the ones that the more specific getters also
     * match.
     */
    public static boolean applicableToResult(List resultList) {
        String result = (String) resultList.get(0);
        // if there is a rendererName field, we will handle the result as a JSONObject
        return result.contains("\"rendererName\":");
    }

}
