/*
 * Keeps fused high-accuracy location updates running in a foreground service and rebroadcasts each
 * fix inside the app as a LOCATION_SERVICE_DATA_ACTION broadcast carrying the Location under
 * "data". On API 26 and above, onCreate makes the service foreground with an ongoing notification.
 * That notification is built from a sport name and id read from SPUtils. onCreate also registers a
 * receiver that rebuilds the notification when a language-update broadcast arrives. onStartCommand
 * turns start and stop actions into startLocation and stopLocation, with isStart guarding against
 * registering the listener twice. onDestroy stops updates and unregisters the receiver.
 */
package egnc.moh.obdetia.health

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.welvolor.log.EvydLog
import com.welvolor.push.BHPushActivity
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.obdetia.nativeLib.R

import org.json.JSONObject

class RunningSportBackgroundLocationService : Service() {

    /**
     * Action strings are matched in onStartCommand and by the receiver, and one of them is used
     * for the outgoing location broadcasts.
     */
    companion object {
        @JvmStatic
        val LOCATION_SERVICE_START_ACTION = "LOCATION_SERVICE_START_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_STOP_ACTION = "LOCATION_SERVICE_STOP_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_DATA_ACTION = "LOCATION_SERVICE_DATA_ACTION"
        @JvmStatic
        val LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION = "LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION"

        /**
         * Preference keys that createNotification reads to fill the title and the tap route.
         */
        @JvmStatic
        val LOCATION_SERVICE_DATA_NAME = "LOCATION_SERVICE_DATA_NAME"
        @JvmStatic
        val LOCATION_SERVICE_DATA_ID = "LOCATION_SERVICE_DATA_ID"

        @JvmStatic
        val tag = "RunningSportBackgroundLocationService"
        @JvmStatic
        val CHANNEL_ID = "BNOTM_SPORT"
        /**
         * One id serves as the foreground id, as the id notify uses when rebuilding, and as the
         * PendingIntent request code, so every rebuild replaces the same notification and intent.
         */
        @JvmStatic
        private val NOTIFICATION_ID = 1048848

        /**
         * Overwritten on each createNotification call; being in the companion, they hold the
         * values last read by any instance.
         */
        var sportName = ""
        var sportId = ""
    }


    /**
     * True between a startLocation that passed its checks and the next stopLocation.
     */
    private var isStart = false

    override fun onCreate() {
        super.onCreate()
        // Below API 26 the service is never made foreground. A failure here is only logged, and
        // onCreate still goes on to register the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                createNotificationChannel()

                // From API 29 the location foreground type must be declared for location access
                // while in the background.
                if (Build.VERSION.SDK_INT >= 29) { // Android 10 +
                    startForeground(
                        NOTIFICATION_ID,
                        createNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    )
                } else {
                    startForeground(NOTIFICATION_ID, createNotification())
                }
            } catch (e: Exception) {
                EvydLog.d(
                    tag,
                    "RunningSportBackgroundLocationService onCreate error : ${e.message} , ${e.stackTraceToString()}"
                )
            }
        }


        // Set here rather than at declaration, just before the registration that uses it.
        receiverFlags = ContextCompat.RECEIVER_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(updateReceiver, intentFilter, receiverFlags)
        } else {
            registerReceiver(updateReceiver, intentFilter)
        }
    }


    /**
     * Property initializers run at construction, before onCreate, so the filter and receiver exist
     * when onCreate registers them.
     */
    private var receiverFlags = 0
    private val intentFilter = IntentFilter(LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION)
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Posting again under NOTIFICATION_ID replaces the shown notification with one whose
            // resource strings are re-read in the current language.
            if (action == LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION) {
                if (Build.VERSION.SDK_INT >= 26) {
                    val manager = EvydEnvironment.getApp().getSystemService(NotificationManager::class.java)
                    manager?.notify(NOTIFICATION_ID, createNotification())
                }
            }
        }
    }


    /**
     * Reads name and id fresh from SPUtils on every call, so the notification shows whatever was
     * saved last. The title is the location_notification_title format with sportName substituted.
     */
    private fun createNotification(): Notification {
        sportName = SPUtils.getInstance().getString(LOCATION_SERVICE_DATA_NAME)
        sportId = SPUtils.getInstance().getString(LOCATION_SERVICE_DATA_ID)
        EvydLog.d(tag, "createNotification sportName=$sportName ")
        EvydLog.d(tag, "createNotification sportId=$sportId ")
        val builder = NotificationCompat.Builder(EvydEnvironment.getApp(), CHANNEL_ID)
        builder.setContentTitle(
            String.format(
                ResourceManager.getString(
                    EvydEnvironment.getApp(),
                    R.string.location_notification_title
                ), sportName
            )
        )
        builder.setContentText(ResourceManager.getString(EvydEnvironment.getApp(), R.string.location_notification_name))
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.color = ContextCompat.getColor(this, com.welvolor.push.R.color.notification_icon_color)

        builder.setOngoing(true)
        builder.setContentIntent(createPendingIntent(sportId))
        return builder.build()
    }

    private fun createPendingIntent(id: String): PendingIntent {
        val route = "evydbh://page/sport_track?params={\"id\":\"$id\"}"
        val data = JSONObject()
        val displayData = JSONObject()
        displayData.put("type", "obdetia")
        displayData.put("name", route)
        data.put("displayData", displayData.toString())
        // FLAG_UPDATE_CURRENT with a fixed request code makes each rebuild replace the extras of
        // the existing PendingIntent instead of creating another.
        return PendingIntent.getActivity(
            this, NOTIFICATION_ID,
            Intent(
                EvydEnvironment.getApp(),
                BHPushActivity::class.java
            ).also { it.putExtra("push_msg", data.toString()) }.also { it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Runs on every onCreate; creating a channel whose id already exists does not add a second
     * channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "BNOTM SERVICE", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "BNOTM SERVICE"
        val manager = EvydEnvironment.getApp().getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    /**
     * Both actions are checked independently; a null intent or any other action does nothing
     * beyond the default return.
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

    /**
     * Returns silently if updates are already running or if either location permission is not
     * granted. isStart stays false in that case, so a later start can retry.
     */
    fun startLocation() {
        if (isStart) return

        if (!PermissionUtils.isGranted(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) return

        isStart = true

        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(EvydEnvironment.getApp())

        // Asks for an update at most once per second, and only after at least 1 m of movement, at
        // fine granularity. Updates are delivered on the main thread.
        val request = LocationRequest.Builder(1000L)
            .setGranularity(Granularity.GRANULARITY_FINE).setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setMinUpdateDistanceMeters(1f)
            .setMinUpdateIntervalMillis(1000L)
            .build()

        fusedLocationProviderClient.requestLocationUpdates(request, listener, Looper.getMainLooper())
    }

    override fun onDestroy() {
        super.onDestroy()
        stopLocation()
        unregisterReceiver(updateReceiver)
    }

    /**
     * Reached from the stop action and again from onDestroy, so it can run twice. Resetting
     * isStart lets a later start register the listener again.
     */
    fun stopLocation() {
        isStart = false
        EvydLog.d("location", "stopLocation-services")
        val fusedLocationProviderClient =
            LocationServices.getFusedLocationProviderClient(EvydEnvironment.getApp())

        fusedLocationProviderClient.removeLocationUpdates(listener)
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


    /**
     * Each fix is sent as a broadcast limited to this package, with the Location under "data"; the
     * receiver must filter on LOCATION_SERVICE_DATA_ACTION.
     */
    val listener = LocationListener { location ->
        val intent = Intent(LOCATION_SERVICE_DATA_ACTION)
        // Keep location updates inside this app
        intent.setPackage(packageName)
        intent.putExtra("data", location)
        sendBroadcast(intent)
    }

}
