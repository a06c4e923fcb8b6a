/*
 * Answers a scheme request with the app start time from AppStartManager, sent as a startTime
 * entry. A reply goes out only when the request's result is an ISchemeCallback, and handle reports
 * the request as handled either way.
 */
package egnc.moh.obdetia.scheme

import android.util.Log
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppStartManager

class AppStartHandler: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val result = request.result
        if (result is ISchemeCallback) {
            val startupTime = AppStartManager.getInstance().getAppStartTime()
            Log.d("AppStart_debug","handle: startTime:$startupTime")
            result.onResult(SchemeResponse(mapOf("startTime" to startupTime)))
        }
        return true
    }
}
