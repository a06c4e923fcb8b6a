/*
 * Opens the Health Connect screen from a scheme route. The start is posted to the main looper, so
 * it runs after handle has already returned true, using whatever activity is on top when the post
 * runs.
 */
package egnc.moh.obdetia.scheme

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.web.manager.health.HealthConnectActivity

class OpenHeathConnectPermissionPage : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        Handler(Looper.getMainLooper()).postDelayed({
            ActivityUtils.getTopActivity().startActivity(Intent(ActivityUtils.getTopActivity(), HealthConnectActivity::class.java))
        }, 0)
        return true
    }
}
