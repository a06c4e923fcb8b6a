/*
 * Turns a JSONObject or a JSON string into nested Kotlin maps and lists by walking objects and
 * arrays recursively. convert picks the source, and jsonToMap and jsonToMap2 call each other for
 * nested objects and arrays. Any failure yields an empty map rather than an exception.
 */
package com.ixsanex.mobile.route.util

import org.json.JSONArray
import org.json.JSONObject

// 定义一个Utils对象
internal object Utils {
    // 定义一个函数，将Any类型的参数转换为Map<String,Any>类型的参数
    fun convert(arguments: Any): Map<String, Any> {
        // Any argument that is neither a JSONObject nor a String leaves this empty object in
        // place, so the result is an empty map.
        var jsonObject: JSONObject = JSONObject("{}")

        try {
            // 判断参数的类型，分别进行处理
            if (arguments is JSONObject) {
                jsonObject = arguments
            } else if (arguments is String) {
                // A malformed string throws a JSONException here, which the catch below turns into
                // an empty map.
                jsonObject = JSONObject(arguments)
            }

            // 将JSONObject转换为Map<String,Any>
            return this.jsonToMap(jsonObject)
        } catch (e: Exception) {
            // 捕获并打印异常，返回空的Map
            e.printStackTrace()
            return emptyMap()
        }
    }

    // 定义一个函数，将JSONObject类型的参数转换为Map<String,Any>类型的参数
    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        val iterator: Iterator<String> = json.keys()

        // 遍历JSONObject中的每一个key，将其对应的value加入到result中
        while (iterator.hasNext()) {
            val key = iterator.next()

            // isNull is true for JSON null and missing keys, so such keys are dropped; for example
            // {"a":1,"b":null,"c":[{"d":2}]} becomes {a=1, c=[{d=2}]}.
            if (!json.isNull(key)) {
                var value: Any? = json.get(key)

                if (value is JSONObject) {
                    value = this.jsonToMap(value)
                } else if (value is JSONArray) {
                    value = this.jsonToMap2(value)
                }

                if (value != null) {
                    result[key] = value
                }
            }
        }

        // 返回处理后的result
        return result
    }

    // 定义一个函数，将JSONArray类型的参数转换为List<Any>类型的参数
    private fun jsonToMap2(json: JSONArray): List<Any> {
        val result = mutableListOf<Any>()

        // 遍历JSONArray中的每一个元素，对象和数组递归转换后加入到result中
        for (i in 0 until json.length()) {
            // A JSON null inside an array comes back as JSONObject.NULL, which is not Kotlin null,
            // so the check below keeps it in the list.
            var dic: Any? = json.get(i)

            if (dic is JSONObject) {
                dic = this.jsonToMap(dic)
            } else if (dic is JSONArray) {
                dic = this.jsonToMap2(dic)
            }

            if (dic != null) {
                result.add(dic)
            }
        }

        // 返回处理后的result
        return result
    }

}
