/*
 * Writes the first result entry as one escaped cell; a non-String entry makes the cast throw
 * ClassCastException, and any further entries are ignored.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;

public class StringValue implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        String result = (String) resultList.get(0);
        return String.format("%s%s", Utilities.escapeCSV(result), CsvGeneration.COLUMN_SEPARATOR);
    }
}
