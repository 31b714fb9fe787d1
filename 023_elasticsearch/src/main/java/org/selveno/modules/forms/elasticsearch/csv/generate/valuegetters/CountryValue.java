/*
 * Turns a country answer, a JSON string in the first result entry, into one cell that holds the
 * country's name.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // The name sits under country.name; a missing key makes getJSONObject or getString throw
        // JSONException, which the caller receives.
        String result = (String) resultList.get(0);
        JSONObject country = new JSONObject(result);
        StringBuilder sb = new StringBuilder();
        sb.append(Utilities.escapeCSV(country.getJSONObject("country").getString("name")));
        sb.append(CsvGeneration.COLUMN_SEPARATOR);
        return sb.toString();
    }

    /**
     * Matches only the exact rendererName "country", by text search in the raw string.
     */
    public static boolean applicableToResult(List resultList) {
        String result = (String) resultList.get(0);
        return result.contains("\"rendererName\":\"country\"");
    }
}
