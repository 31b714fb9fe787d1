/*
 * Fallback for any answer stored as JSON with a renderer name but not handled by a more specific
 * getter.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericRendererValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result=(String)resultList.get(0);
        JSONObject generic=new JSONObject(result);
        StringBuilder sb=new StringBuilder();
        if (generic.has("value")){
         sb.append(Utilities.escapeCSV(generic.getString("value")));
        } else {
            sb.append(Utilities.escapeCSV(generic.toString()));
        }
        sb.append(";");
        return sb.toString();
    }

    public static boolean applicableToResult(List resultList){
        String result=(String)resultList.get(0);
        // Matches any renderer name, so ValueFactory has to test the specific renderers before
        // this one.
        return result.contains("\"rendererName\":");
    }
}
