/*
 * Opens the Health Connect app through HealthConnectManager, launching from whichever activity
 * ActivityUtils reports as topmost, and sends no reply to the request's callback.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest

import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.obdetia.nativeLib.App

class HealthConnectOpen: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        HealthConnectManager.getInstance(App.app).openHealthConnectApp(ActivityUtils.getTopActivity())
        return true
    }
}
