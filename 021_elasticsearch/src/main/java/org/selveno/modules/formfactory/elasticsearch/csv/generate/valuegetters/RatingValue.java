/*
 * Renders a rating answer as its integer "value", followed by a semicolon. applicableToResult
 * selects this getter by the rating renderer name.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result=(String)resultList.get(0);
        JSONObject rating=new JSONObject(result);
        StringBuilder sb=new StringBuilder();
        // Written without CSV escaping. getInt throws JSONException when "value" is missing or not
        // numeric.
        sb.append(rating.getInt("value"));
        sb.append(";");
        return sb.toString();
    }

    public static boolean applicableToResult(List resultList){
        String result=(String)resultList.get(0);
        return result.contains("\"rendererName\":\"rating\"");
    }
}
