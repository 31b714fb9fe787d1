/*
 * Chooses the empty-cell text for a label that has no answer: a matrix label, found by the rows
 * marker in its choices, gets one cell per row, and any other label gets one empty cell.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.json.JSONException;

public class EmptyValueFactory implements ValueGetter {

    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        if (l.getChoices() != null && l.getChoices().contains("\"rows\":")) {
            return (new EmptyMatrixValue()).getValue(l, null, null);
        } else {
            return (new EmptyValue()).getValue(l, field, resultList);
        }
    }

}
