/*
 * Scheme handler that calls syncHealthData on the ReportHealth singleton and then answers success
 * through the request's callback straight away.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.health.ReportHealth

class SyncHealthData : IHandler {
    companion object {
        const val TAG = "SyncHealthData"
    }

    /**
     * request.result must be an ISchemeCallback, or the cast throws.
     */
    override fun handle(request: RouteRequest): Boolean {
        ReportHealth.getInstance().syncHealthData()
        (request.result as ISchemeCallback).onResult(SchemeResponse(true))
        return true
    }
}
