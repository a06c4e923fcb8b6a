/*
 * Rewrites web-open URLs: when the query has an "o" parameter holding JSON, the entries of its
 * "landingPage" and "options" objects become ordinary query parameters. parseParam splits and
 * decodes the query. processJson merges the nested entries into that map, and processUrl rebuilds
 * the URL from it.
 */
@file:JvmName("OpenWebFilterKt")

package egnc.moh.base.web.manager.filter

import android.net.Uri
import com.welvolor.log.EvydLog
import egnc.moh.base.utils.ExceptionUtils
import org.json.JSONObject

private const val PARAM_LANDING_PAGE = "landingPage"

private const val PARAM_OPTIONS = "options"

private const val PARAM_O = "o"


fun String?.processUrl(): String? {
    EvydLog.d2File("OpenWebFilter", "origin url : $this")

    if (this == null) return null

    val urlString = this

    // parseParam keeps query order, so the rebuilt URL lists the original parameters first and the
    // merged ones after them. A merged key replaces a same-named original in its old position.
    val params = parseParam(urlString)
    val index = urlString.indexOf("?")
    try {
        val option = params[PARAM_O]
        if (option != null) {
            val jsonObject = JSONObject(option)

            processJson(PARAM_LANDING_PAGE, jsonObject, params)
            processJson(PARAM_OPTIONS, jsonObject, params)

            // index is positive here, because "o" can only be found when a "?" follows the first
            // character. Keys are written back unencoded and values are re-encoded, so
            // "p?o={"options":{"lang":"en"}}" becomes "p?o=<encoded JSON>&lang=en".
            val sb = StringBuffer(urlString.substring(0, index + 1))
            val paramString = params.asSequence()
                .joinToString("&") { "${it.key}=${Uri.encode(it.value)}" }
            sb.append(paramString)

            EvydLog.d2File("OpenWebFilter", "final url : $sb")

            return sb.toString()
        }

        return this
    } catch (e: Exception) {
        EvydLog.d2File("OpenWebFilter", "exception : \n ${ExceptionUtils.convert(e)}")
    }

    return this
}

private fun processJson(key: String, jsonObject: JSONObject, params: MutableMap<String, String>) {
    val json = jsonObject.optJSONObject(key)
    if (json == null) return
    for (k in json.keys()) {
        // Nested objects or arrays become their JSON text, and a JSON null becomes the text
        // "null".
        val value = json.opt(k)?.toString() ?: ""
        params[k] = value
        EvydLog.d2File("OpenWebFilter", "processJson  : $k = ${json.opt(k)}")
    }
}


private fun parseParam(url: String?): MutableMap<String, String> {
    url ?: return mutableMapOf()

    val index = url.indexOf("?")

    // A URL with no "?", or with "?" as its first character, yields no parameters.
    if (index <= 0) return mutableMapOf()

    val extension = url.substring(index + 1)

    return extension.split("&").map {
        val indexEqual = it.indexOf("=")
        // A part with no "=" after its first character is kept whole as a key with an empty value.
        // Duplicate keys keep their last value.
        if (indexEqual > 0) {
            val key = it.substring(0, indexEqual)
            val decodeKey = Uri.decode(key)
            val value = it.substring(indexEqual + 1)
            val decodeValue = Uri.decode(value)
            decodeKey to decodeValue
        } else {
            val decodeKey = Uri.decode(it)
            decodeKey to ""
        }
    }.associate {
        EvydLog.d2File("OpenWebFilter", "params  : ${it.first} = ${it.second}")
        it
    }.toMutableMap()
}
