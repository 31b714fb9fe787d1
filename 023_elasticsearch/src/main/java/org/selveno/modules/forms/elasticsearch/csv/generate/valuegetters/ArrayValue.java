/*
 * Turns a multiple-choice answer into one escaped cell that lists the display values of the chosen
 * options.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.json.JSONArray;
import org.json.JSONException;

public class ArrayValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // The label's choices are a JSON array of {key, value}, and the output follows their
        // order, not the answer's. Example: result [b, a] with choices a:Red, b:Blue gives
        // "Red,Blue".
        JSONArray choices = new JSONArray(l.getChoices());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < choices.length(); i++) {
            String choiceKey = choices.getJSONObject(i).getString("key");
            String choiceValue = choices.getJSONObject(i).getString("value");
            if(resultList.contains(choiceKey)) {
                if(sb.length() != 0) {
                    sb.append(CsvGeneration.VALUE_SEPARATOR);
                }
                sb.append(choiceValue);
            }
        }
        return Utilities.escapeCSV(sb.toString()) + CsvGeneration.COLUMN_SEPARATOR;
    }
}
