/*
 * Drives the incoming video call screen. initIntent copies the doctor name, order id and room id
 * from the launching Intent into a StateFlow. getAccount loads the call account through the video
 * provider into mAccountVC, and answer checks that account and the order id before moving
 * mAnswerState to Answered. hangup reports the end of the call and always moves the state to
 * Hangup. Problems reach the screen through mHangUpAction and mErrorTipAction, and every API
 * outcome goes through logEvent, which adds the current order and room ids to each record.
 */
package com.welvolor.core.trtcroom.callin

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtc.net.TrtcBaseBean
import com.welvolor.log.EvydLog
import java.lang.ref.SoftReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 来电页面的 ViewModel
 *
 * 用于处理视频来电场景的业务逻辑，包括接听、拒绝、获取账户信息等操作
 * 使用 StateFlow + LiveData 架构，响应式处理 UI 状态和事件
 */
internal class CallInVCViewModel(
    context: Context
) : ViewModel() {

    /**
     * TAG is used for debug logs in initIntent, while LOG_REPORT_SOURCE becomes the source field
     * of every reported event and the tag of file logs.
     */
    companion object {
        /**
         * MVVM 日志标识符（TAG）
         *
         * 用于标识日志的来源模块，统一使用 "CallInVCViewModel"。
         */
        const val TAG = "CallInVCViewModel"

        /**
         * MVVM 日志来源别名
         *
         * 用于上报日志时区分不同的日志来源，统一使用 "CallInVCViewModel"。
         */
        private const val LOG_REPORT_SOURCE = "CallInVCViewModel"
    }

    /**
     * Context 的软引用。
     * 避免长期强引用 Context。
     */
    private var mContextRef: SoftReference<Context> = SoftReference(context)

    /**
     * Only initIntent writes this state, while answer, hangup and logEvent read orderId and roomId
     * from it, so initIntent has to run before them.
     */
    private val _uiState = MutableStateFlow(CallInPushState())
    /**
     * UI 状态（使用 StateFlow）
     * 包含医生姓名、房间ID、订单ID等信息
     */
    val uiState: StateFlow<CallInPushState> = _uiState.asStateFlow()

    /**
     * 视频提供者接口。
     *
     * 用于提供视频相关业务接口，包括来电通知处理、账户信息获取等核心功能。
     */
    private val mProvider: IVideoProvider? = IVideoProvider.videoProvider

    /**
     * 挂断事件（LiveData）
     * 触发此事件表示需要关闭页面，包含挂断原因
     */
    val mHangUpAction = MutableLiveData<HangupEvent?>(null)
    /**
     * 错误提示事件（LiveData）
     * 用于显示错误提示
     */
    val mErrorTipAction = MutableLiveData<String?>(null)
    /**
     * VC 账户信息数据（LiveData）
     */
    val mAccountVC = MutableLiveData<VideoAccountVC?>(null)
    /**
     * 接听状态
     * - Answering: 接听中
     * - Answered: 已接听
     * - Hangup: 已挂断
     */
    val mAnswerState = MutableLiveData<AnswerState?>(null)

    init {
        mContextRef = SoftReference(context)
    }

    /**
     * 接听视频通话
     *
     * 执行接听流程：验证账户信息和订单ID，通过后标记为已接听状态。
     * 如果验证失败会自动触发挂断流程。
     */
    suspend fun answer() {
        // Blocks re-entry while an answer is in progress; because the changes below use postValue,
        // this check sees a new value only after the main thread has applied it.
        if (mAnswerState.value == AnswerState.Answering) {
            return
        }
        // Answering is posted before the checks, so a failed check leaves the state at Answering
        // and the page is closed by whatever observes mHangUpAction.
        mAnswerState.postValue(AnswerState.Answering)
        // The account comes only from a successful getAccount, so answering before that call
        // completes always ends in an ACCOUNT_NULL hang-up event.
        if (mAccountVC.value == null) {
            mHangUpAction.postValue(HangupEvent(HangupReason.ACCOUNT_NULL, "Account is null"))
            return
        }
        // A missing order_id extra and an empty one are treated the same way.
        if (_uiState.value.orderId.isNullOrEmpty()) {
            mHangUpAction.postValue(HangupEvent(HangupReason.ORDER_ID_EMPTY, "OrderId is empty"))
            return
        }
        logEvent("answerSuccess", null, null)
        mAnswerState.postValue(AnswerState.Answered)
    }

    /**
     * 挂断视频通话
     *
     * 调用后台接口结束通话，成功或失败都会更新接听状态为已挂断。
     *
     * @param reason 挂断原因（默认为用户主动点击）
     */
    suspend fun hangup(reason: HangupReason = HangupReason.USER_CLICK) {
        // Null ids are sent to the provider as empty strings but are logged with their original
        // null values.
        val orderId = _uiState.value.orderId
        val roomId = _uiState.value.roomId
        // A null result covers both a missing provider and a missing response and is logged with
        // code -1, while a failed bean is logged with its own code and message.
        when (val result = mProvider?.hangupVC(orderId ?: "", roomId ?: "")) {
            is TrtcBaseBean -> {
                if (result.isSuccess()) {
                    logEvent(
                        "hangupApiResult",
                        "success",
                        mapOf(
                            "reason" to reason.name,
                            "code" to result.getCode(),
                            "orderId" to orderId,
                            "roomId" to roomId
                        )
                    )
                } else {
                    val failMsg = result.getMsg() ?: "unknown error"
                    logEvent(
                        "hangupApiResult",
                        "failed",
                        mapOf(
                            "reason" to reason.name,
                            "code" to result.getCode(),
                            "msg" to failMsg,
                            "orderId" to orderId,
                            "roomId" to roomId
                        )
                    )
                }
            }
            null -> {
                logEvent(
                    "hangupApiResult",
                    "failed",
                    mapOf(
                        "reason" to reason.name,
                        "code" to -1,
                        "msg" to "unknown error",
                        "orderId" to orderId,
                        "roomId" to roomId
                    )
                )
            }
        }
        // Hangup is posted whatever the API outcome, so the screen can close even when the server
        // call fails.
        mAnswerState.postValue(AnswerState.Hangup)
    }

    /**
     * 获取视频通话账户信息
     *
     * 向后台请求获取视频通话所需的账户信息（SDKAppID、UserID、UserSig等）。
     * 成功时更新 mAccountVC，失败时触发挂断和错误提示。
     */
    suspend fun getAccount() {
        when (val result = mProvider?.getAccountVC()) {
            is TrtcBaseBean -> {
                // Success needs both the success flag and non-null data, so a success response
                // without data takes the failure branch.
                if (result.isSuccess() && result.getData() != null) {
                    logEvent("getAccountApiResult", "success", mapOf("code" to result.getCode()))
                    mAccountVC.postValue(result.getData())
                } else {
                    val failMsg = result.getMsg()
                    logEvent(
                        "getAccountApiResult",
                        "failed",
                        mapOf(
                            "code" to result.getCode(),
                            "msg" to (failMsg ?: "unknown error")
                        )
                    )
                    // The server message may be null, and the same value is passed both as the tip
                    // and as the hang-up message.
                    mErrorTipAction.postValue(failMsg)
                    mHangUpAction.postValue(HangupEvent(HangupReason.GET_ACCOUNT_FAILED, failMsg))
                }
            }
            null -> {
                logEvent(
                    "getAccountApiResult",
                    "failed",
                    mapOf(
                        "code" to -1,
                        "msg" to "unknown error"
                    )
                )
                // With no result there is no message, so a null tip and a GET_ACCOUNT_FAILED event
                // without a message are posted.
                mErrorTipAction.postValue(null)
                mHangUpAction.postValue(HangupEvent(HangupReason.GET_ACCOUNT_FAILED, null))
            }
        }
    }

    /**
     * 从 Intent 中提取参数并保存到状态
     *
     * @param intent 包含来电参数的 Intent
     */
    fun initIntent(intent: Intent?) {
        // Extras that are absent become null in the state and overwrite any values set earlier.
        intent?.let {
            val doctorName = it.getStringExtra("doctor_name")
            val orderId = it.getStringExtra("order_id")
            val roomId = it.getStringExtra("room_id")
            
            EvydLog.d(TAG, "initIntent: doctorName=$doctorName, orderId=$orderId, roomId=$roomId")
            
            // update applies the copy against the latest state atomically, so a concurrent update
            // is not lost.
            _uiState.update { oldState ->
                val newState = oldState.copy(
                    doctorName = doctorName,
                    roomId = roomId,
                    orderId = orderId
                )
                EvydLog.d(TAG, "initIntent: 更新状态 - oldState.doctorName=${oldState.doctorName}, newState.doctorName=${newState.doctorName}")
                newState
            }
        } ?: run {
            EvydLog.d(TAG, "initIntent: intent is null")
        }
    }

    /**
     * 停止来电提醒
     */
    fun stopRemind(context: Context?) {
        mProvider?.stopRemind(context)
    }

    /**
     * 从字符串资源中获取字符串
     *
     * @param strId 字符串资源 ID
     * @return 返回获取到的字符串
     */
    fun getString(strId: Int): String? {
        return mProvider?.getString(strId)
    }

    /**
     * 记录 VC 日志事件（埋点）
     *
     * 内部辅助方法，通过 videoProvider 上报日志。
     *
     * @param event 事件名称（必需）
     * @param action 动作描述（可选）
     * @param data 额外的数据（会与基础参数合并）
     */
    private fun logEvent(event: String, action: String?, data: Map<String, Any?>?) {
        // Reads the provider again instead of using mProvider, and reports nothing if no provider
        // is registered.
        val videoProvider = IVideoProvider.videoProvider ?: return
        
        val logParams = mutableMapOf<String, Any?>()
        // Every record has the same top-level shape: source, state holding the event name, action
        // (a null action becomes an empty string), and a nested data map.
        logParams["source"] = LOG_REPORT_SOURCE
        logParams["state"] = event
        logParams["action"] = action ?: ""
        
        // 构建 data 字段
        val dataMap = mutableMapOf<String, Any?>()
        
        // 添加房间信息
        val orderId = _uiState.value.orderId
        val roomId = _uiState.value.roomId
        // State ids are added only when non-empty, so a call made before initIntent carries no ids
        // unless the caller supplies them.
        if (!orderId.isNullOrEmpty()) {
            dataMap["orderId"] = orderId
        }
        if (!roomId.isNullOrEmpty()) {
            dataMap["roomId"] = roomId
        }
        
        // 合并额外数据
        if (data != null) {
            // Caller entries are merged last and replace keys taken from state. For example, if
            // the state orderId is null, hangup's map still adds orderId with a null value.
            dataMap.putAll(data)
        }
        
        logParams["data"] = dataMap
        
        // The finished record is sent on the VC_Video channel and also written to the file log.
        videoProvider.logReport4vc("VC_Video", logParams)
        EvydLog.d2File(LOG_REPORT_SOURCE, "logEvent: event=$event, action=$action, data=$dataMap")
    }

    /**
     * 解析等待秒数值，支持多种类型转换
     */
    private fun parseWaitingSeconds(value: Any?, defaultValue: Int = -1): Int {
        // Numbers are truncated and strings must parse exactly. For example, 15 gives 15, 7.9
        // gives 7, "abc" gives -1 and null gives -1.
        return when (value) {
            null -> defaultValue
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            else -> value.toString().toIntOrNull() ?: defaultValue
        }
    }

    /**
     * 从配置中获取来电等待秒数
     *
     * @return 来电等待秒数，如果无法获取或转换失败则返回 -1
     */
    fun getConfigWaitingSeconds(): Int {
        // When no provider is registered the raw value is null, so the result falls back to -1.
        val rawValue = mProvider?.getConfigWaitingSeconds()
        val intValue = parseWaitingSeconds(rawValue)
        EvydLog.d2File(LOG_REPORT_SOURCE, "getConfigWaitingSeconds: raw=$rawValue, converted=$intValue")
        return intValue
    }

    /**
     * 解析轮询间隔秒数值，支持多种类型转换
     */
    private fun parsePollIntervalSeconds(value: Any?, defaultValue: Int = -1): Int {
        // Uses the same conversion rules as parseWaitingSeconds: 30 gives 30, "12" gives 12, and
        // anything that cannot be parsed gives -1.
        return when (value) {
            null -> defaultValue
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            else -> value.toString().toIntOrNull() ?: defaultValue
        }
    }

    /**
     * 从配置中获取 Ringing 轮询间隔秒数
     *
     * @return 轮询间隔秒数，如果无法获取或转换失败则返回 -1
     */
    fun getConfigPollIntervalSeconds(): Int {
        // The raw provider value is logged next to the converted one, so a fallback to -1 can be
        // traced back to its input.
        val rawValue = mProvider?.getPollIntervalSeconds()
        val intValue = parsePollIntervalSeconds(rawValue)
        EvydLog.d2File(LOG_REPORT_SOURCE, "getConfigPollIntervalSeconds: raw=$rawValue, converted=$intValue")
        return intValue
    }

    /**
     * Records a page view of the answer screen with fixed page and module names and an empty
     * source page.
     */
    fun officialEventVisit() {
        mProvider?.addSkimLog(
            pageName = "Answer Call Page",
            fromPageName = "",
            pageId = "Answer Call Page",
            domainId = null,
            moduleId = "VC",
            params = null,
            extra = mapOf(
                "ModuleName" to "VC",
                "PageName" to "Answer Call Page"
            )
        )
    }

    /**
     * Records a tap on the answer button, using the same page metadata as the page-view event.
     */
    fun officialEventAnswer() {
        mProvider?.addClickLog(
            pageName = "Answer Call Page",
            domainId = "Button-Answer",
            moduleId = "VC",
            pageId = "Answer Call Page",
            fromPageName = "",
            params = null,
            extra = mapOf(
                "ModuleName" to "VC",
                "PageName" to "Answer Call Page"
            )
        )
    }

    /**
     * Differs from officialEventAnswer only in domainId, which names the hang-up button.
     */
    fun officialEventHangup() {
        mProvider?.addClickLog(
            pageName = "Answer Call Page",
            domainId = "Button-Hangup",
            moduleId = "VC",
            pageId = "Answer Call Page",
            fromPageName = "",
            params = null,
            extra = mapOf(
                "ModuleName" to "VC",
                "PageName" to "Answer Call Page"
            )
        )
    }
}
