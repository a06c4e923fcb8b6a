/*
 * Resumes a tracked workout that the server reports as still running, pushes the current activity
 * name to the background location service, and registers that service's notification channel.
 * resumeTrack fetches the last activity from HealthProvider and picks one of two upload managers
 * by routineType. It loads the chosen manager with the route points, name, record id and last
 * upload time, then starts it. updateSportNotification acts only while TrackUploadManager is
 * started: it stores the name through SPUtils and then sends an update broadcast.
 */
package com.welvolor.core.mobile.android.health.delegate

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.blankj.utilcode.util.SPUtils
import android.content.Intent
import com.welvolor.core.mobile.android.health.activity.track.RunningSportBackgroundLocationService
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.newtrack.NewTrackUploadManager
import com.welvolor.core.mobile.android.health.track.TrackUploadManager
import egnc.moh.base.config.GlobalConfig

/**
 * 轨迹运动工具类
 */
object TrackSportUtil {

    /**
     * 恢复轨迹运动
     */
    @JvmStatic
    fun resumeTrack() {
        val tag = "resumeTrack"
        // Asks for the activity with wasLast = "Y"; a null response or null data ends the callback
        // with no change.
        HealthProvider.getInstance().getActivityDetail(wasLast = "Y") {
            val data = it?.data ?: return@getActivityDetail
            HealthConfig.logE(tag, "status = ${data.status },${data.movementStatus}")
            // movementStatus is a nullable Boolean compared with true, so a null value counts as
            // not moving and nothing resumes.
            if (data.status == "ongoing" && data.movementStatus == true) {
                    // A null, blank or "bndtx" routineType uses TrackUploadManager; any other
                    // value uses NewTrackUploadManager.
                    if(data.routineType.isNullOrBlank()||data.routineType=="bndtx"){
                        val vm = TrackUploadManager.getInstance()
                        HealthConfig.logE(tag, "isStart = ${vm.isStart()}")
                        // A manager that is already running is left as is, so its live state is
                        // not replaced by server data.
                        if (vm.isStart()) return@getActivityDetail
                        vm.stop()
                        vm.setHistory(data.routePoints)
                        vm.setActivityInfo(data.name ?: "", data.recordId ?: "")
                        // With no server timestamp, the current time is used, so the manager
                        // counts from the moment of resuming.
                        vm.updateLatestDeviceUploadTs(
                                data.latestDeviceUploadTs ?: System.currentTimeMillis()
                        )
                        vm.start()
                    }else{
                        val vm = NewTrackUploadManager.getInstance()
                        HealthConfig.logE(tag, "isStart = ${vm.isStart()}")
                        // The same rule applies as for the other manager: a running instance is
                        // never reloaded.
                        if (vm.isStart()) return@getActivityDetail
                        vm.stop()
                        vm.setHistory(data.routePoints)
                        vm.setActivityInfo(data.name ?: "", data.recordId ?: "")
                        vm.updateLatestDeviceUploadTs(
                            data.latestDeviceUploadTs ?: System.currentTimeMillis()
                        )
                        vm.start()
                    }

            }
        }
    }

    /**
     * 更新运动通知
     */
    @JvmStatic
    fun updateSportNotification() {
        val vm = TrackUploadManager.getInstance()
        // Only TrackUploadManager's state is checked here.
        if (!vm.isStart()) {
            return
        }
        HealthConfig.logE("TrackSportUtil", "updateSportNotification---->")
        HealthProvider.getInstance().getActivityDetail {
            // Nothing is stored or broadcast when the response, its data or its name is null.
            it?.data?.name?.let {
                SPUtils.getInstance().put(RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_NAME, it)
                val context = GlobalConfig.getAppConfig().getApplication()
                val intent = Intent(RunningSportBackgroundLocationService.LOCATION_SERVICE_UPDATE_LANGUAGE_ACTION)
                // setPackage limits delivery to receivers in this app's own package.
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
            }
        }
    }

    /**
     * 创建通知渠道
     */
    @JvmStatic
    fun createNotificationChannel() {

        // Notification channels exist only from API 26; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(RunningSportBackgroundLocationService.CHANNEL_ID, "ROUTINES SERVICE", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "ROUTINES SERVICE"
            }
            val context = GlobalConfig.getAppConfig().getApplication()
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            // Android keeps one channel per ID, so repeated calls with the same CHANNEL_ID do not
            // create duplicates.
            notificationManager?.createNotificationChannel(channel)
        }
    }


}
