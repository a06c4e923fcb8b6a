/*
 * Checks and requests health-data permissions, choosing between Google Fit and Health Connect by
 * GlobalConfigManager.googleFitSwitch(). requestHealthPermission first runs hasHealthPermission on
 * the IO dispatcher and reports success at once if it passes. Otherwise, on the main thread, it
 * secures ACTIVITY_RECOGNITION and then opens FitPermissionActivity. The answer comes back through
 * a ResponseObservable observer registered under a fixed key and removed after its first answer.
 * Results reach the caller as a (granted, code) pair, with "0" for success, "-10009" for missing
 * Google services, "-10001" for denied recognition, or error text.
 */
package egnc.moh.base.web.manager.health

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ServiceUtil {
    const val Sport_Channel = "Sport"

    const val Action_Sport_Stop = "egnc.moh.obdetia.nativeLib.healthfit.sport.stop"

    const val Action_Sport_Update = "egnc.moh.obdetia.nativeLib.healthfit.sport.update"


    const val MODE_START_RESUME = 0
    const val MODE_PAUSE = 1
    const val MODE_STOP = 2
    const val MODE_UPDATE = 3


    /**
     * Returns a FitnessOptions object that describes the data that the app requires
     * access to.
     */
    @JvmStatic
    fun getFitnessOptions(): FitnessOptions {
        return GoogleFitStepCounter.fitnessOptions
    }


    @JvmStatic
    fun getGoogleAccount(): GoogleSignInAccount {
        return GoogleFitStepCounter.getGoogleAccount()
    }

    /**
     * Returns true if the user has authenticated with Google Fit and all
     * required permissions have been granted.
     */
    fun hasHealthPermissionFit(): Boolean {
        // Consults only the Google Fit path, whatever googleFitSwitch returns; activity
        // recognition must be granted before OAuth approval is even checked.
        if (!hasRecognition()) {
            return false
        }
        return GoogleFitStepCounter.oAuthPermissionsApproved()
    }

    /**
     * 弹窗前检查健康权限
     */
    @JvmStatic
    suspend fun hasHealthPermission4Pop(): Boolean {
        EvydLog.d2File(
            "hasHealthPermission4Pop",
            "permission check start.."
        )
        // When the switch is on, Google Fit decides; otherwise Health Connect's hasAllPermissions
        // answers alone.
        if (GlobalConfigManager.googleFitSwitch()) {
            if (!hasRecognition()) {
                return false
            }
            val checkResult = GoogleFitStepCounter.oAuthPermissionsApproved()
            EvydLog.d2File(
                "hasHealthPermission4Pop",
                "google fit's checkResult:$checkResult"
            )
            return checkResult
        } else {
            // The async block runs in a fresh IO scope and the caller suspends on await until
            // Health Connect answers.
            return CoroutineScope(Dispatchers.IO).async {
                HealthConnectManager.getInstance(EvydEnvironment.getApp()).hasAllPermissions()
            }.await()
        }
    }


    /**
     * 获取是否有健康权限，供内部调用，不可作为确认有权限根源依据
     * 与 hasHealthPermission4Pop的区别：Google Fit 下还会读取数据确认
     */
    @JvmStatic
    suspend fun hasHealthPermission(): Boolean {
        // Same Health Connect check as hasHealthPermission4Pop; only the Google Fit branch below
        // adds a real data read.
        if (!GlobalConfigManager.googleFitSwitch()) {
            return CoroutineScope(Dispatchers.IO).async {
                HealthConnectManager.getInstance(EvydEnvironment.getApp()).hasAllPermissions()
            }.await()
        }
        //done by google fit
        if (!hasRecognition()) {
            return false
        }

        val fromSdk = GoogleFitStepCounter.oAuthPermissionsApproved()
        // Without OAuth approval there is no point reading history, so the check stops here.
        if (fromSdk != true) return false

        // With permissions approved, Google Fit is treated as usable only if a history read
        // succeeds and returns data.
        return readDataStatus()
    }

    /**
     * 获取data，判断下有无异常
     */
    private suspend fun readDataStatus(): Boolean {
        var days = 0
        return try {
            days = GlobalConfigManager.googleFitPermissionDataDays()
            EvydLog.d(
                "readDataStatus",
                "googleFitPermissionDataDays is $days"
            )
            // A configured day count of zero or less turns the read check off and counts as
            // granted.
            if (days <= 0) return true

            // The window ends now and starts days × 86,400,000 ms earlier, e.g. days = 7 goes back
            // 604,800,000 ms; 86400 * days is multiplied as Int before the Long step, so it stays
            // exact while days is below 24856.
            val request = getRequest(
                System.currentTimeMillis() - 86400 * days * 1000L,
                System.currentTimeMillis()
            )

            val readClient = Fitness.getHistoryClient(EvydEnvironment.getApp(), getGoogleAccount())
            val readTask = readClient.readData(request)

            // Any exception raised while building the client or reading lands in the catch below,
            // which reports false.
            val readResult = readTask.await()
            EvydLog.d(
                "readDataStatus",
                "get " + days + " 's data result count is : " + readResult.buckets.size
            )
            // At least one bucket means the read worked; an empty history in the window returns
            // false just like a failure.
            return if (readResult.buckets.size > 0) true else false
        } catch (e: Throwable) {
            e.printStackTrace()
            // Failures are also sent to the event log with the converted exception before
            // returning false.
            LogReportUtils.getInstance().addDefaultLog(
                "appLog", "native", mapOf(
                    Pair("name", "readDataStatus"),
                    Pair("exception", ExceptionUtils.convert(e))
                ),
                emptyMap<String, Any>()
            )

            EvydLog.e("Util", "readDataStatus error", e)
            return false
        }
    }

    /**
     * Reads calories, step deltas and distance deltas over [startTime, endTime] in milliseconds,
     * grouped into buckets by activity type.
     */
    fun getRequest(startTime: Long, endTime: Long): DataReadRequest {
        val request = DataReadRequest.Builder()
            .read(DataType.TYPE_CALORIES_EXPENDED)
            .read(DataType.TYPE_STEP_COUNT_DELTA)
            .read(DataType.TYPE_DISTANCE_DELTA)
            .bucketByActivityType(1, TimeUnit.DAYS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()
        return request
    }


    @JvmStatic
    fun hasRecognition(): Boolean {
        // Below Android Q, ACTIVITY_RECOGNITION is not a runtime permission, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(
            EvydEnvironment.getApp(),
            Manifest.permission.ACTIVITY_RECOGNITION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 仅当Google服务缺失、需要更新、被禁用或无效时判定为不可用
     */
    fun isGMSAvailable(): Boolean {
        val result = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(EvydEnvironment.getApp())
        // Only these four results count as unavailable; e.g. SUCCESS or any other code returns
        // true.
        return result != ConnectionResult.SERVICE_MISSING
                && result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                && result != ConnectionResult.SERVICE_DISABLED
                && result != ConnectionResult.SERVICE_INVALID
    }

    /**
     * The callback can run on the IO thread (already granted) or the main thread (request flows).
     */
    fun requestHealthPermission(callback: (Boolean, String) -> Unit) {
        if (!isGMSAvailable()) {
            EvydLog.d2File(
                "FitNavigationActivity",
                "isGMSAvailable = false"
            ) //-10001 : 用户拒绝, -10009 : google服务不可用
            callback(false, "-10009")
            return
        }

        // Registers the one-shot result observer before opening the activity so its answer cannot
        // be missed; the lambda's value is postDelayed's Boolean.
        val requestGoogle: () -> Boolean = {
            ResponseObservable.getInstance().addObserver(
                "FitPermissionActivity_286261520",
                object : ISchemeCallback {
                    override fun onError(code: Int, eror: Any?) {
                        EvydLog.d2File(
                            "FitNavigationActivity",
                            "requestGoogle = false"
                        )
                        // Errors report false with the error's text, or "-1" when it is null.
                        callback(false, (eror?.toString() ?: "-1"))

                        //移除监听
                        ResponseObservable.getInstance().removeObserver(
                            "FitPermissionActivity_286261520",
                            this
                        )
                    }

                    override fun onResult(schemeResponse: SchemeResponse) {
                        EvydLog.d2File(
                            "FitNavigationActivity",
                            "requestGoogle = ${schemeResponse.data == true}"
                        )
                        // Only a Boolean true in data grants; any other value reports false with
                        // code "0".
                        callback((schemeResponse.data == true), "0")

                        //移除监听
                        ResponseObservable.getInstance().removeObserver(
                            "FitPermissionActivity_286261520",
                            this
                        )
                    }
                },
            )

            EvydLog.d2File("FitNavigationActivity", "requestGoogle FitPermissionActivity")

            /**
             * Android T 及以上延迟 300ms 再打开授权页
             */
            Handler(Looper.getMainLooper()).postDelayed({
                // When the delay ends, nothing is started if the top activity is gone or
                // finishing.
                ActivityUtils.getTopActivity()?.also {
                    if (ActivityUtils.getTopActivity() == null || ActivityUtils.getTopActivity().isFinishing) return@postDelayed
                    ActivityUtils.getTopActivity()?.startActivity(
                        Intent(
                            it,
                            FitPermissionActivity::class.java
                        )
                    )
                }
            }, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 300L else 0L)
        }

        // Runs on the main thread so the runtime permission dialog and activity start happen
        // there.
        val checkRecognition: () -> Any = {
            //android Q, check ACTIVITY_RECOGNITION
            if (hasRecognition()) {
                EvydLog.d2File("FitNavigationActivity", "requestGoogle = ")
                requestGoogle.invoke()
            } else {
                EvydLog.d2File("FitNavigationActivity", "permission ACTIVITY_RECOGNITION ")
                // When runningQOrLater is false, recognition is not requested and the Google flow
                // opens directly.
                if (GoogleFitStepCounter.runningQOrLater) {
                    PermissionUtils.permission(Manifest.permission.ACTIVITY_RECOGNITION)
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                EvydLog.d2File(
                                    "FitNavigationActivity",
                                    " ACTIVITY_RECOGNITION  true"
                                )
                                requestGoogle.invoke()
                            }

                            override fun onDenied() {
                                EvydLog.d2File(
                                    "FitNavigationActivity",
                                    " ACTIVITY_RECOGNITION  false"
                                )
                                // Denial ends the flow with "-10001" without opening the Google
                                // permission page.
                                callback(false, "-10001")
                            }

                        })
                        .request()
                } else {
                    requestGoogle.invoke()
                }
            }
        }

        // hasHealthPermission may read Fit history, so it runs on IO; only the request flow
        // switches to Main.
        CoroutineScope(Dispatchers.IO).launch {
            if (hasHealthPermission()) {
                EvydLog.d2File("FitNavigationActivity", "hasHealthPermission = true")
                callback(true, "0")
            } else {
                withContext(Dispatchers.Main) {
                    checkRecognition.invoke()
                }
            }
        }
    }
}
