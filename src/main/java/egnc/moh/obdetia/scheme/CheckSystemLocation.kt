/*
 * Tells a scheme request whether device location is on. It answers success with true when location
 * is on, and error -1 with no message when it is off or the check throws. Each outcome is written
 * to the log file under the tag.
 */
package egnc.moh.obdetia.scheme

import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.config.GlobalConfig
import egnc.moh.base.utils.ExceptionUtils

class CheckSystemLocation: IHandler {

    val tag = "HealthCheckSystemLocation"

    override fun handle(request: RouteRequest): Boolean {
        try {
            val locationManager = GlobalConfig.getAppConfig().getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // 判断当前系统版本SDK是否大于等于9.0
            val locationEnable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android 9 on, the overall location switch is read. Older versions look only
                // at the GPS provider, so there network-only location counts as off.
                locationManager.isLocationEnabled
            }else {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }

            EvydLog.e2File(tag,"$tag = $locationEnable")
            if (locationEnable){
                (request.result as ISchemeCallback).onResult(SchemeResponse(true))
            }else{
                (request.result as ISchemeCallback).onError(-1,null)
            }
        }catch (e: Exception){
            EvydLog.e2File(tag,ExceptionUtils.convert(e))
            (request.result as ISchemeCallback).onError(-1,null)
        }
        return true
    }
}
