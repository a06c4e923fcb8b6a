/*
 * Converts a JSONObject into a HashMap, recursing into nested objects; arrays and other values,
 * including JSONObject.NULL, are stored unchanged.
 */
package egnc.moh.base.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonToMap {
    public static Map<String, Object> jsonToMap(JSONObject jsonobject) {

        Iterator<String> iterator = jsonobject.keys();
        Map<String, Object> tempMap = new HashMap<>(jsonobject.length());
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = null;
            try {
                // A key that fails to read is logged and stored with a null value.
                value = jsonobject.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
            }
            tempMap.put(key, value);
        }
        return tempMap;
    }
}
