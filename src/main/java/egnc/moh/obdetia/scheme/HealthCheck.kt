/*
 * Checks Google Health permission on an IO coroutine and answers through the request's callback:
 * SchemeResponse(true) when permission is held, otherwise an error with code -1 and an empty
 * message.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HealthCheck : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            val permission = GoogleHealth.hasHealthPermission()
            // Each result is written to the log file before the callback is made.
            EvydLog.e2File("HealthCheck", "permission = $permission")
            if (permission) {
                (request.result as ISchemeCallback).onResult(SchemeResponse(true))
            } else {
                (request.result as ISchemeCallback).onError(-1, "")
            }
        }
        // Returns true before the check finishes; the answer arrives later from the coroutine.
        return true
    }
}
