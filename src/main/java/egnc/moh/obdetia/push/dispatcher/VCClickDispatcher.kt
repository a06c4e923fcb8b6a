/*
 * Handles clicks on video consultation push notifications. handle parses a push message, stores
 * its display JSON and claims the message only when the display name equals VC_NAME.
 * onClickNotification then reads the query fields of that stored JSON and starts checkRoomAndJump,
 * so handle must run first. checkRoomAndJump asks the server on an IO coroutine whether the room
 * is still open. It then switches to the main thread to open the call-in page or to show a toast
 * and stop the reminder. Each step sends a report through logEvent.
 */
package egnc.moh.obdetia.push.dispatcher

import android.content.Intent
import android.text.TextUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtcroom.callin.CallInVCActivity
import com.welvolor.core.trtcroom.util.TRTCRoomManager
import com.welvolor.log.EvydLog
import com.tencent.liteav.demo.trtc.R
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.push.PushRemindManager
import egnc.moh.obdetia.push.parser.PushMessageParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 视频会诊推送点击处理器
 */
class VCClickDispatcher : INotificationClickDispatcher {

    /**
     * VC_NAME is compared with the display name in handle. LOG_REPORT_SOURCE fills the "source"
     * field of every report.
     */
    companion object {
        const val VC_NAME = "video/index"
        const val LOG_REPORT_SOURCE = "VCClickDispatcher"
        const val TAG = "VCClickDispatcher"
    }

    /**
     * The SupervisorJob keeps one failed check from cancelling the scope, so later clicks can
     * still launch new checks. Dispatchers.IO runs the blocking room status request.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set by handle and read by onClickNotification, so a click always acts on the last message
     * that handle parsed.
     */
    private var displayJsonObject: JSONObject? = null

    /**
     * Kept so that a newer click can cancel a check that is still running.
     */
    private var checkRoomJob: Job? = null

    override fun toString(): String {
        return "VCClickDispatcher"
    }

    /**
     * Returns true only when the parsed display name equals VC_NAME. An empty display string or
     * any parse exception returns false.
     */
    override fun handle(message: String): Boolean {
        try {
            val displayDataJson = PushMessageParser.parserDisplayData(message)
            if (TextUtils.isEmpty(displayDataJson)) {
                EvydLog.e2File(TAG, "handle()---displayData is empty")
                return false
            }

            // Stored before the name is checked, so a non-matching message also replaces the
            // previous one.
            val displayJsonObject = JSONObject(displayDataJson)
            this.displayJsonObject = displayJsonObject

            val name = PushMessageParser.parserDisplayDataName(displayJsonObject)
            EvydLog.d2File(TAG, "handle()---PUSH--->name:$name")

            val isMatch = TextUtils.equals(VC_NAME, name)
            if (isMatch) {
                logEvent("vcMatched", data = null, action = "", roomId = "", orderId = "")
            }

            return isMatch
        } catch (e: Exception) {
            EvydLog.e(TAG, "handle exception ", e)
            return false
        }
    }

    override fun onClickNotification(message: String) {
        EvydLog.d2File(TAG, "onClickNotification()--->message:$message")
        logEvent("vcNotificationClick", data = null, action = "", roomId = "", orderId = "")

        // If handle never stored a message, the click does nothing and the reminder is not
        // stopped.
        val displayJsonObject = this.displayJsonObject ?: return
        val queryData = PushMessageParser.parserDisplayDataQuery(displayJsonObject)

        if (queryData != null) {
            // optString gives an empty string for a missing key, so absent fields reach the room
            // check as "".
            val doctorName = queryData.optString("doctor_name")
            val roomId = queryData.optString("room_id")
            val orderId = queryData.optString("order_id")
            val doctorId = queryData.optString("doctor_id")

            checkRoomAndJump(doctorName, orderId, roomId, doctorId)
        } else {
            stopRemind()
            EvydLog.e2File(TAG, "onClickNotification()---queryData is null")
        }
    }

    private fun checkRoomAndJump(doctorName: String, orderId: String, roomId: String, doctorId: String) {
        EvydLog.d2File(TAG, "checkRoomAndJump()---input:, orderId=$orderId, roomId=$roomId, doctorId=$doctorId, doctorName=$doctorName")
        // Cancelling the earlier job runs its catch block, which also calls stopRemind and logs a
        // request_exception.
        checkRoomJob?.cancel()

        checkRoomJob = coroutineScope.launch {
            try {
                EvydLog.d2File(TAG, "checkRoomAndJump()---开始检查房间状态, orderId=$orderId, roomId=$roomId")
                // Checks for cancellation before the network call. The checks at the later two
                // points do the same before the UI switch and inside it.
                ensureActive()
                val result = TRTCRoomManager.checkRoomStatus(orderId, roomId)
                val status = result.status
                val data = status?.data
                // The report takes orderId and roomId from the response, not from the click. When
                // they are null, logEvent leaves them out.
                logEvent("vcCheckRoomStatus", data = mapOf(
                    "isRequestSuccess" to result.isRequestSuccess,
                    "error" to result.error,
                    "statusCode" to status?.code,
                    "statusMsg" to status?.msg,
                    "isRoomEnd" to data?.isEnd,
                ), action = "request_finish",  orderId = data?.orderId, roomId = data?.roomId?.toString())

                ensureActive()
                // Toasts and starting an activity need the main thread.
                withContext(Dispatchers.Main) {
                    ensureActive()
                    if (result.isRequestSuccess) {
                        if (result.status?.isSuccess == true) {
                            EvydLog.d2File(TAG, "checkRoomAndJump()---接口调用成功, isRoomEnd=${result.status?.data?.isRoomEnd}")
                            // Only an explicit true counts as ended. If status data is null, the
                            // value is false and the code jumps to the room.
                            val isRoomEnd = result.status?.data?.isRoomEnd == true
                            if (!isRoomEnd) {
                                EvydLog.d2File(TAG, "checkRoomAndJump()---房间未结束，准备跳转")
                                jumpToRoom(doctorName, orderId, roomId, doctorId)
                                // Leaves withContext early, so after a successful jump stopRemind
                                // is skipped and the reminder keeps running.
                                return@withContext
                            } else {
                                EvydLog.e2File(TAG, "checkRoomAndJump()---房间已结束，不跳转")
                                App.getApp().applicationContext?.let {
                                    ToastUtils.showLong(ResourceManager.getString(it, R.string.hsd_callin_call_ended))
                                }
                            }
                        } else {
                            val code = result.status?.code
                            val msg = result.status?.msg
                            EvydLog.e2File(TAG, "checkRoomAndJump()---接口调用失败, code=$code, msg=$msg")
                            // The server message is shown only when it is not empty. Otherwise the
                            // failure is only logged.
                            if (!TextUtils.isEmpty(result.status?.msg)) {
                                ToastUtils.showLong(result.status?.msg)
                            }
                        }
                    } else {
                        EvydLog.e2File(TAG, "checkRoomAndJump()---产生了非接口异常, error=${result.error}")
                        if (!TextUtils.isEmpty(result.error)) {
                            ToastUtils.showLong(result.error)
                        }
                    }

                    EvydLog.e2File(TAG, "checkRoomAndJump()---停止提醒")
                    // Reached for every outcome except a jump: room ended, API failure or request
                    // error.
                    stopRemind()
                }
            } catch (e: Exception) {
                stopRemind()
                logEvent("vcCheckRoomStatus", data = mapOf(
                    "exception" to e.message,
                ), action = "request_exception", orderId = "", roomId = "")
                if (e is kotlinx.coroutines.CancellationException) {
                    EvydLog.d2File(TAG, "checkRoomAndJump()---协程被取消")
                    throw e
                }

                EvydLog.e2File(TAG, "checkRoomAndJump()---检查房间状态失败: ${e.message}，放弃跳转")
            }
        }
    }

    private fun stopRemind() {
        PushRemindManager.getInstance().stopRemind()
    }

    /**
     * Opens CallInVCActivity from the current top activity and passes the four values under the
     * same keys they had in the query. A missing or closing activity is only logged. A failure in
     * startActivity is caught and logged.
     */
    private fun jumpToRoom(doctorName: String, orderId: String, roomId: String, doctorId: String) {
        try {
            val topActivity = ActivityUtils.getTopActivity()

            if (topActivity != null) {
                // Starting an activity from a destroyed or finishing context is skipped, and no
                // retry is made.
                if (topActivity.isDestroyed || topActivity.isFinishing) {
                    EvydLog.e2File(TAG, "jumpToRoom()---Activity is destroyed or finishing")
                    logEvent("jumpToCallInPage", data = null, action = "top_activity_finishing_or_destroyed", roomId = roomId, orderId = orderId)
                    return
                }

                // 跳转到 VC 自定义的接听页
                val intent = Intent(topActivity, CallInVCActivity::class.java).apply {
                    putExtra("doctor_name", doctorName)
                    putExtra("order_id", orderId)
                    putExtra("room_id", roomId)
                    putExtra("doctor_id", doctorId)
                }
                topActivity.startActivity(intent)
                logEvent("jumpToCallInPage", data = null, action = "success", roomId = roomId, orderId = orderId)

                EvydLog.d2File(TAG, "checkRoomAndJump()---跳转到原生接听页，参数：doctorName=$doctorName, orderId=$orderId, roomId=$roomId, doctorId=$doctorId")
            } else {
                EvydLog.e2File(TAG, "jumpToRoom()---getTopActivity() returned null")
                logEvent("jumpToCallInPage", data = null, action = "null_top_activity", roomId = roomId, orderId = orderId)
            }
        } catch (e: Exception) {
            EvydLog.e2File(TAG, "checkRoomAndJump()---startActivity failed: ${e.message}")
        }
    }

    /**
     * Sends a report only when a video provider exists. Otherwise the call does nothing, not even
     * local logging. The report is a map of source, state and action with a nested data map.
     */
    private fun logEvent(event: String, action: String?, data: Map<String, Any?>?, orderId: String?, roomId: String?) {
        val iVideoProvider = IVideoProvider.getVideoProvider()
        if (iVideoProvider != null) {
            val outLogData = mutableMapOf<String, Any?>()
            outLogData["source"] = LOG_REPORT_SOURCE
            outLogData["state"] = event
            outLogData["action"] = action ?: ""
            val logData = mutableMapOf<String, Any?>()
            // Empty or null ids are left out, so a call like logEvent("vcMatched", roomId = "")
            // gives an empty data map.
            if (orderId.isNullOrEmpty().not()) {
                logData["orderId"] = orderId
            }
            if (roomId.isNullOrEmpty().not()) {
                logData["roomId"] = roomId
            }
            // data entries are added after the ids, so a key named "orderId" in data replaces the
            // id argument.
            if (data != null) {
                logData.putAll(data)
            }
            outLogData["data"] = logData
            // Every report goes out under the fixed key "VC_Video".
            iVideoProvider.logReport4vc("VC_Video", outLogData)
            EvydLog.d2File("CallInVCActivity_LOG", "logEvent: event=$event, action=$action, data=$logData")
        }
    }
}
