/*
 * Decides on an IO coroutine whether health permission is granted, logs the outcome, and answers
 * the request with that boolean.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.net.HealthProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HealthCheckPermission : IHandler {

    override fun handle(request: RouteRequest): Boolean {

        CoroutineScope(Dispatchers.IO).launch {
            // The && short-circuits: hasRecognition is checked only when GMS is available, and
            // hasHealthPermission only when both pass. Otherwise the answer is false without
            // asking for permission.
            val isPermission =
                if (ServiceUtil.isGMSAvailable() && ServiceUtil.hasRecognition()) {
                    ServiceUtil.hasHealthPermission()
                } else false

            HealthProvider.getInstance().logReport(mapOf(
                "name" to "HealthCheckPermission",
                "success" to isPermission))
            (request.result as ISchemeCallback).onResult(SchemeResponse(isPermission))
        }
        // Returns true before the coroutine replies.
        return true
    }
}
