/*
 * Turns a stored address answer, a JSON object held as text in the first list element, into one
 * escaped CSV cell that ends with a semicolon. getValue joins whichever address parts are present
 * with commas, then adds the nested country name. applicableToResult selects this getter when that
 * text names the address renderer.
 */
package org.selveno.modules.formfactory.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.formfactory.elasticsearch.api.models.Label;
import org.selveno.modules.formfactory.elasticsearch.util.Utilities;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressValue implements ValueGetter {

    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result=(String)resultList.get(0);
        JSONObject address=new JSONObject(result);
        StringBuilder sb=new StringBuilder();
        if (address.has("address1")) {
            sb.append(address.getString("address1"));
            sb.append(",");
        }
        if (address.has("address2")) {
            sb.append(address.getString("address2"));
            sb.append(",");

        }
        if (address.has("city")) {
            sb.append(address.getString("city"));
            sb.append(",");
        }
        if (address.has("state")) {
            sb.append(address.getString("state"));
            sb.append(",");
        }
        if (address.has("zipcode")) {
            sb.append(address.getString("zipcode"));
            sb.append(",");
        }
        // Each earlier part leaves a trailing comma, so the country name closes the list. Without
        // a country the last comma is cut: city A and zipcode 123 give "A,123", and no parts at
        // all give an empty cell.
        if (address.has("country")) {
            sb.append(address.getJSONObject("country").getJSONObject("country").getString("name"));
        } else if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        // The joined text is escaped as one value before the semicolon column separator is added.
        return String.format("%s%s",
                Utilities.escapeCSV(sb.toString()),
                ";");
    }

    public static boolean applicableToResult(List resultList){
        String result=(String)resultList.get(0);
        return result.contains("\"rendererName\":\"address\"");
    }
}
