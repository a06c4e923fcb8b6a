/*
 * Reports whether Health Connect is available, as judged by HealthConnectManager's availability
 * check. It passes a SchemeResponse of true or false to the request's ISchemeCallback and never
 * calls onError, so callers must read the value rather than wait for an error.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.obdetia.nativeLib.App

class HealthConnectInstall: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val success = HealthConnectManager.getInstance(App.app).checkAvailabilityStatus()
        EvydLog.e2File("HealthCheck", "permission = $success")
        if (success) {
            (request.result as ISchemeCallback).onResult(SchemeResponse(true))
        } else {
            (request.result as ISchemeCallback).onResult(SchemeResponse(false))
        }
        return true
    }
}
