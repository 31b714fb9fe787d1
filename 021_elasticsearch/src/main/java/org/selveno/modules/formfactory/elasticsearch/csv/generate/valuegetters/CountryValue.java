/*
 * Renders a country answer as one escaped CSV cell plus a semicolon. The value is the name nested
 * under "country" in the stored JSON, and applicableToResult selects this getter by the country
 * renderer name.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryValue implements ValueGetter {
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result=(String)resultList.get(0);
        JSONObject country=new JSONObject(result);
        StringBuilder sb=new StringBuilder();
        // Reads country.name from the object; if either level is missing, getJSONObject or
        // getString throws JSONException.
        sb.append(Utilities.escapeCSV(country.getJSONObject("country").getString("name")));
        sb.append(";");
        return sb.toString();
    }

    public static boolean applicableToResult(List resultList){
        String result=(String)resultList.get(0);
        return result.contains("\"rendererName\":\"country\"");
    }
}
