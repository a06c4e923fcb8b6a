/*
 * Checks whether every Health Connect permission is granted and replies true or false on the
 * request's ISchemeCallback.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.obdetia.nativeLib.App

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HealthConnectPermission: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        // hasAllPermissions runs inside a coroutine on the IO dispatcher, so handle returns true
        // at once. The reply arrives later, on an IO thread rather than the caller's thread.
        CoroutineScope(Dispatchers.IO).launch {
            val permission = HealthConnectManager.getInstance(App.app).hasAllPermissions()
            EvydLog.e2File("HealthCheck", "permission = $permission")
            if (permission) {
                (request.result as ISchemeCallback).onResult(SchemeResponse(true))
            } else {
                (request.result as ISchemeCallback).onResult(SchemeResponse(false))
            }
        }
        return true
    }
}
