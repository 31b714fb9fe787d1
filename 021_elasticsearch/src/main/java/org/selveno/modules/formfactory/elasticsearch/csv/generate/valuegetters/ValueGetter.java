/*
 * Converts one field's answer into CSV text, with the ';' separator appended by the getter itself.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONException;

public interface ValueGetter  {
    Object getValue(Label l, Map<String,Object> field, List resultList) throws JSONException;
}
