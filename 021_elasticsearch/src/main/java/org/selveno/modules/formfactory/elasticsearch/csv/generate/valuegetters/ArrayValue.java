/*
 * Renders a multiple-choice answer as a single CSV cell. It walks the label's choices JSON array
 * in order and joins, with commas, the display value of each choice whose key is in the answer
 * list, then escapes the text and ends it with a semicolon.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.json.JSONArray;
import org.json.JSONException;

public class ArrayValue implements ValueGetter {

    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        JSONArray choices=new JSONArray(l.getChoices());
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<choices.length();i++){
            String choiceKey=choices.getJSONObject(i).getString("key");
            String choiceValue=choices.getJSONObject(i).getString("value");
            // Output follows choice order, not answer order, and answer keys with no matching
            // choice are dropped: answers [b,a] against choices a,b,c give "A,B".
            if (resultList.contains(choiceKey)){
                if (sb.length()!=0){
                    sb.append(",");
                }
                sb.append(choiceValue);
            }
        }
        return Utilities.escapeCSV(sb.toString())+";";
    }
}
