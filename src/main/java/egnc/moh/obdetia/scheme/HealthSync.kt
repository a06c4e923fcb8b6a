/*
 * Calls the shared ReportHealth instance to report health data, then replies true on the request's
 * callback. The reply is the same whatever the report call does, since no result from it is
 * checked.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.obdetia.health.ReportHealth

/**
 * 同步健康数据
 */
class HealthSync : IHandler {

    companion object {
        const val TAG = "HealthSync"
    }

    override fun handle(request: RouteRequest): Boolean {
        ReportHealth.getInstance().reportHealthData()
        (request.result as ISchemeCallback).onResult(SchemeResponse(true))
        return true
    }

}
