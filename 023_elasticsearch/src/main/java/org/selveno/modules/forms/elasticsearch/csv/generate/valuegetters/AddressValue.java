/*
 * Turns an address answer into one escaped cell; the answer is a JSON string held in the first
 * result entry.
 */
package org.selveno.modules.forms.elasticsearch.csv.generate.valuegetters;

import java.util.List;
import java.util.Map;

import org.selveno.modules.forms.elasticsearch.api.models.Label;
import org.selveno.modules.forms.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.forms.elasticsearch.util.Utilities;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressValue implements ValueGetter {

    /**
     * Joins the parts that are present in the order address1, address2, city, state, zipcode,
     * country; each part except country is followed by ',', and missing keys are skipped. Example:
     * {city: Lyon, zipcode: 69001} gives "Lyon,69001," before escaping.
     */
    @Override
    public String getValue(Label l, Map<String, Object> field, List resultList) throws JSONException {
        String result = (String) resultList.get(0);
        JSONObject address = new JSONObject(result);
        StringBuilder sb = new StringBuilder();
        
        if (address.has("address1")) {
            sb.append(address.getString("address1"));
            sb.append(CsvGeneration.VALUE_SEPARATOR);
        }
        
        if (address.has("address2")) {
            sb.append(address.getString("address2"));
            sb.append(CsvGeneration.VALUE_SEPARATOR);
        }
        
        if (address.has("city")) {
            sb.append(address.getString("city"));
            sb.append(CsvGeneration.VALUE_SEPARATOR);
        }
        
        if (address.has("state")) {
            sb.append(address.getString("state"));
            sb.append(CsvGeneration.VALUE_SEPARATOR);
        }
        
        if (address.has("zipcode")) {
            sb.append(address.getString("zipcode"));
            sb.append(CsvGeneration.VALUE_SEPARATOR);
        }
        
        if (address.has("country")) {
            // The country name is nested two levels deep, under country.country.name; a missing
            // level throws JSONException.
            sb.append(address.getJSONObject("country").getJSONObject("country").getString("name"));
        }
        
        return Utilities.escapeCSV(sb.toString()) + CsvGeneration.COLUMN_SEPARATOR;
    }
    
    /**
     * Matches on the rendererName marker by text search in the raw JSON string, without parsing
     * it.
     */
    public static boolean applicableToResult(List resultList) {
        String result = (String) resultList.get(0);
        return result.contains("\"rendererName\":\"address\"");
    }

}
