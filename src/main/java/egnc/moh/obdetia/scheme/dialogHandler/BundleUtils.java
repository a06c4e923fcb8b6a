/*
 * Converts between Android Bundles and plain data. A Bundle's entries are copied into a HashMap. A
 * JSONObject's top-level values go into a Bundle, with numeric and boolean types kept and
 * everything else stored as text.
 */
package egnc.moh.obdetia.scheme.dialogHandler;

import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleUtils {

    public static Map<String, Object> bundleToMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>(32);
        // A null bundle gives an empty map rather than null.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }

        return map;
    }

    public static Bundle jsonToBundle(JSONObject json) {
        Bundle values = new Bundle();
        Iterator<String> itr = json.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            try {
                Object next = json.get(key);
                // Order matters: typed values are checked first, then JSONObject.NULL is stored as
                // a null string, and only then does toString turn nested objects and arrays into
                // their JSON text.
                if (next instanceof Integer) {
                    values.putInt(key, (int) next);
                } else if (next instanceof Float) {
                    values.putFloat(key, (float) next);
                } else if (next instanceof Boolean) {
                    values.putBoolean(key, (boolean) next);
                } else if (next instanceof Double) {
                    values.putDouble(key, (double) next);
                } else if (next instanceof Long) {
                    values.putLong(key, (long) next);
                } else if (next == JSONObject.NULL) {
                    values.putString(key, null);
                } else {
                    values.putString(key, next.toString());
                }
            } catch (JSONException e) {
                Log.e("BundleUtils", "jsonToBundle", e);
            }
        }

        return values;
    }

}
