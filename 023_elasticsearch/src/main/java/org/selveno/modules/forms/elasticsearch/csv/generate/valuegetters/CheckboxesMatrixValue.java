/*
 * Expands a checkbox-matrix answer into one cell per row of the label's matrix, which matches the
 * columns the header built from the same rows.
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

public class CheckboxesMatrixValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // The answer is a JSON object that maps each row key to a string, and that string itself
        // holds a JSON array of the selected column keys.
        String result = (String) resultList.get(0);
        JSONObject choices = new JSONObject(l.getChoices());
        JSONObject answers = new JSONObject(result);
        JSONArray questionOptions = choices.getJSONArray("rows");
        JSONArray answerOptions = choices.getJSONArray("columns");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < questionOptions.length(); i++) {
            String questionKey = questionOptions.getJSONObject(i).getString("key");
            JSONArray a = new JSONArray();
            // A row with no answer keeps the empty array and yields an empty cell, still followed
            // by ';'.
            if(answers.has(questionKey)) {
                a = new JSONArray(answers.getString(questionKey));
            }
            StringBuilder valueSb = new StringBuilder();
            // Selected columns are listed in the label's column order and joined by ','. Example:
            // columns c1:Yes, c2:No and a row answer ["c2","c1"] give "Yes,No".
            for (int j = 0; j < answerOptions.length(); j++) {
                JSONObject option = answerOptions.getJSONObject(j);
                if(contains(option.getString("key"), a)) {
                    if(valueSb.length() != 0) {
                        valueSb.append(CsvGeneration.VALUE_SEPARATOR);
                    }
                    valueSb.append(option.getString("value"));
                }
            }
            
            sb.append(Utilities.escapeCSV(valueSb.toString()));
            sb.append(CsvGeneration.COLUMN_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * The text has no closing quote, so it matches any rendererName that starts with
     * matrixCheckboxes.
     */
    public static boolean applicableToResult(List resultList) {
        String result = (String) resultList.get(0);
        return result.contains("\"rendererName\":\"matrixCheckboxes");
    }
    
    /**
     * Exact, case-sensitive comparison of key against each entry of a.
     */
    private boolean contains(String key, JSONArray a) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            if(a.getString(i).equals(key)) {
                return true;
            }
        }
        return false;
    }

}
