/*
 * Runs a service that asks the fused location provider for fine, high-accuracy fixes during a
 * sport session and rebroadcasts each fix inside the app under LOCATION_SERVICE_DATA_ACTION. On
 * Android O and later, onCreate makes it a foreground service with an ongoing notification.
 * onCreate also registers a receiver that re-posts that notification when a language-update
 * broadcast arrives. onStartCommand starts or stops updates according to the intent action, and
 * isStart stops a repeated start from registering twice. The notification title shows the sport
 * name stored in SPUtils, and tapping it opens BHPushActivity with a push message built from the
 * sport id.
 */
package com.welvolor.core.mobile.android.health.activity.track

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.push.BHPushActivity
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.config.GlobalConfig
import org.json.JSONObject

class RunningSportBackgroundLocationService: Service() {

    /**
     * Constants shared with callers and BackgroundLocationBroadcastReceiver; sportName and sportId
     * are mutable companion state, so they outlive a single service instance within the process.
     */
    companion object {
        @JvmStatic
        val tag = "RunningSportBackgroundLocationService"
        @JvmStatic
        val LOCATION_SERVICE_START_ACTION="DTX_LOCATION_SERVICE_START_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_STOP_ACTION="DTX_LOCATION_SERVICE_STOP_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_DATA_ACTION="DTX_LOCATION_SERVICE_DATA_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION="DTX_LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_DATA_NAME="DTX_LOCATION_SERVICE_DATA_NAME"
        @JvmStatic
        val LOCATION_SERVICE_DATA_ID="DTX_LOCATION_SERVICE_DATA_ID"
        @JvmStatic
        val CHANNEL_ID = "BNOTM_SPORT"
        /**
         * Used both as the notification id for startForeground and notify and as the PendingIntent
         * request code, so re-posting replaces the same notification.
         */
        @JvmStatic
        private var NOTIFICATION_ID = 1048849

        var sportName = ""
        var sportId = ""
    }

    /**
     * Set only once startLocation passes its checks, and cleared by stopLocation.
     */
    private var isStart = false
    private var receiverFlags: Int = 0
    private val intentFilter = IntentFilter(LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION)

    /**
     * Re-posts the notification under the same id, so its title and text are read again from
     * resources through ResourceManager.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = EvydEnvironment.getApp().getSystemService(NotificationManager::class.java)
                    notificationManager?.notify(NOTIFICATION_ID, createNotification())
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Q and later the call also passes the location foreground service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, createNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, createNotification())
            }
        }
        // The three-argument registerReceiver overload exists only from O, so older versions fall
        // back to the two-argument form.
        receiverFlags = Context.RECEIVER_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(updateReceiver, intentFilter, receiverFlags)
        } else {
            registerReceiver(updateReceiver, intentFilter)
        }
    }

    fun getApp(): Application {
        return GlobalConfig.getAppConfig().getApplication()
    }

    private fun createNotification(): Notification {
        HealthConfig.logD(tag,"createNotification sportName=$sportName ")
        HealthConfig.logD(tag,"createNotification sportId=$sportId ")

        // sportName is always replaced by the stored value. sportId keeps its current value and
        // reads SPUtils only when it is empty.
        sportName = SPUtils.getInstance().getString(LOCATION_SERVICE_DATA_NAME)

        HealthConfig.logD(tag,"createNotification 2sportName=$sportName ")

        if (sportId.isEmpty()) {
            sportId = SPUtils.getInstance().getString(LOCATION_SERVICE_DATA_ID)
            HealthConfig.logD(tag,"x 2 sportId=$sportId ")
        }

        val builder = NotificationCompat.Builder(getApp(), CHANNEL_ID)
        val title = ResourceManager.getString(getApp(), R.string.dtx_location_notification_title)
        // The title resource is a format string, and sportName fills its placeholder.
        builder.setContentTitle(String.format(title, sportName))
        builder.setContentText(ResourceManager.getString(getApp(), R.string.dtx_location_notification_name))
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.setColor(ContextCompat.getColor(this, com.welvolor.push.R.color.notification_icon_color))
        // Ongoing, so the user cannot swipe the notification away while tracking runs.
        builder.setOngoing(true)
        builder.setContentIntent(createPendingIntent(sportId))
        return builder.build()
    }

    private fun createPendingIntent(sportId: String): PendingIntent {
        var name = "evydbh://page/sport?params={" + "\"" + "id" + "\"" + ":" + "\"" + sportId + "\"" + '}'
        var pushMsg1 = JSONObject()
        var pushMsg2 = JSONObject()
        pushMsg2.put("type", "obdetia")
        pushMsg2.put("name", name)
        pushMsg1.put("displayData", pushMsg2.toString())
        var intent = Intent(EvydEnvironment.getApp(), BHPushActivity::class.java)
        intent.putExtra("push_msg", pushMsg1.toString())
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With a fixed request code, FLAG_UPDATE_CURRENT swaps in the new extras, so a rebuilt
        // notification opens the current sportId. FLAG_IMMUTABLE declares mutability, which
        // Android 12 and later require.
        return PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }


    // Forwards each location fix as a broadcast to BackgroundLocationBroadcastReceiver
    val listener = object : LocationListener {
        override fun onLocationChanged(data: Location) {
            // Setting the package keeps the broadcast inside this app.
            val intent = Intent(LOCATION_SERVICE_DATA_ACTION).apply {
                `package` = packageName
            }
            intent.putExtra("data", data)
            sendBroadcast(intent)
        }
    }

    /**
     * Any other action, or a null intent when the system restarts the service after the default
     * super result, runs neither branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == LOCATION_SERVICE_START_ACTION) {
            startLocation()
        }
        if (intent?.action == LOCATION_SERVICE_STOP_ACTION) {
            stopLocation()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    @SuppressLint("MissingPermission")
    fun startLocation() {
        // Returns silently if already started or if both location permissions are not granted. In
        // the second case isStart stays false, so a later start command can retry.
        if (isStart) {
            return
        }
        if (!PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return
        }
        isStart = true
        val locationClient = LocationServices.getFusedLocationProviderClient(getApp())
        // With a 1000 ms interval, a 1000 ms minimum interval and a 1 m minimum distance, fixes
        // come at most once a second and only after moving at least a metre.
        val request = LocationRequest.Builder(1000)
            .setGranularity(Granularity.GRANULARITY_FINE)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMinUpdateDistanceMeters(1.0F)
            .setMinUpdateIntervalMillis(1000)
            .build()
        // Callbacks run on the main looper, so the listener broadcasts from the main thread.
        locationClient.requestLocationUpdates(
            request,
            listener,
            Looper.getMainLooper())
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removes updates and then unregisters the receiver that onCreate registered.
        stopLocation()

        unregisterReceiver(updateReceiver)
    }

    fun stopLocation() {
        // Removal works by listener reference because the same object was passed to
        // requestLocationUpdates; the call is made even if updates never started.
        isStart = false
        HealthConfig.logD("location","stopLocation-services")
        LocationServices.getFusedLocationProviderClient(getApp()).removeLocationUpdates(listener)
    }
}
