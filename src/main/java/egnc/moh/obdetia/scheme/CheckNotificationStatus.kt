/*
 * Reports to a scheme request whether app notifications are enabled, as status 0 when they are and
 * -1 when they are not.
 */
package egnc.moh.obdetia.scheme

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

class CheckNotificationStatus: IHandler {

    override fun handle(request: RouteRequest): Boolean {
        try {
            val activity = ActivityUtils.getTopActivity()
            val status = if (areNotificationsEnabled(activity)) 0 else -1
            (request.result as ISchemeCallback).onResult(
                SchemeResponse(mapOf("status" to status))
            )
        }catch (e: Throwable){
            e.printStackTrace()
        }
        return true
    }

    private fun areNotificationsEnabled(context: Context): Boolean {
        val manager = NotificationManagerCompat.from(context)
        val isEnable = manager.areNotificationsEnabled()
        EvydLog.d("isNotificationOn", "areNotificationsEnabled:$isEnable")
        return isEnable
    }
}
