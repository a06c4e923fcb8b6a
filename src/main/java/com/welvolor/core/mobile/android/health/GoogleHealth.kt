/*
 * Wraps Play services availability checks, the activity-recognition runtime permission and Google
 * Fit or Health Connect permission checks in a static object that Java can call.
 * requestHealthPermission is the entry point. It rejects devices without usable Play services.
 * When googleFitSwitch is on, it makes sure ACTIVITY_RECOGNITION is granted, then opens
 * FitPermissionActivity and waits for its result through ResponseObservable; otherwise it asks
 * ServiceUtil on an IO coroutine. The session and history clients are built again on every access
 * from the application and the account for fitnessOptions, and application is read once at object
 * init, so GlobalConfig must be ready before first use.
 */
package com.welvolor.core.mobile.android.health

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.ActivityCompat

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.HistoryClient
import com.google.android.gms.fitness.SessionsClient

import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.config.GlobalConfig
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.manager.health.FitPermissionActivity
import egnc.moh.base.web.manager.health.GoogleFitStepCounter
import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.base.web.manager.health.ServiceUtil

import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object GoogleHealth {

    /**
     * The Int value is 86,400,000; multiplying it by 25 or more days in Int arithmetic overflows,
     * so widen to Long before scaling.
     */
    @JvmStatic
    val daysMillis = 24 * 60 * 60 * 1000 // 一天的总毫秒数

    /**
     * Taken from GoogleFitStepCounter, so the account lookup and the clients here use the same
     * options as that class.
     */
    @JvmStatic
    val fitnessOptions: FitnessOptions = GoogleFitStepCounter.fitnessOptions

    // 获取应用上下文（返回 Application 而非 Activity）
    @JvmStatic
    val application: Application = GlobalConfig.getAppConfig().getApplication()

    // ========== Google Fit 核心方法 ==========

    /**
     * 获取 Google/Fit 客户端账号
     */
    @JvmStatic
    val googleAccount: GoogleSignInAccount
        get() = GoogleSignIn.getAccountForExtension(application, fitnessOptions)

    /*
    * 判断手机是否有此权限
    * */
    @JvmStatic
    fun hasSystemHealthPermission(): Boolean {
        // Any exception during the check is reported as not granted.
        return try {
            // ACTIVITY_RECOGNITION is a runtime permission only from API 29; on older releases it
            // needs no runtime grant, so the result is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 0 is PackageManager.PERMISSION_GRANTED.
                ActivityCompat.checkSelfPermission(
                    application,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) == 0
            } else {
                true
            }
        } catch (e: Exception) {
            false
        }
    }


    @JvmStatic
    fun isGMSAvailable(): Boolean {
        val googlePlayServicesAvailable =
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(application)
        // Only these four codes count as unavailable; any other result, such as SERVICE_UPDATING,
        // passes as available.
        return googlePlayServicesAvailable != ConnectionResult.SERVICE_MISSING
                && googlePlayServicesAvailable != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                && googlePlayServicesAvailable != ConnectionResult.SERVICE_DISABLED
                && googlePlayServicesAvailable != ConnectionResult.SERVICE_INVALID
    }


    /*
    * 判断是否拥有 Health Connect 全部访问权限
    * */
    @JvmStatic
    suspend fun hasGoogleHealthPermission(): Boolean {
        // Stays false unless the Health Connect check finishes, so a failure anywhere returns
        // false.
        var hasGoogleHealth = false
        try {
            val googlePlayServicesAvailable =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application)

            HealthConfig.logE(
                "Google Health",
                "isGooglePlayServicesAvailable =  $googlePlayServicesAvailable"
            )
            // Same four failure codes as isGMSAvailable; returns early without touching Health
            // Connect.
            if (googlePlayServicesAvailable == ConnectionResult.SERVICE_MISSING
                || googlePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || googlePlayServicesAvailable == ConnectionResult.SERVICE_DISABLED
                || googlePlayServicesAvailable == ConnectionResult.SERVICE_INVALID
            ) {
                return false
            }
            // Runs the check on an IO thread and suspends until it returns. The scope is separate,
            // so cancelling the caller does not cancel this work.
            hasGoogleHealth =
                CoroutineScope(Dispatchers.IO).async {
                    HealthConnectManager.getInstance(EvydEnvironment.getApp())
                        .hasAllPermissions()
                }.await()
        } catch (e: Exception) {
            // The exception is logged, and false is returned because the assignment never
            // happened.
            HealthConfig.logE("Google Health", ExceptionUtils.convert(e))
        }
        return hasGoogleHealth
    }

    @JvmStatic
    suspend fun hasHealthPermission(): Boolean {
        return ServiceUtil.hasHealthPermission()
    }

    /**
     * 获取 Google Fit 会话客户端
     */
    @JvmStatic
    val sessionClient: SessionsClient
        get() = Fitness.getSessionsClient(application, googleAccount)

    /**
     * 获取 Google/Fit 历史客户端账号
     */
    val historyClient: HistoryClient
        get() = Fitness.getHistoryClient(application, googleAccount)

    /*
    * 请求健康权限
    * */
    @JvmStatic
    fun requestHealthPermission(callback: (Boolean, String) -> Unit) {
        // Reports -10009 as the string "-10009".
        if (!isGMSAvailable()) {
            callback(false, ErrorCode.CODE_UN_SUPPORT_GMS.toString())
            return
        }
        if (GlobalConfigManager.googleFitSwitch()) {
            // Registers the observer before the activity starts, so the activity's result cannot
            // arrive before a listener exists.
            val requestGoogle = {
                ResponseObservable.getInstance()
                    .addObserver(
                        "FitPermissionActivity_286261520",
                        object : ISchemeCallback {
                            override fun onResult(schemeResponse: SchemeResponse) {
                                // Null or any non-Boolean data counts as not granted, yet the code
                                // is still "0".
                                val hasGoogleHealth = schemeResponse.data == true
                                callback(hasGoogleHealth, "0")
                                // The observer removes itself, so it fires once per request; each
                                // call registers its own observer under the same key.
                                ResponseObservable.getInstance()
                                    .removeObserver(
                                        "FitPermissionActivity_286261520",
                                        this
                                    )
                            }

                            override fun onError(code: Int, eror: Any?) {
                                // Passes the error object's text, or "-1" when it is null; the Int
                                // code is dropped.
                                callback(false, (eror?.toString() ?: "-1"))
                                ResponseObservable.getInstance()
                                    .removeObserver(
                                        "FitPermissionActivity_286261520",
                                        this
                                    )
                            }
                        }
                    )
                Handler(Looper.getMainLooper()).postDelayed({
                    // The top activity is both the starter and the Intent context; the launch is
                    // delayed by 300 ms on API 33 and above and by 0 ms below it.
                    ActivityUtils.getTopActivity()
                        .startActivity(
                            Intent(
                                ActivityUtils.getTopActivity(),
                                FitPermissionActivity::class.java
                            )
                        )
                }, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 300 else 0)
            }
            if (hasSystemHealthPermission()) {
                requestGoogle()
                return
            } else {
                // This branch is reached only on API 29 and above, or when the check threw, since
                // hasSystemHealthPermission returns true below Q.
                var permissions: Array<String?> = emptyArray()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                }
                PermissionUtils.permission(*permissions)
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            requestGoogle()
                        }

                        override fun onDenied() {
                            // A denied runtime permission reports -10001, "-10001".
                            callback(false, ErrorCode.CODE_GOOGLE_AUTH_FAILED.toString())
                        }
                    })
                    .request()
            }
        } else {
            // When the switch is off, the callback runs on an IO thread rather than the main
            // thread, and only "0" or "-1" is reported.
            CoroutineScope(Dispatchers.IO)
                .launch {
                    val result = hasHealthPermission()
                    if (result) {
                        callback(true, "0")
                    } else {
                        callback(false, "-1")
                    }
                }
        }
    }


    fun getDayStart(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }
}
