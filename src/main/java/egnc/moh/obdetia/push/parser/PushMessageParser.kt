/*
 * Reads fields out of push message JSON, where the payload sits under a displayData key as a
 * JSON-encoded string rather than a nested object. parserLink runs parserDisplayData, parses its
 * string a second time, then looks up url and falls back to link. The getters share one pattern: a
 * missing key yields an empty string, null, false or 0, and the lenient ones give that same
 * default for a wrongly typed value.
 */
package egnc.moh.obdetia.push.parser

import com.welvolor.log.EvydLog
import org.json.JSONArray
import org.json.JSONObject

object PushMessageParser {

    private const val LINK = "link"

    private const val DISPLAY_DATA = "displayData"
    private const val TYPE = "type"
    private const val NAME = "name"
    private const val QUERY = "query"
    private const val URL = "url"



    fun parserLink(message: String): String{
        return try {
            val displayData = parserDisplayData(message)
            val dataJson = JSONObject(displayData)
            var link = parserValue(dataJson, URL)
            if (link.isNotEmpty()){
                link
            }else{
                link = parserValue(dataJson, LINK)
                link
            }

        }catch (ex: Exception){
            EvydLog.e("PushMessageParser","parserLink exception",ex)
            ""
        }
    }

    /**
     * A message that does not parse gives "{}", so callers can still build a JSONObject from it,
     * while a missing or non-string displayData gives an empty string.
     */
    fun parserDisplayData(message: String): String{
        return try {
            parserValue(JSONObject(message),
                DISPLAY_DATA
            )
        }catch (ex: Exception){
            EvydLog.e("PushMessageParser","parserDisplayData exception",ex)
            "{}"
        }
    }

    fun parserDisplayDataType(displayJson: JSONObject): String{
        return parserValue(displayJson,
            TYPE
        )
    }

    fun parserDisplayDataName(displayJson: JSONObject): String{
        return parserValue(displayJson,
            NAME
        )
    }

    fun parserDisplayDataQuery(displayJson: JSONObject): JSONObject?{
        return parserJsonObject(displayJson,
            QUERY
        )
    }

    fun parserValue(jsonObject: JSONObject, key: String): String{
        if (jsonObject.has(key))
            return jsonObject[key] as? String ?: ""
        return ""
    }

    fun parserJsonObject(jsonObject: JSONObject,key: String): JSONObject?{
        if (jsonObject.has(key)){
            return jsonObject[key] as? JSONObject
        }
        return null
    }

    fun parserBooleanValue(jsonObject: JSONObject,key: String): Boolean{
        if (jsonObject.has(key))
            // Unlike parserValue, this cast is strict, so a present value of another type throws
            // to the caller.
            return jsonObject[key] as Boolean
        return false
    }

    fun parserIntValue(jsonObject: JSONObject,key: String): Int{
        if (jsonObject.has(key))
            return jsonObject[key] as? Int ?: return 0
        return 0
    }

    fun parserJSONArray(jsonObject: JSONObject, key: String): JSONArray?{
        if (jsonObject.has(key))
            return jsonObject[key] as JSONArray

        return null
    }

}
