/*
 * OkHttp callback that turns a response into a map for Flutter. A network failure becomes error
 * "-101". A response becomes a success map with the HTTP code, message, parsed data and raw body.
 * While parsing, it lets FlutterApiClient store reset-password login data and log out when the
 * body's own code is 401.
 */
package egnc.moh.base.net

import com.blankj.utilcode.util.GsonUtils

import io.flutter.plugin.common.MethodChannel

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

class SendRequestCallback(
    private val result: MethodChannel.Result,
    private val client: FlutterApiClient,
    private val url: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        result.error(
            "-101",
            "request failed",
            e
        )
    }

    override fun onResponse(call: Call, response: Response) {
        var data: Any? = null
        var origin = ""
        try {
            // string() consumes the body, so the text is kept in origin and reused for parsing.
            val body = response.body?.string()
            if (body != null) {
                origin = body
            }
            if (body != null) {
                data = try {
                    // A blank body parses to an empty map.
                    if (body.trim().isEmpty()) {
                        mutableMapOf<String, Any>()
                    } else {
                        client.convertJSONObject(JSONObject(body))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Used when the body is not a JSON object. If Gson also fails, the outer catch
                    // leaves data null.
                    GsonUtils.fromJson(body, MutableMap::class.java)
                }

                client.clearUserToken(url, body)

                // This reads the "code" field of the JSON body, not the HTTP status; a missing
                // code counts as 0. For example, HTTP 200 with {"code":401} still triggers logout.
                val code = (data as Map<*, *>?)?.get("code") ?: 0
                if (code.toString().toInt() == 401) {
                    client.logoutBy401()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Sent even when parsing failed, in which case data is null and origin holds the raw text.
        val resultMap = mapOf(
            "code" to response.code,
            "msg" to response.message,
            "data" to data,
            "origin" to origin
        )
        response.close()
        result.success(resultMap)
    }
}
