/*
 * Writes the integer value of a rating answer as one cell.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingValue implements ValueGetter {

    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result = (String) resultList.get(0);
        JSONObject rating = new JSONObject(result);
        StringBuilder sb = new StringBuilder();
        // getInt throws JSONException when value is missing or not a number; the digits are
        // written without escaping.
        sb.append(rating.getInt("value"));
        sb.append(CsvGeneration.COLUMN_SEPARATOR);
        return sb.toString();
    }
    
    /**
     * Matches only the exact rendererName "rating", by text search in the raw JSON string.
     */
    public static boolean applicableToResult(List resultList) {
        String result = (String) resultList.get(0);
        return result.contains("\"rendererName\":\"rating\"");
    }

}
