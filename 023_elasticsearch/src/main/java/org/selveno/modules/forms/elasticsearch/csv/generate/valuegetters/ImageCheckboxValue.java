/*
 * Lists the chosen options of an image-choice field in one escaped cell.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.json.JSONArray;
import org.json.JSONException;

public class ImageCheckboxValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        // Each choice's value is itself a JSON array string, and the cell takes the value of its
        // first element. Chosen entries are joined with ',' in the label's choice order.
        JSONArray choices = new JSONArray(l.getChoices());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < choices.length(); i++) {
            String choiceKey = choices.getJSONObject(i).getString("key");
            String choiceValue = choices.getJSONObject(i).getString("value");
            if(resultList.contains(choiceKey)) {
                if (sb.length() != 0) {
                    sb.append(CsvGeneration.VALUE_SEPARATOR);
                }
                sb.append(new JSONArray(choiceValue).getJSONObject(0).getString("value"));
            }
        }
        return Utilities.escapeCSV(sb.toString()) + CsvGeneration.COLUMN_SEPARATOR;
    }

    /**
     * Decides from the label's choices, not from the answer, by looking for the image i18nLabel
     * marker; a null label or null choices gives false.
     */
    public static boolean applicableToResult(Label l) {
        return (l != null && l.getChoices() != null && l.getChoices().contains("\"i18nLabel\":\"ff.label.image\""));
    }
}
