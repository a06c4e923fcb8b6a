/*
 * Serves two Dart method-channel calls for log recovery. The first starts compressing and
 * uploading local logs for a task; the second tells Dart whether recovery is allowed at all. The
 * start call fails with code -101 when recovery is not allowed. It replies success without
 * starting anything when an upload is already running or the task has expired. Otherwise it
 * launches the upload in GlobalScope on the IO dispatcher and replies at once, so the reply says
 * nothing about whether the upload worked.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.log.EvydLog
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.log.LogRecoveryManager
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun logRecovery(map: Map<String, Any?>?,result: MethodChannel.Result){
    if (!LogRecoveryManager.getInstance().allowRecovery()) {
        result.error("-101", "log recovery not allowed on prod", null)
        return
    }
    EvydLog.d("logRecovery", "scheme\u89e6\u53d1\uff0c\u5f00\u59cb\u65e5\u5fd7\u56de\u635e")
    if (LogRecoveryManager.getInstance().isUploading.value) {
        EvydLog.d("logRecovery", "\u65e5\u5fd7\u56de\u635e\u6b63\u5728\u8fdb\u884c\u4e2d\uff0c\u5ffd\u7565\u672c\u6b21\u8bf7\u6c42")
        result.success(true)
        return
    }
    // All four arguments are optional; a null map leaves each of them null.
    val taskId = map?.get("taskId")
    val expirationTime = map?.get("expirationTime")
    val startTime = map?.get("startTime")
    val endTime = map?.get("endTime")
    EvydLog.d("logRecovery", "\u65e5\u5fd7\u56de\u635e\u5165\u53c2\uff0ctaskId=$taskId, expirationTime=$expirationTime startTime=$startTime, endTime=$endTime")
    // expirationTime must be a String or null; any other type makes the cast throw before the
    // expiry check runs.
    if (!LogRecoveryManager.getInstance().isExpired(expirationTime as String?)) {
        EvydLog.d("logRecovery", "\u65e5\u5fd7\u56de\u635e\u672a\u8fc7\u671f\uff0c\u5f00\u59cb\u6267\u884c")
        // 非中断进行回捞
        GlobalScope.launch (Dispatchers.IO) {
            // The upload is detached from the caller, so nothing here cancels it; the last
            // argument tags the trigger as scheme.
            LogRecoveryManager.getInstance().compressAndUploadAllLogs(
                App.app.applicationContext,
                taskId as String?,
                startTime as String?,
                endTime as String?,
                "scheme"
            )
        }
    }else{
        EvydLog.d("logRecovery", "\u65e5\u5fd7\u56de\u635e\u8fc7\u671f\uff0c\u5ffd\u7565\u672c\u6b21\u8bf7\u6c42")
    }
    // 无论是否执行回捞，都返回成功
    result.success(true)

}

fun logRecoveryDebugFlag(map: Map<String, Any?>?,result: MethodChannel.Result){
    // Replies a map whose isDebug holds the same flag that gates logRecovery.
    result.success(mapOf("isDebug" to LogRecoveryManager.getInstance().allowRecovery()))

}
