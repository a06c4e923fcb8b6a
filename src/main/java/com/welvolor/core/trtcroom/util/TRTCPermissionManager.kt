/*
 * Drives the runtime request for camera and microphone access as a strict chain. checkPermissions
 * returns early on a repeat call, on devices below API 23 and when both permissions are already
 * held; otherwise it asks for the camera and, only after a camera grant, for the microphone. A
 * shared volatile flag marks a chain in progress, and a shared start time lets each denial handler
 * measure how long its system prompt was open. Each step reports an event through
 * logPermissionEvent when a video provider is available. After a denial the caller gets the
 * matching settings-dialog callback, and showSettingsDialog and gotoSettings can then lead the
 * user to the app's system settings page.
 */
package com.welvolor.core.trtcroom.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils

import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import kotlin.jvm.JvmStatic

/**
 * TRTCPermissionManager
 * 用于统一管理摄像头与麦克风权限申请的单例管理器
 *
 * **功能特性**:
 * 1. 统一管理摄像头与麦克风权限申请，避免代码重复
 * 2. 检测系统弹窗闪退场景（在300ms内发生的权限拒绝检测为闪退）
 * 3. 完整的权限申请流程控制（摄像头权限 -> 麦克风权限）
 * 4. 权限埋点上报（通过IVideoProvider.logReport()）
 * 5. 统一的权限申请入口，避免权限申请逻辑分散在多处
 */
object TRTCPermissionManager {

    /**
     * Both values are meant for the type argument of showSettingsDialog, which puts them into the
     * dialog scheme's JSON; an empty type there falls back to the camera value.
     */
    const val DIALOG_SETTING_TYPE_CAMERA = "camera_settings"
    const val DIALOG_SETTING_TYPE_MICROPHONE = "audio_settings"
    private const val TAG = "TRTCPermissionManager"

    /**
     * 权限申请回调接口
     */
    interface PermissionCallback {
        /** 所有权限都已授予 */
        fun onAllPermissionsGranted()

        /** 权限申请被拒绝 */
        fun onPermissionDenied()

        /**
         * Called after a camera denial, in which case the microphone is not requested. The
         * microphone variant below is called after a microphone denial, when the camera has
         * already been granted.
         */
        fun onShowCameraSettingsDialog()
        fun onShowMicrophoneSettingsDialog()
    }

    /** 是否正在进行权限检测 */
    @Volatile
    private var isCheckingPermissions = false

    /** 权限请求开始时间（用于检测闪退） */
    @Volatile
    private var permissionRequestStartTime = 0L

    /** 闪退检测阈值（毫秒） */
    private const val PERMISSION_QUICK_DENIAL_THRESHOLD_MS = 300L

    /**
     * 检查并申请所有必要的权限（摄像头 + 麦克风）
     *
     * 该方法会依次申请摄像头和麦克风权限，被拒绝时回调对应的设置弹窗
     *
     * @param ctx 上下文
     * @param sourceKey 权限申请来源标识（用于埋点）
     * @param callback 权限申请结果回调
     */
    fun checkPermissions(ctx: Context, sourceKey: String, callback: PermissionCallback) {
        // The request chain carries only the application context from here on; ctx itself is not
        // used after this line.
        val applicationContext = ctx.applicationContext
        val logKey = sourceKey.ifEmpty { "" }

        // Guards against overlapping chains. The flag set below stays true until a denial, the
        // final microphone grant or reset() clears it, and a call made in that window returns
        // without invoking any callback.
        if (isCheckingPermissions) {
            EvydLog.d2File(TAG, "checkPermissions: already checking permissions, skip")
            logPermissionEvent(logKey, "checkPermission", "alreadyChecking", null)
            return
        }

        // 检查Android版本，Android 6.0以下不需要运行时权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            EvydLog.d2File(TAG, "checkPermissions: Android version < 23, no need to request runtime permissions")
            logPermissionEvent(logKey, "checkPermission", "belowApi23", null)
            // There is no runtime prompt below API 23, so success is reported at once and the flag
            // is never touched.
            callback.onAllPermissionsGranted()
            return
        }

        // 检查是否已有权限
        if (PermissionUtils.isGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) {
            EvydLog.d2File(TAG, "checkPermissions: all permissions already granted")
            logPermissionEvent(logKey, "checkPermission", "allGranted", null)
            callback.onAllPermissionsGranted()
            return
        }

        // Set only after all the early exits, so those paths leave the flag false.
        isCheckingPermissions = true

        // 首先申请摄像头权限
        requestCameraPermissionInternal(applicationContext, logKey, callback)
    }

    /**
     * 内部方法：申请摄像头权限
     */
    private fun requestCameraPermissionInternal(context: Context, logKey: String, callback: PermissionCallback) {
        // Shared with the microphone step, which overwrites it, so each denial handler reads the
        // time set by its own request.
        permissionRequestStartTime = System.currentTimeMillis()

        logPermissionEvent(logKey, "requestCameraPermission", "requestStart", null)

        // PermissionUtils shows the system prompt and reports back through FullCallback, whose
        // onDenied receives both the forever-denied list and the plain denied list.
        PermissionUtils.permission(Manifest.permission.CAMERA)
            .callback(object : PermissionUtils.FullCallback {
                // A camera grant does not end the chain: the flag stays set and the microphone
                // request starts right away.
                override fun onGranted(permissionsGranted: MutableList<String>) {
                    EvydLog.d2File(TAG, "requestCameraPermissionInternal: camera permission granted")
                    logPermissionEvent(logKey, "requestCameraPermission", "granted", null)

                    // 摄像头权限已授予，继续申请麦克风权限
                    requestMicrophonePermissionInternal(context, logKey, callback)
                }

                override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                    // A non-empty forever list is only reported in the event data; it does not
                    // change which callback runs.
                    val isDeniedForever = permissionsDeniedForever.isNotEmpty()
                    EvydLog.d2File(TAG, "requestCameraPermissionInternal: camera permission denied, forever=$isDeniedForever")

                    // 检测是否为快速拒绝（可能是系统弹窗闪退）
                    val requestDuration = System.currentTimeMillis() - permissionRequestStartTime
                    // Elapsed time runs from the request to this callback. For example, a start at
                    // 1000 ms and a denial at 1250 ms gives 250, which is under the 300 ms
                    // threshold, so quickDenial is reported as true.
                    EvydLog.d2File(TAG, "requestCameraPermissionInternal: elapsedTime=${requestDuration}ms")

                    // 无论什么情况都重置检查标志
                    isCheckingPermissions = false

                    // The quickDenial entry uses the same comparison as the branch below, so the
                    // report and the log line always agree.
                    val deniedData = hashMapOf(
                        "deniedForever" to isDeniedForever,
                        "elapsedTime" to requestDuration,
                        "quickDenial" to (requestDuration < PERMISSION_QUICK_DENIAL_THRESHOLD_MS)
                    )
                    logPermissionEvent(logKey, "requestCameraPermission", "denial", deniedData)

                    // The threshold only selects the log message; both branches hand control to
                    // onShowCameraSettingsDialog.
                    if (requestDuration < PERMISSION_QUICK_DENIAL_THRESHOLD_MS) {
                        EvydLog.d2File(TAG, "requestCameraPermissionInternal: quick denial (<${PERMISSION_QUICK_DENIAL_THRESHOLD_MS}ms), show settings dialog")
                        callback.onShowCameraSettingsDialog()
                    }else{
                        EvydLog.d2File(TAG, "requestCameraPermissionInternal: denied, callback onPermissionDenied")
                        callback.onShowCameraSettingsDialog()
                    }
                }
            })
            .request()
    }

    /**
     * 内部方法：申请麦克风权限
     */
    private fun requestMicrophonePermissionInternal(context: Context, logKey: String, callback: PermissionCallback) {
        // Restarted here so the microphone's elapsed time does not include the time the camera
        // prompt was open.
        permissionRequestStartTime = System.currentTimeMillis()

        logPermissionEvent(logKey, "requestMicrophonePermission", "requestStart", null)

        PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
            .callback(object : PermissionUtils.FullCallback {
                override fun onGranted(permissionsGranted: MutableList<String>) {
                    EvydLog.d2File(TAG, "requestMicrophonePermissionInternal: microphone permission granted")
                    logPermissionEvent(logKey, "requestMicrophonePermission", "granted", null)

                    // Cleared before notifying the caller, so a new checkPermissions call made
                    // from inside onAllPermissionsGranted is not skipped.
                    isCheckingPermissions = false
                    callback.onAllPermissionsGranted()
                }

                override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                    val isDeniedForever = permissionsDeniedForever.isNotEmpty()
                    EvydLog.d2File(TAG, "requestMicrophonePermissionInternal: microphone permission denied, forever=$isDeniedForever")

                    // 检测是否为快速拒绝（可能是系统弹窗闪退）
                    val requestDuration = System.currentTimeMillis() - permissionRequestStartTime
                    EvydLog.d2File(TAG, "requestMicrophonePermissionInternal: elapsedTime=${requestDuration}ms")

                    // 无论什么情况都重置检查标志
                    isCheckingPermissions = false

                    val deniedData = hashMapOf(
                        "deniedForever" to isDeniedForever,
                        "elapsedTime" to requestDuration,
                        "quickDenial" to (requestDuration < PERMISSION_QUICK_DENIAL_THRESHOLD_MS)
                    )
                    logPermissionEvent(logKey, "requestMicrophonePermission", "denial", deniedData)

                    // As with the camera, both branches call onShowMicrophoneSettingsDialog; the
                    // camera grant obtained earlier is left in place.
                    if (requestDuration < PERMISSION_QUICK_DENIAL_THRESHOLD_MS) {
                        EvydLog.d2File(TAG, "requestMicrophonePermissionInternal: quick denial (<${PERMISSION_QUICK_DENIAL_THRESHOLD_MS}ms), show settings dialog")
                        callback.onShowMicrophoneSettingsDialog()
                    } else{
                        EvydLog.d2File(TAG, "requestMicrophonePermissionInternal: denied, callback onPermissionDenied")

                        callback.onShowMicrophoneSettingsDialog()
                    }
                }

            })
            .request()
    }


    /**
     * 显示权限设置引导弹窗
     * @param context 上下文
     * @param type 弹窗类型，为空时使用摄像头设置类型
     * @param onGotoSettings 回调，参数true表示用户点击"前往设置" false 表示用户点击关闭或出错
     */
    fun showSettingsDialog(context: Context, type: String, onGotoSettings: OnGotoSettingsCallback) {

        // An empty type falls back to the camera dialog.
        val realType = if (TextUtils.isEmpty(type)) DIALOG_SETTING_TYPE_CAMERA else type

        // The type is embedded as JSON in the params query of a custom scheme URL, which
        // EVYDScheme then processes.
        val schemeUrl = "evydbh://permission/requestDialog?params={\"type\":\"$realType\"}"
        EVYDScheme.getInstance().process(schemeUrl, object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) {
                // Any data other than a Boolean true, including null or a value of another type,
                // is treated the same as closing the dialog.
                val gotoSetting = schemeResponse.data is Boolean && (schemeResponse.data as Boolean)
                EvydLog.d2File(TAG, "showSettingsDialog: onResult, gotoSetting=$gotoSetting")
                onGotoSettings.onResult(gotoSetting)
            }

            override fun onError(code: Int, error: Any?) {
                EvydLog.d2File(TAG, "showSettingsDialog: onError, code=$code")
                // Errors collapse to false, so the caller sees the same result as a dismissal.
                onGotoSettings.onResult(false)
            }
        })
    }

    /**
     * 弹窗回调接口：处理用户的"前往设置"或"关闭"选择
     */
    interface OnGotoSettingsCallback {
        fun onResult(gotoSettings: Boolean)
    }

    /**
     * 跳转到系统权限设置页面
     */
    fun gotoSettings(context: Context) {
        try {
            // 打开应用详情设置页面
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI selects this app's own details page rather than the settings list.
            intent.data = Uri.fromParts("package", context.packageName, null)
            // Starting an activity from a non-Activity context, such as the application context,
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // Falls back to the general settings screen. An exception there is only logged and is
            // not passed on to the caller.
            EvydLog.e2File(TAG, "gotoSettings: failed to open app settings, trying system settings")
            try {
                // 如果应用级设置打开失败，尝试打开系统设置首页
                val intent = Intent(Settings.ACTION_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (ex: Exception) {
                EvydLog.e2File(TAG, "gotoSettings: failed to open system settings: ${ex.message}")
            }
        }
    }

    /**
     * 上报权限事件埋点
     */
    private fun logPermissionEvent(source: String, event: String, action: String, data: Map<String, Any>?) {
        // Reporting is optional: when no provider is available, the event is dropped without any
        // log.
        val videoProvider = IVideoProvider.getVideoProvider()
        if (videoProvider == null) {
            return
        }
        // Copied into a fresh map so the data entry is an empty map, never null, when no extra
        // data is passed.
        val actualData = mutableMapOf<String, Any>()
        if (data != null) {
            actualData.putAll(data)
        }

        val params = hashMapOf<String, Any?>()
        params["source"] = source
        // The event name goes under the state key, and its result goes under action.
        params["state"] = event
        params["action"] = action
        params["data"] = actualData

        videoProvider.logReport(params)
    }

    /**
     * 获取单例实例
     */
    @JvmStatic
    fun getInstance(): TRTCPermissionManager {
        // Returns the Kotlin object itself; @JvmStatic lets Java code call
        // TRTCPermissionManager.getInstance() directly instead of going through INSTANCE.
        return this
    }

    /**
     * 重置状态（资源清理时调用）
     */
    fun reset() {
        // Clears the in-progress flag so the next checkPermissions call runs, even if an earlier
        // chain never reached a clearing callback.
        isCheckingPermissions = false
        permissionRequestStartTime = 0L
    }
}
