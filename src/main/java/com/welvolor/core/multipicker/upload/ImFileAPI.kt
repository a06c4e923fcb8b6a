/*
 * Contract for fetching upload tokens and uploading files through OkHttp callbacks, plus default
 * helpers that turn a response body into plain Kotlin maps and lists. parseResponseDataToMap reads
 * the body once, parses it with org.json and falls back to Gson; convertJSONObject and
 * convertJSONArray call each other to unwrap nested values.
 */
package com.welvolor.core.multipicker.upload

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.multipicker.compress.FileInfo
import java.io.File
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

interface ImFileAPI
{
    fun getUploadToken(businessUrl:String, channelId:String, memberId:String, files:List<FileInfo>, callback: Callback)

    fun upload(businessUrl:String, file:File, type:String, callback: Callback)

    /**
     * 解析返回数据为Map类型
     */
    fun parseResponseDataToMap(response: Response): Map<String, Any>
    {
        var map: Map<String, Any>
        // string() consumes the body, so it can be read only once; a null body becomes an empty
        // string.
        val data = response.body?.string()?:""
        try {
            if(data.trim().isEmpty())
            {
                map = mapOf()
            }
            else
            {
                // JSONObject throws on text that is not an object, for example a top-level array,
                // which sends control to the Gson fallback.
                map = convertJSONObject(JSONObject(data))
            }
        }
        catch (_:Exception)
        {
            // 非标准 JSON 对象时改用 Gson 解析
            try {
                @Suppress("UNCHECKED_CAST")
                val beanMap = GsonUtils.fromJson(data, Map::class.java) as MutableMap<Any?,Any?>
                // Keys are turned into Strings; Gson returns JSON numbers as Double, whereas the
                // org.json path keeps Integer or Long.
                map = beanMap.mapKeys { it.key.toString() }.mapValues { it.value as Any }
            }catch (exception:Exception)
            {
                exception.printStackTrace()
                // Data that neither parser accepts yields an empty map, so callers never see a
                // parse exception.
                map = mapOf()
            }
        }
        return map
    }
    fun convertJSONObject(json: JSONObject): Map<String, Any>
    {
        val map = LinkedHashMap<String,Any>()
        val iterator = json.keys()
        while (iterator.hasNext())
        {
            val key = iterator.next()
            if(key != null)
            {
                val value = json.opt(key)
                if(value is JSONObject)
                {
                    map[key] = convertJSONObject(value)
                }
                else if(value is JSONArray)
                {
                    map[key] = convertJSONArray(value)
                }
                else if(value != null)
                {
                    map[key] = value
                }
            }
        }
        return map
    }
    fun convertJSONArray(array: JSONArray): List<Any>
    {
        val list = mutableListOf<Any>()
        val len = array.length()
        if(array.length() != 0)
        {
            for (index in 0 until len)
            {
                // get keeps JSONObject.NULL elements as they are, so a list may contain that
                // marker.
                val value = array.get(index)
                if(value is JSONObject)
                {
                    list.add(convertJSONObject(value))
                }
                else if(value is JSONArray)
                {
                    list.add(convertJSONArray(value))
                }
                else
                {
                    list.add(value)
                }
            }
        }
        return list
    }
}
