/*
 * Runs a background location service for one tracked activity and receives the locations it
 * broadcasts. setActivityInfo stores the activity name and id in this object, in the service's
 * shared fields and in preferences. startLocation registers a non-exported receiver bound to this
 * center and then starts the service. stopLocation unregisters the receiver and stops the service.
 * The isStart and registered flags make repeated starts and registrations no-ops, and
 * setActivityInfo must run before startLocation for the intent extras to carry real values.
 */
package com.welvolor.core.mobile.android.health.track

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import com.welvolor.core.mobile.android.health.activity.track.BackgroundLocationBroadcastReceiver
import com.welvolor.core.mobile.android.health.activity.track.RunningSportBackgroundLocationService
import com.welvolor.core.mobile.android.health.config.HealthConfig
import egnc.moh.base.config.GlobalConfig

class TrackLocationCenter : LocationCenter() {
    private val tag = TrackLocationCenter::class.java.simpleName
    /**
     * Placeholder receiver with no center attached; registerReceiver replaces it with one bound to
     * this object, and unregisterReceiver removes whichever instance is current.
     */
    private var receiver = BackgroundLocationBroadcastReceiver()
    private var receiverFlags = 0
    private var name: String = ""
    private var id: String = ""
    /**
     * Set by startLocation and cleared only by stopLocation, so a second startLocation before a
     * stop neither re-registers nor restarts the service.
     */
    private var isStart = false
    private var registered = false

    fun setActivityInfo(name: String, id: String) {
        this.name = name
        this.id = id
        // Name and id also go into the service's shared fields and preferences, so the service can
        // read them even when it is started without extras, as the pre-API-26 branch below does.
        RunningSportBackgroundLocationService.sportName = name
        RunningSportBackgroundLocationService.sportId = id
        SPUtils.getInstance().put(
            RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_NAME,
            name
        )
        SPUtils.getInstance().put(
            RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ID,
            id
        )
    }

    fun startLocation() {
        if (isStart) {
            return
        }
        isStart = true
        registerReceiver()
        HealthConfig.logD("location", "startLocation")
        // From API 26 on, a service started while the app may be in the background has to be
        // started with startForegroundService, and that service must then call startForeground
        // within the platform timeout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApp().startForegroundService(
                Intent(
                    getApp(),
                    RunningSportBackgroundLocationService::class.java
                ).apply {
                    putExtra("name", name)
                    putExtra("id", id)
                    action =
                        RunningSportBackgroundLocationService.LOCATION_SERVICE_START_ACTION
                }
            )
        } else {
            getApp().startService(
                Intent(
                    getApp(),
                    RunningSportBackgroundLocationService::class.java
                ).apply {
                    action =
                        RunningSportBackgroundLocationService.LOCATION_SERVICE_START_ACTION
                }
            )
        }
    }

    private fun registerReceiver() {
        if (registered) {
            return
        }
        registered = true
        // A new receiver bound to this center is made on every registration, so it is always the
        // instance passed to unregisterReceiver later.
        receiver = BackgroundLocationBroadcastReceiver(this)
        // Below API 33 the platform ignores the flag, and ContextCompat guards the receiver with
        // the app's own signature permission instead.
        this.receiverFlags = Context.RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(
            getApp(),
            receiver,
            IntentFilter(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ACTION),
            receiverFlags
        )
    }

    @Synchronized
    private fun unregisterReceiver() {
        if (!registered) {
            return
        }
        // The flag is cleared before unregistering, and any exception from the platform is
        // swallowed, so stopLocation still goes on to stop the service.
        registered = false
        try {
            getApp().unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    fun getApp(): Application {
        return GlobalConfig.getAppConfig().getApplication()
    }

    fun stopLocation() {
        // Not guarded by isStart, so calling it when nothing was started only sends another
        // stopService.
        isStart = false
        unregisterReceiver()
        HealthConfig.logD("location", "stopLocation")
        getApp().stopService(
            Intent(getApp(), RunningSportBackgroundLocationService::class.java)
        )
    }
}
