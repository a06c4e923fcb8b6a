/*
 * Answers a scheme request with whether device location is switched on. It reads the state from
 * the system LocationManager and reports it through HealthProvider. It then replies on the
 * request's ISchemeCallback: a SchemeResponse of 0 when location is on, or an error of -1 with
 * "disabled" when it is off. An exception while reading is logged and then falls through to that
 * same error reply.
 */
package egnc.moh.obdetia.scheme

import android.content.Context
import android.location.LocationManager
import android.os.Build

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.health.net.HealthProvider

/**
 * 查询系统定位功能的状态是否可用
 */
class HealthCheckSystemLocation : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        LogReportUtils.getInstance().addDefaultLog("HealthCheckSystemLocation", emptyMap<String, Any>(), emptyMap<String, Any>())
        try {
            val locationManager =
                EvydEnvironment.getApp().getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // 获取定位功能的状态
            val isLocationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }
            HealthProvider.getInstance().logReport(mapOf("name" to "HealthCheckSystemLocation", "success" to isLocationEnabled))
            if (isLocationEnabled) {
                (request.result as ISchemeCallback).onResult(SchemeResponse(0))
                return true
            }
        } catch (e: Exception) {
            LogReportUtils.getInstance()
                .addDefaultLog("CheckSystemLocation", emptyMap<String, Any>(), mutableMapOf<String, Any>("exception" to ExceptionUtils.convert(e)))
        }
        (request.result as ISchemeCallback).onError(-1, "disabled")
        return true
    }

}
