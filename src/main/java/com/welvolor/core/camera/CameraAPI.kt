/*
 * Defines the camera upload contract together with default helpers that turn org.json values and
 * HTTP responses into plain maps and lists. Implementers supply only upload. The other methods are
 * reusable defaults: parseResponseDataToMap reads the body and hands it to convertJSONObject,
 * which calls convertJSONArray for nested arrays. Gson is used as a fallback parser.
 */
package com.welvolor.core.camera

import com.blankj.utilcode.util.GsonUtils
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

interface CameraAPI {

    /**
     * 上传文件，结果通过 callback 返回
     */
    fun upload(businessUrl: String, file: File, otherParams: Map<String, String>, callback: Callback)

    fun convertJSONArray(array: JSONArray): List<Any> {
        val result = ArrayList<Any>()
        val size = array.length()
        if (array.length() == 0) {
            return result
        }
        for (i in 0 until size) {
            val obj = array[i]
            if (obj is JSONObject) {
                result.add(convertJSONObject(obj))
            } else if (obj is JSONArray) {
                result.add(convertJSONArray(obj))
            } else {
                result.add(obj)
            }
        }
        return result
    }

    fun convertJSONObject(json: JSONObject): Map<String, Any> {
        // LinkedHashMap keeps the keys in the order the JSONObject's iterator yields them.
        val map: MutableMap<String, Any> = LinkedHashMap()
        val keysItr = json.keys()
        while (keysItr.hasNext()) {
            val key = keysItr.next()
            if (key != null) {
                // opt gives JSONObject.NULL for a JSON null, which is non-null, so it is stored as
                // a value rather than skipped.
                val value = json.opt(key)

                if (value is JSONObject) {
                    map[key] = convertJSONObject(value)
                } else if (value is JSONArray) {
                    map[key] = convertJSONArray(value)
                } else if (value != null) {
                    map[key] = value
                }
            }
        }
        return map
    }


    fun parseResponseDataToMap(response: Response): Map<String, Any> {
        // A missing body becomes an empty string. The body can be read only once, so callers must
        // not have consumed it already.
        var dataResponse = response.body?.string() ?: ""
        var isResponseFormat = false
        var dataMap: Map<String, Any> = emptyMap()
        try {
            // A blank body is treated as no data and returns an empty map.
            if (dataResponse.trim().isEmpty()) {
                isResponseFormat = true
            } else {
                // A body that is valid JSON but not an object, such as an array, throws here and
                // falls through to the Gson attempt.
                dataMap = convertJSONObject(JSONObject(dataResponse))
            }
        } catch (e: Exception) {
            try {
                // Gson parses the body into a generic map. If that result is null, or a value
                // inside it is null, the cast throws and the inner catch returns an empty map.
                dataMap = (GsonUtils.fromJson(dataResponse, Map::class.java) as Map<*, *>)
                    .mapKeys { it.key.toString() } // Convert keys to strings
                    .mapValues { it.value as Any }
            } catch (e: Exception) {
                e.printStackTrace()
                isResponseFormat = true
            }
        }
        if (isResponseFormat) {
            return emptyMap()
        }
        return dataMap
    }
}
