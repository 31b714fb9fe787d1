/*
 * Expands a radio-matrix answer into one CSV cell per row. The stored answer maps each row key to
 * a single column key. For each row, the display value of the matching column is written, followed
 * by a semicolon. Rows are taken from the label's choices, so the cell count always equals the row
 * count.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiosMatrixValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result=(String)resultList.get(0);
        JSONObject choices=new JSONObject(l.getChoices());
        JSONObject answers=new JSONObject(result);

        JSONArray questionOptions=choices.getJSONArray("rows");
        JSONArray answerOptions=choices.getJSONArray("columns");

        StringBuilder sb=new StringBuilder();
        for (int i=0; i<questionOptions.length(); i++ ){
            String questionKey=questionOptions.getJSONObject(i).getString("key");
            // An unanswered row keeps this sentinel, and it is compared against the column keys in
            // place of a real answer.
            String a="thishsouldneverworkinpractice";
            if (answers.has(questionKey)){
                a=answers.getString(questionKey);
            }
            for (int j=0; j<answerOptions.length(); j++){
                JSONObject option=answerOptions.getJSONObject(j);
                // At most one column key is expected to match. If none matches, the row is left as
                // an empty cell.
                if (option.getString("key").equals(a)){
                    sb.append(option.getString("value"));
                }
            }
            sb.append(";");
        }

        return sb.toString();
    }

    public static boolean applicableToResult(List resultList){
        String result=(String)resultList.get(0);
        return result.contains("\"rendererName\":\"matrixRadios");
    }
}
