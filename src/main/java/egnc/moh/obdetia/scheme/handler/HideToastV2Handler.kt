/*
 * Closes the toast EvydToastV2 is currently showing. On success it replies with an empty map, and
 * if an exception is thrown it replies with code -1 and the exception's message.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToastV2

class HideToastV2Handler : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        EvydLog.d(TAG, "handle()------>hideToastV2")
        try {
            EvydToastV2.dismissCurrent()
            // The callback is optional: if request.result is not an ISchemeCallback, the toast is
            // still dismissed but no reply is sent.
            val callback = request.result as? ISchemeCallback
            callback?.onResult(SchemeResponse(mapOf<String, Any>()))
        } catch (e: Exception) {
            EvydLog.e(TAG, "handle()------>Exception:$e")
            val callback = request.result as? ISchemeCallback
            callback?.onError(-1, "hideToastV2 error: ${e.message}")
        }
        return true
    }

    companion object {
        private const val TAG = "HideToastV2Handler"
    }
}
