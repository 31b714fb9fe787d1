/*
 * Dispatches each field answer to the getter that formats it as CSV text. Checks run in a fixed
 * order and the first one that matches wins. A null list means an upload, and an empty list or a
 * single null means a blank cell. Next come the JSON renderer types, from most to least specific.
 * After those come image choices, then other choice lists, then dates, and finally plain strings.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONException;

public class ValueFactory implements ValueGetter {
    @Override
    public Object getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // A null answer list is treated as an upload, whose value comes from the field map
        // instead.
        if (resultList == null){
            return new UploadValue().getValue(l, field, resultList);
        }
        // Returns one blank cell here, even for matrix labels; EmptyValueFactory is the getter
        // that gives matrices one blank per row.
        if (resultList.isEmpty() || (resultList.size() == 1 && resultList.get(0) == null)) {
            return new EmptyValue().getValue(l, field, resultList);
        } else if (l != null && RadiosMatrixValue.applicableToResult(resultList)) {
            return new RadiosMatrixValue().getValue(l, field, resultList);
        } else if (l != null && CheckboxesMatrixValue.applicableToResult(resultList)) {
            return new CheckboxesMatrixValue().getValue(l, field, resultList);
        } else if (l != null && RatingValue.applicableToResult(resultList)) {
            return new RatingValue().getValue(l, field, resultList);
        } else if (l != null && CountryValue.applicableToResult(resultList)) {
            return new CountryValue().getValue(l, field, resultList);
        } else if (l != null && AddressValue.applicableToResult(resultList)) {
            return new AddressValue().getValue(l, field, resultList);
        } else if (l != null && GenericRendererValue.applicableToResult(resultList)) {
            return new GenericRendererValue().getValue(l, field, resultList);
        } else if (ImageCheckboxValue.applicableToResult(l)) {
            return new ImageCheckboxValue().getValue(l, field, resultList);
        } else if (l != null && l.getChoices() != null) {
            return new ArrayValue().getValue(l, field, resultList);
        } else if (DateValue.isDate(resultList)) {
            return new DateValue().getValue(l, field, resultList);
        } else {
            return new StringValue().getValue(l, field, resultList);
        }
    }
}
