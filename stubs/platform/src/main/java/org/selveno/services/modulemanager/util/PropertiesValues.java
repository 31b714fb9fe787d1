/*
 * Stand-in of the platform: a structured view of configuration properties. Keys are flat ("a.b", "list[0].c"), as in
 * a .cfg file; a PropertiesValues is the part below one prefix.
 */
package org.selveno.services.modulemanager.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesValues {

    final Map<String, String> properties;
    final String prefix;

    public PropertiesValues(Map<String, String> properties, String prefix) {
        this.properties = properties;
        this.prefix = prefix;
    }

    public PropertiesValues getValues(String key) {
        return new PropertiesValues(properties, prefix + key + ".");
    }

    public PropertiesList getList(String key) {
        return new PropertiesList(properties, prefix + key);
    }

    public String getProperty(String key) {
        return properties.get(prefix + key);
    }

    public void setProperty(String key, String value) {
        properties.put(prefix + key, value);
    }

    /** The names directly below this part (a list's name without its index). */
    public Set<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : properties.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key.substring(prefix.length()).split("[.\\[]", 2)[0]);
            }
        }
        return keys;
    }

    public void remove(String key) {
        String full = prefix + key;
        properties.keySet().removeIf(k -> k.equals(full) || k.startsWith(full + ".") || k.startsWith(full + "["));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : getKeys()) {
            if (properties.containsKey(prefix + key)) {
                json.put(key, properties.get(prefix + key));
            } else if (properties.keySet().stream().anyMatch(k -> k.startsWith(prefix + key + "["))) {
                json.put(key, getList(key).toJSON());
            } else {
                json.put(key, getValues(key).toJSON());
            }
        }
        return json;
    }

    public void updateFromJSON(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.get(key);
            remove(key);
            if (value instanceof JSONObject) {
                getValues(key).updateFromJSON((JSONObject) value);
            } else if (value instanceof JSONArray) {
                getList(key).updateFromJSON((JSONArray) value);
            } else {
                setProperty(key, String.valueOf(value));
            }
        }
    }
}
