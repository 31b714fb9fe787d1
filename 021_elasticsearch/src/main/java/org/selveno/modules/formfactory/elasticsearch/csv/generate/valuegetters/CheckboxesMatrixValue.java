/*
 * Expands a checkbox-matrix answer into one CSV cell per matrix row, each ending with a semicolon.
 * The label's choices JSON supplies the "rows" (questions) and "columns" (options). The stored
 * answer maps each row key to a JSON array of chosen column keys. For each row, the column display
 * values that were picked are joined with commas, in column order.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxesMatrixValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result = (String) resultList.get(0);
        JSONObject choices = new JSONObject(l.getChoices());
        JSONObject answers = new JSONObject(result);
        JSONArray questionOptions = choices.getJSONArray("rows");
        JSONArray answerOptions = choices.getJSONArray("columns");

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < questionOptions.length(); i++) {
            String questionKey = questionOptions.getJSONObject(i).getString("key");

            // Starts as an empty array so that a row missing from the answer still produces an
            // empty cell and keeps the column count aligned.
            JSONArray a=new JSONArray();
            if (answers.has(questionKey)) {
                // The answer for a row is stored as JSON array text, so it is parsed a second time
                // here.
                a=new JSONArray(answers.getString(questionKey));
            }

            StringBuilder valueSb = new StringBuilder();
            for (int j = 0; j < answerOptions.length(); j++) {
                JSONObject option = answerOptions.getJSONObject(j);
                if (contains(option.getString("key"),a)) {
                    if (valueSb.length()!=0){
                        valueSb.append(",");
                    }
                    valueSb.append(option.getString("value"));
                }
            }

            sb.append(valueSb);
            sb.append(";");
        }

        return sb.toString();
    }

   public static boolean applicableToResult(List resultList){
        String result=(String)resultList.get(0);
        // No closing quote follows the name, so any renderer name beginning with matrixCheckboxes
        // matches.
        return result.contains("\"rendererName\":\"matrixCheckboxes");
    }

    /**
     * Linear search for a key among the string entries of a JSON array; an empty array returns
     * false.
     */
    private boolean contains(String key, JSONArray a) throws JSONException {
        for(int i=0;i<a.length();i++){
            if (a.getString(i).equals(key)) {
                return true;
            }
        }
        return false;
    }
}
