/*
 * Chooses the blank output for a field with no answer. Labels whose choices text contains a "rows"
 * key are treated as matrices and get one empty cell per row. All other labels get a single
 * semicolon.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONException;

public class EmptyValueFactory implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        if (l.getChoices()!= null && l.getChoices().contains("\"rows\":")){
            // The field and answer list are passed as null because EmptyMatrixValue reads only the
            // label.
            return new EmptyMatrixValue().getValue(l,null,null);
        }
        else {
            return new EmptyValue().getValue(l, field, resultList);
        }
    }
}
