/*
 * Writes the "url" entry of the field map, unescaped and followed by a semicolon, for answers that
 * have no result list.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;

public class UploadValue implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) {
        return String.format("%s%s",
                field.get("url"),
                ";");
    }
}
