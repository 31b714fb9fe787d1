package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.json.JSONException;

/**
 * The ValueGetter interface
 */
public interface ValueGetter {
    /**
     * Get the value
     *
     * @param label        passed in
     * @param field        passed in
     * @param resultFields passed in
     * @return Object
     * @throws JSONException
     */
    Object getValue(Label label, Map<String, Object> field, List resultFields) throws JSONException;
}
