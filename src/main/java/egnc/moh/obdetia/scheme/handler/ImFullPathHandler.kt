/*
 * Echoes the "path" field of the JSON params back to the caller unchanged as "fullPath". A missing
 * params value or a missing key gives an empty fullPath, and the route always reports as handled.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.core.multipicker.compress.ExceptionUtils
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import org.json.JSONObject

class ImFullPathHandler: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        //params format
        val paramsJson = request.uri.queryMap["params"] as String? ?: "{}"
        try {
            // The hard cast to ISchemeCallback sits inside the try, so if request.result is some
            // other type, the ClassCastException is caught and the safe cast in the catch then
            // sends nothing.
            JSONObject(paramsJson).apply {
                val path = optString("path")

                (request.result as ISchemeCallback).onResult(
                    SchemeResponse(
                        mapOf<String, Any>("fullPath" to path)
                    )
                )
            }
        } catch (e: Exception) {
            EvydLog.d(TAG, "end by JSONException:$e")
            EventLogReport.getInstance().report("$TAG ${ExceptionUtils.convert(e)}")
            (request.result as? ISchemeCallback)?.onError(-1, "error params")
        }

        return true
    }

    companion object{
        private const val TAG = "ImFullPathHandler"
    }
}
