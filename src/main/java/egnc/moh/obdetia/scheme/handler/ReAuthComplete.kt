/*
 * Reads an integer status from the JSON params and posts whether it equals 1 on the
 * "ReAuth_Complete" LiveEventBus channel. It then answers the scheme callback with an empty
 * SchemeResponse.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONException
import org.json.JSONObject

class ReAuthComplete: IHandler {

    companion object {
        const val LOG_TAG = "ReAuthComplete"
    }

    override fun handle(request: RouteRequest): Boolean {
        val params = request.uri.queryMap["params"] ?: "{}"
        EvydLog.d(LOG_TAG, "params:$params")
        try {
            val json = JSONObject(params)
            // A missing or non-numeric status becomes 0, so only status 1 posts true. For example,
            // 2 or an absent key both post false.
            val status = json.optInt("status", 0)
            EvydLog.d(LOG_TAG, "status:$status")
            LiveEventBus.get<Boolean>("ReAuth_Complete").post(status == 1)
            (request.result as ISchemeCallback).onResult(SchemeResponse(""))
        } catch (e: Throwable) {
            // Any throw, including from the result cast, is printed, and the handler still
            // returns true. Unparseable params post false and answer the callback.
            e.printStackTrace()
            if (e is JSONException) {
                LiveEventBus.get<Boolean>("ReAuth_Complete").post(false)
                (request.result as? ISchemeCallback)?.onResult(SchemeResponse(""))
            }
        }
        return true
    }
}
