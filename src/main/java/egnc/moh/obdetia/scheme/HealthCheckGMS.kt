/*
 * Reports whether Google Mobile Services are available. It logs the outcome through HealthProvider
 * and then answers the request with 0 on success, or with CODE_UN_SUPPORT_GMS and "not supported
 * gms" when the services are unavailable.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.manager.health.EVYDHealth
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.net.HealthProvider

class HealthCheckGMS : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        try {
            val isGMSAvailable = ServiceUtil.isGMSAvailable()
            // The log entry is written before the callback, so it is recorded whichever way the
            // check turns out.
            HealthProvider.getInstance().logReport(mapOf(
                "name" to "HealthCheckGMS",
                "success" to isGMSAvailable))
            if (isGMSAvailable) {
                (request.result as ISchemeCallback).onResult(SchemeResponse(0))
            } else {
                (request.result as ISchemeCallback).onError(EVYDHealth.ErrorCode.CODE_UN_SUPPORT_GMS, "not supported gms")
            }
        } catch (ex: Throwable) {
            // Any Throwable from the check or the log call ends with the same error code as a
            // missing GMS. The exception detail is kept only in the trace and in the default log
            // entry, so the caller cannot tell the two cases apart.
            ex.printStackTrace()
            LogReportUtils.getInstance().addDefaultLog(
                "health_checkGMS", mutableMapOf<String, Any>(),
                mutableMapOf("type" to "exception", "detail" to ExceptionUtils.convert(ex))
            )
            (request.result as ISchemeCallback).onError(EVYDHealth.ErrorCode.CODE_UN_SUPPORT_GMS, "not supported gms")
        }

        // The check and the reply both happen on the calling thread, before this returns.
        return true
    }
}
