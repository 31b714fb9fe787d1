/*
 * Renders an answer to an image-choice field as one CSV cell. Each choice's value is itself JSON
 * array text, and the caption is read from the first object in that array. The captions of the
 * chosen keys are joined with commas in choice order, escaped, and ended with a semicolon.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.json.JSONArray;
import org.json.JSONException;

public class ImageCheckboxValue implements ValueGetter {

    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        JSONArray choices=new JSONArray(l.getChoices());
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<choices.length();i++){
            String choiceKey=choices.getJSONObject(i).getString("key");
            String choiceValue=choices.getJSONObject(i).getString("value");
            if (resultList.contains(choiceKey)){
                if (sb.length()!=0){
                    sb.append(",");
                }
                // Parses the choice value again because it holds JSON text, not a plain label.
                sb.append((new JSONArray(choiceValue)).getJSONObject(0).getString("value"));
            }
        }
        return Utilities.escapeCSV(sb.toString())+";";
    }

    public static boolean applicableToResult(Label l){
        // Decides by the label alone. It looks for the image i18n label marker in the choices text
        // and returns false for a null label or null choices.
        return l != null && l.getChoices() != null && l.getChoices().contains("\"i18nLabel\":\"ff.label.image\"");
    }
}
