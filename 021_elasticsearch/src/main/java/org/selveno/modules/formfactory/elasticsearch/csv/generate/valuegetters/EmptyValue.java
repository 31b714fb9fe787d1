/*
 * Produces the single empty CSV cell, a lone semicolon, for a field with no answer.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;

public class EmptyValue implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        return ";";
    }
}
