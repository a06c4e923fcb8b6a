/*
 * Reads the Google Fit switch from GlobalConfigManager, logs it, and answers the request with a
 * map holding that value under "status". The switch is read once for the log and again for the
 * reply.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.obdetia.health.net.HealthProvider

class HealthCheckGoogleFit : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        HealthProvider.getInstance().logReport(mapOf(
            "name" to "HealthCheckGoogleFit",
            "status" to GlobalConfigManager.googleFitSwitch()))
        (request.result as ISchemeCallback).onResult(SchemeResponse(mapOf("status" to GlobalConfigManager.googleFitSwitch())))
        return true
    }
}
