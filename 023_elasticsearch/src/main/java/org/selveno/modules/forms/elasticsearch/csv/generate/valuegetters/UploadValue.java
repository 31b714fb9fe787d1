/*
 * Writes the field map's url entry as one unescaped cell; a missing url gives the text "null".
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;

public class UploadValue implements ValueGetter {

    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        return String.format("%s%s", field.get("url"), CsvGeneration.COLUMN_SEPARATOR);
    }

}
