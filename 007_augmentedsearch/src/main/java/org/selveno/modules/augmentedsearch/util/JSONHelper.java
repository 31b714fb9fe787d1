/*
 * Wraps json-simple objects and arrays in subclasses with typed accessors that cast and rewrap
 * nested values, and parses a string directly into the wrapped object type.
 */
package org.selveno.modules.augmentedsearch.util;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONHelper {

    public static class JSONObject extends org.json.simple.JSONObject {
        public JSONObject(org.json.simple.JSONObject json) {
            super(json);
        }

        /**
         * Each call copies the nested value into a new wrapper; a value of another type raises
         * ClassCastException.
         */
        public JSONObject getObject(String key) {
            return new JSONObject((org.json.simple.JSONObject) get(key));
        }
        public JSONArray getArray(String key) {
            return new JSONArray((org.json.simple.JSONArray) get(key));
        }
        /**
         * json-simple parses integral numbers as Long, so the cast fits them; a missing key yields
         * null.
         */
        public Long getLong(String key) {
            return (Long) get(key);
        }

        /**
         * Every value must itself be a JSON object, otherwise the cast fails.
         */
        public Map<String, JSONObject> asObjectMap() {
            Set<Map.Entry<String,Object>> set = entrySet();
            return set.stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new JSONObject((org.json.simple.JSONObject) e.getValue())));
        }
    }

    public static class JSONArray extends org.json.simple.JSONArray {
        public JSONArray(org.json.simple.JSONArray json) {
            addAll(json);
        }
    }

    /**
     * Malformed text throws ParseException; a top-level array fails the cast.
     */
    public static JSONObject parseJSONObect(String s) throws ParseException {
        return new JSONObject((org.json.simple.JSONObject) new JSONParser().parse(s));
    }

}
