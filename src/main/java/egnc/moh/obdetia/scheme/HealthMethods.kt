/*
 * Answers Flutter MethodChannel calls about health data: it checks and requests health,
 * activity-recognition and Health Connect permissions, reads today's step count, starts a health
 * sync, and starts route-track uploads. Each handler takes the call's argument map and the
 * MethodChannel.Result to reply to. Blocking work runs in a coroutine on Dispatchers.IO. The reply
 * is then moved back to the main thread through runOnUiThread or Dispatchers.Main, because Flutter
 * expects Result to be answered on the platform thread.
 */
package egnc.moh.obdetia.scheme

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.core.mobile.android.health.model.ActivityData
import com.welvolor.core.mobile.android.health.model.SyncBean
import com.welvolor.core.mobile.android.health.sync.google.GoogleDailyDataSync
import com.welvolor.core.mobile.android.health.track.TrackUploadManager
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.toast.EvydToast
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.manager.health.HealthConnectActivity
import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.ReportHealth
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.scheme.methods.showPermissionDialog
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object HealthMethods {
    /**
     * When googleFitSwitch is off this answers true without checking anything. Otherwise it
     * queries the pop-up permission state off the main thread, logs it and reports it as
     * "checkHealthPermission4Pop", then replies on the main thread.
     */
    fun checkHealthPermission4Pop(params: Map<String, Any?>, result: MethodChannel.Result){
        if (GlobalConfigManager.googleFitSwitch()) {
            CoroutineScope(Dispatchers.IO).launch {
                val rnr = ServiceUtil.hasHealthPermission4Pop()
                EvydLog.d("HealthMethods","checkHealthPermission4Pop's result-->$rnr")
                HealthProvider.getInstance().logReport(
                    mapOf(
                        "name" to "checkHealthPermission4Pop",
                        "success" to rnr
                    )
                )
                runOnUiThread {
                    result.success(rnr)
                }
            }
        } else {
            result.success(true)
        }
    }

    /**
     * This follows the same path as checkHealthPermission4Pop but uses hasHealthPermission. The
     * logReport entry is named "checkHealthPermission", so the two checks can be told apart.
     */
    fun checkHealthPermission(params: Map<String, Any?>, result: MethodChannel.Result){
        if (GlobalConfigManager.googleFitSwitch()) {
            CoroutineScope(Dispatchers.IO).launch {
                val rnr = ServiceUtil.hasHealthPermission()
                EvydLog.d("HealthMethods","checkHealthPermission's result-->$rnr")
                HealthProvider.getInstance().logReport(
                    mapOf(
                        "name" to "checkHealthPermission",
                        "success" to rnr
                    )
                )
                runOnUiThread {
                    result.success(rnr)
                }
            }
        } else {
            result.success(true)
        }
    }

    fun checkActivityPermission(params: Map<String, Any?>, result: MethodChannel.Result){
        // This replies synchronously on the calling thread with the current recognition-permission
        // state and never prompts the user.
        result.success(ServiceUtil.hasRecognition())
    }

    fun requestActivityPermission(params: Map<String, Any?>, result: MethodChannel.Result){
        // When the permission is already held, the reply is true at once and no dialog is shown.
        if (ServiceUtil.hasRecognition()) result.success(ServiceUtil.hasRecognition())
        else showPermissionDialog(
            mapOf("type" to "activity"),
            object : MethodChannel.Result {
                override fun success(data: Any?) {
                    if (data == true) {//用户点击了同意
                        // The system prompt only runs after the user agrees in the explanatory
                        // dialog. Any denial, including a permanent one, makes isAllGranted false,
                        // so Flutter gets only a yes or no.
                        PermissionUtils.permission("android.permission.ACTIVITY_RECOGNITION")
                            .callback { isAllGranted,
                                        granted, deniedForever, denied ->
                                result.success(isAllGranted)
                            }
                            .request()
                    } else {//用户点击了取消
                        result.success(false)
                    }
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }

                override fun notImplemented() {

                }

            }
        )

    }

    fun syncHealthDataByHome(params: Map<String, Any?>, result: MethodChannel.Result){
        // Each of the three settings is overwritten only when its key holds a Number; a missing
        // key or a non-numeric value keeps the current value. For example, 300.7 becomes 300
        // through toInt.
        try {
            gloablLoopInterval =
                (params["global_loop_interval"] as? Number)?.toInt() ?: gloablLoopInterval
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            trackReportInterval =
                (params["track_report_interval"] as? Number)?.toInt() ?: trackReportInterval
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            androidTrackGPSAccuracy =
                (params["android_track_gps_accuracy"] as? Number)?.toInt() ?: androidTrackGPSAccuracy
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The health report is started and null is returned at once, so the reply says nothing
        // about whether the sync succeeded.
        ReportHealth.getInstance()
            .reportHealthData()
        result.success(null)
    }

    fun checkHealthConnect(params: Map<String, Any?>, result: MethodChannel.Result){
        // The availability status is computed on the caller's thread and passed to Flutter
        // unchanged.
        val availabilityStatus = HealthConnectManager.getInstance(App.app).checkAvailabilityStatus()
        result.success(availabilityStatus)
    }

    fun getCurrentSteps(params: Map<String, Any?>, result: MethodChannel.Result){
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The calendar is set back to local midnight today. At 15:20, for example, the
                // sync covers 00:00:00.000 up to the current millisecond.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                // Only the SyncBean class is checked at run time because of type erasure. A
                // payload of the wrong type throws when steps is read, which still happens inside
                // this try.
                val dailySteps = GoogleDailyDataSync().syncDaily(calendar.timeInMillis, System.currentTimeMillis()) as SyncBean<ActivityData>

                CoroutineScope(Dispatchers.Main).launch {
                    // When there is no data, steps falls back to 0, so Flutter always receives a
                    // map under the key "data".
                    result.success(mapOf("data" to (dailySteps.data?.steps ?: 0L)))
                }
            } catch (e : Exception){
                EvydLog.e("getCurrentSteps", ExceptionUtils.convert(e))
                // On any failure the count is reported as 0 instead of an error, so Flutter cannot
                // tell a failure apart from a day with no steps.
                CoroutineScope(Dispatchers.Main).launch {
                    result.success(mapOf("data" to 0))
                }
            }
        }
    }

    fun shouldShowHCPermissionTipNative(params: Map<String, Any?>, result: MethodChannel.Result){
        val sp = App.app.getSharedPreferences(
            "sp_config_common",
            Context.MODE_PRIVATE
        )
        // A missing key defaults to 0. The tip is shown only while the deny counter is 0: a count
        // of 0 gives true, and 1 or more gives false.
        val tips = sp.getInt("sp_key_common_hc_permission_deny_times", 0)
        EvydLog.d("shouldShowHCPermissionTipNative", "_showHealthConnectPermissionDialog denyTimes->$tips")

        result.success(tips < 1)
    }

    fun autoTrackReport(params: Map<String, Any?>, result: MethodChannel.Result){
        val recordId = params["recordId"]
        val taskName = params["taskName"]
        val routePoints = params["routePoints"]
        val latestDeviceUploadTs = params["latestDeviceUploadTs"]
        // The reply goes out before any check, so Flutter is never told whether tracking actually
        // started.
        result.success(null)

        // An upload that is already running is left untouched, and the new request is only logged.
        if (TrackUploadManager.getInstance().isStart()) {
            EvydLog.e("autoTrackReport", " is Running $recordId,$taskName,$latestDeviceUploadTs")
            return
        }

        // Both fine and coarse location must be granted. If not, nothing starts and the request is
        // only logged.
        if (!PermissionUtils.isGranted(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )) {
            EvydLog.e("autoTrackReport", "  location permission diend $recordId,$taskName,$latestDeviceUploadTs")
            return
        }

        if (recordId != null
            && taskName != null
            && recordId.toString().isNotEmpty()
            && taskName.toString().isNotEmpty()
            && latestDeviceUploadTs != null
            && latestDeviceUploadTs is Number
        ) {//打卡数据正常时
            val trackUploadManager = TrackUploadManager.getInstance()
            // stop() comes before the history, activity info and timestamp are replaced, and
            // start() runs only after all three are set.
            trackUploadManager.stop()
            try {
                // A routePoints value that is not a list throws here. The upload then carries on
                // with no history, and the error is written to the log file.
                trackUploadManager.setHistory(routePoints as List<List<List<Double>>>?)
            } catch (e: java.lang.Exception) {
                trackUploadManager.setHistory(null)
                EvydLog.e2File(trackUploadManager.tag, ExceptionUtils.convert(e))
            }
            trackUploadManager.setActivityInfo(taskName.toString(), recordId.toString())
            // The timestamp may arrive as a Double, and toLong drops any fractional part.
            trackUploadManager.updateLatestDeviceUploadTs(latestDeviceUploadTs.toLong())
            trackUploadManager.start()

        }
    }

    fun requestHealthConnectPermissions(params: Map<String, Any?>, result: MethodChannel.Result){
        // Posting with zero delay opens the Health Connect screen on a later main-loop pass. The
        // true reply below therefore only means the screen was requested, not that permissions
        // were granted.
        Handler(Looper.getMainLooper()).postDelayed({
            ActivityUtils.getTopActivity().startActivity(
                Intent(
                    ActivityUtils.getTopActivity(),
                    HealthConnectActivity::class.java
                )
            )
        }, 0)
        result.success(true)
    }
    fun checkHealthConnectPermissions(params: Map<String, Any?>, result: MethodChannel.Result){
        // The Health Connect permission lookup runs on IO, and its result is sent back on the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            val allPermissions =
                HealthConnectManager.getInstance(App.app).hasAllPermissions()
            runOnUiThread {
                result.success(allPermissions)
            }
        }
    }
    fun updateHealthConnect(params: Map<String, Any?>, result: MethodChannel.Result){
        HealthConnectManager.getInstance(App.app).getHealApk()
        // true is returned as soon as getHealApk returns, whatever that call did.
        result.success(true)
    }
    fun requestHealthPermission(params: Map<String, Any?>, result: MethodChannel.Result){
        ServiceUtil.requestHealthPermission { allow, error ->
            var tip: String? = Router.getContext()?.let { context ->
                ResourceManager.getString(
                    context, R.string.google_service_not_available)
            }
            // This fixed English text is used when Router has no context or the resource lookup
            // gives null.
            if (tip == null) tip = "Google Mobile Service is not available in your device. Please check device compatibility."
            HealthProvider.getInstance().logReport(
                mapOf(
                    "name" to "requestHealthPermission",
                    "success" to allow
                )
            )
            // The reply is sent first. The denial log entry and the toast follow, so they do not
            // delay Flutter's answer.
            runOnUiThread {
                result.success(allow)
            }
            if (!allow) {
                // Denials are logged as a toast event on the "Access to Health" page, with the tip
                // text as the log message.
                val tmp: MutableMap<String, Any> = java.util.HashMap()
                tmp["pageId"] = "Access to Health"
                tmp["cTitle"] = "toast"
                LogReportUtils.getInstance().addDefaultLog(tip, tmp, java.util.HashMap<String, Any>())
                EvydToast.showLong(tip)
            }
        }
    }

    private fun runOnUiThread(task: () -> Unit) {
        // When already on the main thread, the task runs at once instead of being queued. Calls
        // from IO threads are posted to a new main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.invoke()
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                task.invoke()
            }
        }
    }
}
