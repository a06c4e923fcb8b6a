/*
 * Helpers that build an in-app scheme URL from a path and JSON parameters, and hand URLs to
 * EVYDScheme for routing.
 */
package egnc.moh.obdetia.push

import android.net.Uri

import com.welvolor.mobile.scheme.EVYDScheme

import org.json.JSONObject

object CordovaPushUtils {

    fun pushUrl(url: String) {
        EVYDScheme.getInstance().process(url, null)
    }


    /**
     * 获取uri字符类型
     *
     * @param path   ：路径地址
     * @param params ：参数 json
     * @return String
     */
    fun getUrl(path: String, params: JSONObject?): String {
        val builder = Uri.parse(path).buildUpon()
        if (params != null) {
            val map: Map<String, Any>? = toMap(params)
            if (map != null) {
                for ((key, value) in map) {
                    builder.appendQueryParameter(key, value.toString())
                }
            }
        }
        return "evydbh://cordova?path=" + builder.build()
    }

    /**
     * json转Map对象
     *
     * @param json ：json 数据
     * @return Map<String, Any>
     * @throws JSONException ：异常
     */
    private fun toMap(json: JSONObject): Map<String, Any>? {
        val map: MutableMap<String, Any> = HashMap()
        for (key in json.keys()) {
            map[key] = json[key]
        }
        return map
    }
}
