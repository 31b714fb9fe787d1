/*
 * Writes the first answer element as plain text, escaped for CSV and ended with a semicolon.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;

public class StringValue implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        String result=(String)resultList.get(0);
        return String.format("%s%s",
                Utilities.escapeCSV(result),
                ";");
    }
}
