/*
 * Writes the blank cells for a matrix field that has no answer: one semicolon for each row in the
 * label's choices. This keeps the columns aligned with answered matrices, which also emit one cell
 * per row.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmptyMatrixValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        JSONObject choices = new JSONObject(l.getChoices());
        JSONArray questionOptions = choices.getJSONArray("rows");
        StringBuilder sb = new StringBuilder();
        // A matrix with three rows gives ";;;"; a matrix with no rows gives an empty string.
        for(int i=0;i<questionOptions.length();i++){
            sb.append(";");
        }
        return sb.toString();
    }
}
