/*
 * Produces the cells for a matrix label that has no answer in a submission.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmptyMatrixValue implements ValueGetter {
    
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // A three-row matrix yields ";;;", so the row keeps as many columns as the header gave
        // this label.
        JSONObject choices = new JSONObject(l.getChoices());
        JSONArray questionOptions = choices.getJSONArray("rows");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < questionOptions.length(); i++) {
            // one empty cell per matrix row
            sb.append(CsvGeneration.COLUMN_SEPARATOR);
        }
        return sb.toString();
    }

}
