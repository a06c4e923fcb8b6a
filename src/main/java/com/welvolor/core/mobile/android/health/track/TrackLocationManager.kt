/*
 * Adds location handling to TrackDataChangedManager. A private listener takes fixes from the
 * LocationCenter, drops some of them, appends the rest to uploadData, stores the speed in km/h and
 * notifies data listeners. App foreground and background events are watched too. Without
 * background location permission (checked only on API 33+), fixes within 3000 ms of returning to
 * the foreground are ignored, and the return starts a new line. The first accepted fix after start
 * triggers one immediate upload. Server history is kept from setHistory until stop clears it.
 */
package com.welvolor.core.mobile.android.health.track

import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.google.android.gms.maps.model.LatLng
import egnc.moh.base.config.GlobalConfig
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * 基于位置更新和统计的UploadManager
 * 负责管理与位置相关的数据
 * 以及提供一套统一回调接口和业务逻辑
 */
abstract class TrackLocationManager(
    locationCenter: LocationCenter,
    delayInit: Long,
    period: Long
) :
    TrackDataChangedManager(locationCenter, delayInit, period), Utils.OnAppStatusChangedListener {

    /**
     * Window in milliseconds after the app returns to the foreground during which fixes are
     * dropped, unless background location permission is held.
     */
    private val limitOfAppLocationTime = 3000

    /**
     * Zero means the app has not come to the foreground since start, and then every fix counts as
     * valid.
     */
    private var appForegroundTime = 0L

    /**
     * Null means no history has been set this session. Only the first setHistory call fills it,
     * and stop sets it back to null.
     */
    private var historyData: ArrayList<List<LatLng>>? = null

    /**
     * When no history is set, a new empty list is returned and not stored.
     */
    fun getHistory() = historyData ?: arrayListOf()

    /**
     * Each history line is a list of points, [lng, lat] or [lng, lat, time]; index 1 becomes
     * latitude and index 0 longitude. For example, [116.4, 39.9, 1000] with an earliest local time
     * of 2000 becomes LatLng(39.9, 116.4). Points of any other size are dropped, empty lines are
     * skipped, and a line filtered down to nothing is still added as an empty list.
     */
    fun setHistory(history: List<List<List<Double>>>?) {
        HealthConfig.logE(tag, "receivedHistory :" + GsonUtils.toJson(history))
        HealthConfig.logE(tag, "currentHistory :" + GsonUtils.toJson(historyData))
        if (historyData != null) {
            return
        }
        // earliest locally recorded point time; history points before it are kept
        var timeMax = Long.MAX_VALUE
        // pair.first is the point's time; values of zero or less are ignored. With no local
        // points, timeMax stays Long.MAX_VALUE, so every timed history point is kept.
        for (arr in uploadData.lines) {
            for (pair in arr) {
                if (pair.first > 0) {
                    timeMax = min(pair.first, timeMax)
                }
            }
        }
        HealthConfig.logE(tag, "local record location = " + GsonUtils.toJson(uploadData.lines))
        if (history == null) {
            // A null history still sets an empty list, so later calls this session return early.
            historyData = arrayListOf()
        } else {
            historyData = arrayListOf()
            for (item in history) {
                if (item.isNotEmpty()) {
                    val locations: List<List<Double>> = item.filter {
                        if (it.size == 3) {
                            it[2] < timeMax
                        } else if (it.size == 2) {
                            true
                        } else {
                            false
                        }
                    }
                    HealthConfig.logE(tag, "final history = " + GsonUtils.toJson(locations))
                    historyData!!.add(locations.map {
                        LatLng(it[1], it[0])
                    })
                }
            }
        }
    }

    override fun stop() {
        super.stop()
        historyData = null
    }

    override fun start() {
        // The flag is armed before super.start, so the first accepted fix of a session uploads
        // right away.
        forceUploadByLocationUpdate = true
        appForegroundTime = 0L
        super.start()
    }

    override fun registerLocationListener() {
        mLocationCenter.addListener(locationCenter)
        // The location listener and the app status listener are added together and removed
        // together in unregisterLocationListener.
        AppUtils.registerAppStatusChangedListener(this)
    }

    override fun unregisterLocationListener() {
        mLocationCenter.removeListener(locationCenter)
        AppUtils.unregisterAppStatusChangedListener(this)
    }

    override fun onBackground(activity: Activity?) {
        HealthConfig.logE(tag, "app go background")
    }

    private val hasBackgroundLocationPermission get() = (Build.VERSION.SDK_INT < 33) || GlobalConfig.getAppConfig().getApplication().checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED

    override fun onForeground(activity: Activity?) {
        HealthConfig.logE(tag, "app go foreground permission =  " + hasBackgroundLocationPermission)
        // The time is recorded even when tracking is not running, so the window is measured from
        // the latest return to the foreground.
        appForegroundTime = System.currentTimeMillis()
        if (!isStart()) {
            return
        }
        if (!hasBackgroundLocationPermission) {
            // Without background permission, fixes may have been missed while the app was in the
            // background, so later points begin a new line and are not joined to the previous one.
            uploadData.newLine()
        }
    }

    val lastLocation: Location?
        get() = uploadData.getLastLocation()

    /**
     * 获取打点的List
     */
    val locations: List<List<Location>>
        get() {
            // Builds a new list on each read: the lines of uploadData with their timestamps
            // dropped.
            val result: MutableList<List<Location>> = arrayListOf()
            for (item in uploadData.lines) {
                val line = item.map { pair ->
                    pair.second
                }
                result.add(line)
            }
            return result
        }

    var forceUploadByLocationUpdate = false

    /**
     * Fails at once through the callback when stopped or paused. Otherwise upload runs on the
     * executor, off the caller's thread.
     */
    private fun uploadByLocation(callback: UploadDataCallback?) {
        if (isStop() || isPause()) {
            callback?.onFailure()
            return
        }
        HealthConfig.logE(tag, "uploadByLocation")
        mExecutorService.execute {
            upload(callback)
        }
    }

    private fun formatDate(date: Long = System.currentTimeMillis()): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSSZ", Locale.getDefault()).format(Date(date))
    }

    private val locationCenter = object : LocationChangedListener {
        override fun onLocationChanged(location: Location, source: String) {
            // Example without permission: foreground at 10000 ms, a fix at 12000 gives 2000 ≤ 3000
            // and is dropped, while a fix at 13500 gives 3500 and is kept.
            val valid = hasBackgroundLocationPermission || (appForegroundTime <= 0L || (System.currentTimeMillis() - appForegroundTime) > limitOfAppLocationTime)

            HealthConfig.logE(tag, "[$source]onLocationChanged(valid:$valid) = time(${formatDate(appForegroundTime)}/${formatDate()})(${location.latitude},${location.longitude})")
            if (!valid) {
                return
            }
            // Locked on uploadData because upload reads it from the executor thread.
            synchronized(uploadData) {
                uploadData.addLocation(location)
                if (location.hasSpeed() && location.speed > 0) {
                    // m/s times 3.6 gives km/h, so 2.5 m/s is stored as 9.0. A missing or zero
                    // speed is stored as 0.0.
                    uploadData.speed = (location.speed * 3.6)
                } else {
                    uploadData.speed = 0.0
                }
            }
            if (forceUploadByLocationUpdate) {
                // Cleared before scheduling, so later fixes do not queue further uploads, even
                // before this one finishes.
                forceUploadByLocationUpdate = false
                uploadByLocation(object : UploadDataCallback {
                    override fun onSuccess() {
                        forceUploadByLocationUpdate = false
                    }

                    override fun onFailure() {
                        forceUploadByLocationUpdate = false
                    }
                })
            }
            // Sent after every accepted fix, with the latest speed and display distance.
            notifyDataChanged(null, uploadData.speed, uploadData.getDisplayDistance())
        }
    }
}
