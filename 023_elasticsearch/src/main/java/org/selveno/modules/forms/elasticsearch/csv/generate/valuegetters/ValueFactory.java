/*
 * Chooses how a CSV cell value is produced for one field and delegates to that getter. It tests
 * cases in a fixed order, and the first match wins. A null result list goes to UploadValue, and an
 * empty list goes to EmptyValue. Then come the matrix, rating, country, address and generic
 * checks, each of which needs a non-null label. Then the image-checkbox check, then labels with
 * choices, then date detection, and StringValue catches everything else.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.json.JSONException;

/**
 * The Value factory
 */
public class ValueFactory implements ValueGetter {

    @Override
    public Object getValue(Label label, Map<String, Object> field, List resultList) throws JSONException {
        if (resultList == null) {
            return new UploadValue().getValue(label, field, resultList);
        } else if (resultList.isEmpty() || (resultList.size() == 1 && resultList.get(0) == null)) {
            return new EmptyValue().getValue(label, field, resultList);
        } else if (label != null && RadiosMatrixValue.applicableToResult(resultList)) {
            return new RadiosMatrixValue().getValue(label, field, resultList);
        } else if (label != null && CheckboxesMatrixValue.applicableToResult(resultList)) {
            return new CheckboxesMatrixValue().getValue(label, field, resultList);
        } else if (label != null && RatingValue.applicableToResult(resultList)) {
            return new RatingValue().getValue(label, field, resultList);
        } else if (label != null && CountryValue.applicableToResult(resultList)) {
            return new CountryValue().getValue(label, field, resultList);
        } else if (label != null && AddressValue.applicableToResult(resultList)) {
            return new AddressValue().getValue(label, field, resultList);
        } else if (label != null && GenericRendererValue.applicableToResult(resultList)) {
            return new GenericRendererValue().getValue(label, field, resultList);
        } else if (ImageCheckboxValue.applicableToResult(label)) {
            return new ImageCheckboxValue().getValue(label, field, resultList);
        } else if (label != null && label.getChoices() != null) {
            return new ArrayValue().getValue(label, field, resultList);
        } else if (DateValue.isDate(resultList)) {
            return new DateValue().getValue(label, field, resultList);
        }
        return new StringValue().getValue(label, field, resultList);
    }

}
