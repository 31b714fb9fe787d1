/*
 * Expands a radio-matrix answer into one cell per matrix row, holding the display value of the
 * column picked in that row.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiosMatrixValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // The answer maps each row key directly to a single column key.
        String result = (String) resultList.get(0);
        JSONObject choices = new JSONObject(l.getChoices());
        JSONObject answers = new JSONObject(result);
        JSONArray questionOptions = choices.getJSONArray("rows");
        JSONArray answerOptions = choices.getJSONArray("columns");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < questionOptions.length(); i++) {
            String questionKey = questionOptions.getJSONObject(i).getString("key");
            // A row without an answer keeps this placeholder; unless a column key equals it, no
            // column matches and the cell stays empty.
            String a = "thishsouldneverworkinpractice";
            if(answers.has(questionKey)) {
                a = answers.getString(questionKey);
            }
            for (int j = 0; j < answerOptions.length(); j++) {
                JSONObject option = answerOptions.getJSONObject(j);
                if(option.getString("key").equals(a)) {
                    sb.append(Utilities.escapeCSV(option.getString("value")));
                }
            }
            // Every row adds ';'. Example: rows r1, r2, answer {r1: c2} and column c2:No give
            // "No;;".
            sb.append(CsvGeneration.COLUMN_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * There is no closing quote, so any rendererName that starts with matrixRadios matches.
     */
    public static boolean applicableToResult(List resultList) {
        String result = (String) resultList.get(0);
        return result.contains("\"rendererName\":\"matrixRadios");
    }
}
