/*
 * Handles a scheme route request by parsing its JSON "params" query value into toast settings and
 * showing the toast through EvydToastV2. The caller learns the outcome only through the request's
 * ISchemeCallback.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToastV2

import org.json.JSONException
import org.json.JSONObject

class ShowToastV2Handler : IHandler {

    companion object {
        private const val TAG = "ShowToastV2Handler"
    }

    override fun handle(request: RouteRequest): Boolean {
        // A missing params value becomes "{}", so every field below falls back to its default.
        val params: String = request.uri.queryMap["params"] as String? ?: "{}"
        EvydLog.d(TAG, "handle()------>params:${params}")
        try {
            val jsonObject = JSONObject(params)
            // 解析json对象中的参数
            val type = jsonObject.optInt("type", EvydToastV2.ToastV2Type.FAILURE.value)
            // text为toastv2显示的文本内容
            val text = jsonObject.optString("text", "")
            // The duration and position defaults are passed unchanged to EvydToastV2.show, which
            // decides how to treat them.
            val duration = jsonObject.optDouble("duration", 0.0)
            val position = jsonObject.optInt("position", -1)
            val disableGestures = jsonObject.optBoolean("disableGestures", false)
            EvydLog.d(TAG, "showToastV2 type:${type}, text:${text}, duration:${duration}, position:${position}, disableGestures:${disableGestures}")

            // Success is reported only when show runs this block, with an empty response map; if
            // the result is not an ISchemeCallback, nothing is reported.
            EvydToastV2.show(type, text, duration, position, disableGestures) {
                val result = request.result as? ISchemeCallback
                result?.onResult(SchemeResponse(mapOf<String, Any>()))
            }
        } catch (e: JSONException) {
            EvydLog.e(TAG, "handle()------>JSONException:${e}")
            val result = request.result as? ISchemeCallback
            result?.onError(-1, "params -> JSONObject JSONException: ${e.message}")
        } catch (e: Exception) {
            EvydLog.e(TAG, "handle()------>Exception:${e}")
            val result = request.result as? ISchemeCallback
            result?.onError(-1, "showToastV2 error: ${e.message}")
        }
        return true
    }
}
