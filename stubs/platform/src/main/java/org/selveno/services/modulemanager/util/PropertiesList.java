/* Stand-in of the platform: a list in configuration properties, its items under "name[index]". */
package org.selveno.services.modulemanager.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesList {

    private final Map<String, String> properties;
    private final String prefix;

    public PropertiesList(Map<String, String> properties, String prefix) {
        this.properties = properties;
        this.prefix = prefix;
    }

    public int getSize() {
        int size = 0;
        while (exists(item(size))) {
            size++;
        }
        return size;
    }

    private boolean exists(String item) {
        return properties.containsKey(item) || properties.keySet().stream().anyMatch(k -> k.startsWith(item + "."));
    }

    private String item(int index) {
        return prefix + "[" + index + "]";
    }

    /** Appends an item and answers its values. */
    public PropertiesValues addValues() {
        return new PropertiesValues(properties, item(getSize()) + ".");
    }

    /** The items: a string for a plain value, else a map of the item's values. */
    public List<Object> getStructuredList() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            if (properties.containsKey(item(i))) {
                list.add(properties.get(item(i)));
            } else {
                Map<String, String> values = new HashMap<>();
                String itemPrefix = item(i) + ".";
                properties.forEach((k, v) -> {
                    if (k.startsWith(itemPrefix)) {
                        values.put(k.substring(itemPrefix.length()), v);
                    }
                });
                list.add(values);
            }
        }
        return list;
    }

    JSONArray toJSON() throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < getSize(); i++) {
            array.put(properties.containsKey(item(i)) ? properties.get(item(i))
                    : new PropertiesValues(properties, item(i) + ".").toJSON());
        }
        return array;
    }

    void updateFromJSON(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) instanceof JSONObject) {
                addValues().updateFromJSON(array.getJSONObject(i));
            } else {
                properties.put(item(i), String.valueOf(array.get(i)));
            }
        }
    }
}
