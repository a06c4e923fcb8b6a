/*
 * Starts and stops the background location service for a sport session and owns the receiver for
 * its location data broadcasts. setActivityInfo must run before startLocation, because
 * startLocation copies name and id into the start intent. The isStart and registered flags make
 * repeated start or register calls no-ops until stopLocation resets them.
 */
package egnc.moh.obdetia.health

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import com.welvolor.log.EvydLog
import egnc.moh.base.config.EvydEnvironment

class SportLocationCenter {
    private val tag = "SportLocationCenter"
    /**
     * Replaced with a new instance on each registration; unregisterReceiver must pass this same
     * instance.
     */
    private var receiver = BackgroundLocationBroadcastReceiver()
    private var receiverFlags: Int = 0
    private var registered: Boolean = false
    private var name = ""
    private var id = ""
    /**
     * Writes the values to the service's static fields and to SPUtils as well as locally, so they
     * persist beyond this object.
     */
    fun setActivityInfo(name: String, id: String) {
        this.name = name
        this.id = id
        RunningSportBackgroundLocationService.sportName = name
        RunningSportBackgroundLocationService.sportId = id
        SPUtils.getInstance().put(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_NAME, name)
        SPUtils.getInstance().put(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ID, id)
    }
    private var isStart = false
    fun startLocation() {
        if (isStart) {
            return
        }
        isStart = true
        registerReceiver()
        EvydLog.d("location", "startLocation")
        // On API 26+ the service starts in the foreground with name and id extras; the older path
        // sends only the action.
        if (Build.VERSION.SDK_INT >= 26) {
            EvydEnvironment.getApp().startForegroundService(
                Intent(EvydEnvironment.getApp(), RunningSportBackgroundLocationService::class.java)
                    .apply {
                        this.putExtra("name", name)
                        this.putExtra("id", id)
                        this.action = RunningSportBackgroundLocationService.LOCATION_SERVICE_START_ACTION
                    })
        } else {
            EvydEnvironment.getApp().startService(
                Intent(EvydEnvironment.getApp(), RunningSportBackgroundLocationService::class.java)
                    .apply {
                        this.action = RunningSportBackgroundLocationService.LOCATION_SERVICE_START_ACTION
                    }
            )
        }
    }

    private fun registerReceiver() {
        // Keeps register and unregister paired, so the receiver is never registered twice.
        if (registered) return
        registered = true
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app are delivered. Below API 33
        // the platform ignores the flag, and ContextCompat guards the receiver with the app's own
        // signature permission instead.
        receiverFlags = Context.RECEIVER_NOT_EXPORTED
        receiver = BackgroundLocationBroadcastReceiver()
        ContextCompat.registerReceiver(
            EvydEnvironment.getApp(),
            receiver,
            IntentFilter(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ACTION),
            receiverFlags
        )

    }

    private fun unregisterReceiver() {
        if (!registered) return
        registered = false
        EvydEnvironment.getApp().unregisterReceiver(receiver)

    }


    /**
     * Runs unconditionally: unregistering is skipped when nothing is registered, but stopService
     * is still sent.
     */
    fun stopLocation() {
        isStart = false
        unregisterReceiver()
        EvydLog.d("location", "stopLocation")
        EvydEnvironment.getApp().stopService(
            Intent(
                EvydEnvironment.getApp(),
                RunningSportBackgroundLocationService::class.java
            )
        )
    }

}
