/*
 * Shows an incoming video-call screen built with Compose and drives it from CallInVCViewModel's
 * observable state. The Activity asks the ViewModel for the account, and an account value arms a
 * timeout on a main-thread Handler. Button taps call answer() or hangup(), which launch ViewModel
 * work. The ViewModel's answer state then drives the screen: Answered cancels the timeout and runs
 * the permission check that opens TRTCVideoRoomActivity, and Hangup ends the screen. In parallel,
 * a Handler-scheduled task queries TRTCRoomManager and reposts itself until the room is reported
 * ended or the state reaches Answered or Hangup. The room-ended, Hangup and successful-jump paths
 * close through onFinish, which stops the call reminder before finishing.
 */
package com.welvolor.core.trtcroom.callin

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtcroom.callin.widget.CallInButtonLayoutPush
import com.welvolor.core.trtcroom.room.TRTCVideoRoomActivity
import com.welvolor.core.trtcroom.util.TRTCPermissionManager
import com.welvolor.core.trtcroom.util.TRTCRoomManager
import com.welvolor.log.EvydLog
import com.welvolor.toast.EvydToast
import com.tencent.liteav.demo.trtc.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 医生来电界面 Activity - 处理来电接听流程
 *
 * ## 流程
 * - initIntent() 接收参数，initData() 获取账号
 * - account != null → 启动超时挂断计时
 * - 用户点击"接听" → answer()，进入 Answered 后执行权限检查并跳转视频房间
 * - 用户点击"拒绝"、超时或权限被拒绝 → hangup()，进入 Hangup 后关闭界面
 * - 同时轮询房间状态，房间已结束时提示并关闭界面
 *
 * ## 超时机制
 * - **超时时间**：configWaitingSeconds 配置的时长（未配置时默认 60 秒）+ 5 秒缓冲
 * - **超时处理**：非 Answering / Answered 状态时自动挂断
 */
class CallInVCActivity : AppCompatActivity() {

    companion object {
        const val TAG = "CallInVCActivity_LOG"

        /**
         * Sent as the source field of every report that logEvent builds.
         */
        private const val LOG_REPORT_SOURCE = "CallInVCActivity"

        /** 默认超时时间：60秒 */
        const val DEFAULT_TIME_OUT = 60_000L

        /** 轮询间隔：5秒 */
        const val POLL_INTERVAL = 5000L

        /** 医生心跳间隔：5秒 */
        const val DOCTOR_HEART_BEAT = 5000L
    }

    // ==================== ViewModel ====================

    /** 业务ViewModel */
    internal val mViewModel = CallInVCViewModel(this)

    // ==================== 工具类 ====================

    /** 主线程 Handler，用于超时计时和房间状态轮询 */
    private val mHandler = Handler(Looper.getMainLooper())

    /** 房间状态轮询间隔（运行时缓存） */
    private var mRoomStatusPollIntervalMs: Long = -1L

    /** 房间状态轮询任务 */
    private val mRoomStatusPollTask = Runnable {
        // The task runs on the main thread because mHandler is bound to the main looper. This
        // guard stops a run that fires after the Activity began finishing, so it neither queries
        // nor reposts.
        if (isFinishing || isDestroyed) return@Runnable
        // Returning here without calling startRoomStatusPolling ends the polling chain for good,
        // because the task is only reposted after a completed check. The Answering state keeps
        // polling.
        if (mViewModel.mAnswerState.value in listOf(AnswerState.Answered, AnswerState.Hangup)) return@Runnable
        val orderId = mViewModel.uiState.value.orderId
        val roomId = mViewModel.uiState.value.roomId
        lifecycleScope.launch {
            // orderId and roomId are read when the task fires, not when polling started. The
            // request runs in lifecycleScope, so it is cancelled if the Activity is destroyed.
            val result = TRTCRoomManager.checkRoomStatus(orderId, roomId)
            withContext(Dispatchers.Main) {
                // The state is checked again after the suspension, because the Activity may have
                // finished, or the user may have answered or hung up, while the request was in
                // flight.
                if (isFinishing || isDestroyed) return@withContext
                // 检查是否已进入已接听或挂断状态，避免竞态条件
                if (mViewModel.mAnswerState.value in listOf(AnswerState.Answered, AnswerState.Hangup)) return@withContext

                // 状态分析：只有请求成功 + 业务状态成功 + data 不为空 + isRoomEnd=true 才结束
                // 其他所有情况（请求失败、响应为null、业务状态非成功、data为null、isRoomEnd=false）都继续轮询
                if (result.isRequestSuccess && result.status?.isSuccess() == true) {
                    val data = result.status?.data
                    if (data != null && data.isRoomEnd) {
                        EvydLog.d2File(TAG, "room status isRoomEnd=true, show tip and finish")

                        // 🔵 房间已结束埋点
                        logEvent("roomStatusPollRoomEnd", null, null)

                        // The ViewModel's string takes precedence; the Activity's own resource is
                        // used only when the ViewModel returns null.
                        val tip = mViewModel.getString(R.string.hsd_callin_call_ended)
                            ?: getString(R.string.hsd_callin_call_ended)
                        EvydLog.d2File(TAG, "room status isRoomEnd=true, show tip as $tip")
                        EvydToast.showLong(tip)
                        // 房间结束时执行完整的清理流程
                        onFinish()
                        // Returning skips the reschedule below, so no further check is posted
                        // after onFinish.
                        return@withContext
                    }
                }
                // 所有其他情况都继续轮询，确保打电话任务不中断
                startRoomStatusPolling()
            }
        }
    }

    /**
     * 超时计时任务。
     * 触发时检查当前状态，仅在非接听中/已接听状态才执行挂断。
     */
    private val mTimeOutTask = Runnable {
        // The state is read when the timer fires. A user who has pressed answer (Answering) before
        // expiry is therefore not hung up, even if the answer has not completed yet.
        if (mViewModel.mAnswerState.value != AnswerState.Answering &&
            mViewModel.mAnswerState.value != AnswerState.Answered
        ) {
            EvydLog.d2File(TAG, "超时未接听，即将挂断")
            // 🔵 接电话超时未操作
            logEvent("timeout", "execute", null)
            // This uses the same hangup path as a tap, but the TIMEOUT reason keeps
            // userClickHangup from being logged.
            hangup(HangupReason.TIMEOUT)
        }
    }

    // ==================== Activity 生命周期 ====================

    /**
     * Activity 创建时初始化。
     *
     * 执行顺序：
     * 1. setContent - 设置 Compose UI
     * 2. initIntent - 解析 Intent 参数
     * 3. initListener - 设置状态监听器
     * 4. initData - 获取账号信息
     * 5. startRoomStatusPolling - 启动房间状态轮询
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // A disabled handler intercepts nothing, so the system back press still reaches
            // onBackPressed below.
            BackHandler(enabled = false) {}
            // 绘制UI
            Content()
        }

        // Listeners are attached before initData launches getAccount, so the account result is
        // observed and can arm the timeout. Polling starts right after, without waiting for the
        // account.
        initIntent(intent)
        initListener()
        initData()

        // 启动房间状态轮询
        startRoomStatusPolling()

        // 官方埋点：来电界面访问
        mViewModel.officialEventVisit()
    }

    /**
     * Activity 接收新的 Intent 时回调。
     *
     * 仅将新 Intent 中的参数做埋点记录，不更新当前界面状态。
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 🔵 新的来电 Intent 到达
        intent?.let {
            val doctorName = it.getStringExtra("doctor_name")
            val orderId = it.getStringExtra("order_id")
            val roomId = it.getStringExtra("room_id")
            // logEvent applies data after its own orderId and roomId, so the new Intent's values
            // (even null ones) replace the current ones in this report. The screen state itself is
            // untouched.
            logEvent("onNewIntent", "", mapOf(
                "doctorName" to doctorName,
                "orderId" to orderId,
                "roomId" to roomId
            ))
        }
    }

    // ==================== 初始化方法 ====================

    /**
     * 交由 ViewModel 解析 Intent 参数。
     */
    private fun initIntent(intent: Intent?) {
        mViewModel.initIntent(intent)
    }

    /**
     * 设置 LiveData 观察者。
     *
     * 监听状态变化：
     * 1. mHangUpAction - 挂断事件（触发挂断流程）
     * 2. mAccountVC - 账号信息（判断用户有效性、启动超时计时）
     * 3. mAnswerState - 接听状态（决定界面跳转）
     * 4. mErrorTipAction - 错误提示
     */
    private fun initListener() {
        // ==================== 监听挂断事件 ====================
        mViewModel.mHangUpAction.observe(this) { event ->
            event?.let {
                // ViewModel-initiated hangups are routed back through the Activity's hangup, which
                // launches ViewModel.hangup again with the same reason. A USER_CLICK reason
                // arriving here also logs userClickHangup.
                EvydLog.d2File(TAG, "挂断监听生效，原因: ${it.reason}, 消息: ${it.message}")
                // 执行挂断操作
                hangup(it.reason)
            }
        }

        // ==================== 监听账号信息 ====================
        // 成功时：启动超时挂断计时
        // 失败时：状态由 ViewModel 内部处理，此处无需额外操作
        mViewModel.mAccountVC.observe(this) { account ->
            if (account != null) {
                // 账号有效，启动超时挂断计时
                EvydLog.d(TAG, "account 不为空，启动超时挂断计时")
                // The timeout is armed only after an account arrives, so the waiting window counts
                // from that moment, not from onCreate.
                startHangTimer()
            } else {
                // 账号无效，交由其他流程处理
                EvydLog.d(TAG, "account 为空，无需启动超时挂断计时，交由其他流程直接挂断")
            }
        }

        // ==================== 监听接听状态 ====================
        // 状态流转：
        // - Answered: 取消超时计时 → 权限检查并跳转视频房间
        // - Hangup: 结束界面
        //
        // 注意：Answering 状态不需要处理，界面保持显示
        mViewModel.mAnswerState.observe(this) { state ->
            when (state) {
                // Answering is not handled below: the timeout stays posted, but mTimeOutTask skips
                // the hangup while Answering. The timeout is removed here once Answered arrives.
                AnswerState.Answered -> {
                    // 用户已接听，取消超时计时器，开始权限检查和跳转
                    mHandler.removeCallbacks(mTimeOutTask)
                    jump()
                }

                // Whatever HangupReason led here, reaching Hangup closes the screen through
                // onFinish.
                AnswerState.Hangup -> {
                    // 挂断流程完成，结束界面
                    onFinish()
                }

                else -> {
                    // Answering 状态，无需处理，界面保持显示
                }
            }
        }

        // ==================== 监听错误提示 ====================
        // 收到非空提示时显示 Toast
        mViewModel.mErrorTipAction.observe(this) { tip ->
            if (!tip.isNullOrEmpty()) {
                EvydLog.d2File(TAG, "收到错误提示->$tip")
                EvydToast.showLong(tip)
            }
        }
    }

    // ==================== 超时计时方法 ====================

    /**
     * 启动超时计时器。
     *
     * 超时时长为 configWaitingSeconds（未配置时默认 60 秒）再加 5 秒缓冲。
     * 到期后执行 mTimeOutTask（未接听时自动挂断）。
     *
     * 防误判逻辑：
     * - 触发时先检查是否已进入 Answering 或 Answered 状态
     * - 如果是，说明用户已经响应，不执行挂断
     */
    private fun startHangTimer() {
        val configSeconds = mViewModel.getConfigWaitingSeconds()
        // Example: configSeconds 30 gives 30 * 1000 + 5000 = 35000 ms, while 0 or a negative value
        // gives 60000 + 5000 = 65000 ms.
        val timeout = (if (configSeconds > 0) {
            configSeconds * 1000L // 转换为毫秒
        } else {
            DEFAULT_TIME_OUT
        }) + 5000L // 5 秒缓冲
        EvydLog.d2File(TAG, "startHangTimer: configWaitingSeconds=$configSeconds, timeout=${timeout}ms")

        // 🔵 启动超时，记录超时配置
        logEvent("timeout", "setup", mapOf("timeoutMS" to timeout))

        // The task is posted on the main-thread Handler, so it is cleared by removeCallbacks on
        // Answered or by removeCallbacksAndMessages in onDestroy.
        mHandler.postDelayed(mTimeOutTask, timeout)
    }

    /**
     * 结束界面。
     *
     * finish 顺序：
     * 1. 停止来电提醒
     * 2. finish() 关闭 Activity
     */
    internal fun onFinish() {
        // 先停止来电提醒，再关闭界面
        mViewModel.stopRemind(this)
        // finish leads to onDestroy, which calls stopRemind a second time, with the application
        // context.
        finish()
    }

    // ==================== 跳转逻辑 ====================

    /**
     * 跳转到视频通话房间（带权限检查）。
     *
     * 流程：
     * 1. TRTCPermissionManager 检查权限
     * 2. 全部通过 → 启动 TRTCVideoRoomActivity 并关闭当前界面
     * 3. 需要前往设置 → 显示设置引导对话框
     * 4. 权限被拒绝 → 挂断
     */
    private fun jump() {
        // 使用 TRTCPermissionManager 进行权限检查
        TRTCPermissionManager.getInstance().checkPermissions(
            this,
            "CallInVCActivity",
            object : TRTCPermissionManager.PermissionCallback {
                override fun onAllPermissionsGranted() {
                    // 🔵 权限全部通过
                    logEvent("checkPermissionsResult", "allGranted", null)
                    val intent = Intent(this@CallInVCActivity, TRTCVideoRoomActivity::class.java)

                    // 传递房间参数
                    intent.putExtra("room_id", mViewModel.uiState.value.roomId?.toIntOrNull() ?: 0)
                    // The account fields are read from the LiveData's current value; if that value
                    // is null, these extras are null.
                    intent.putExtra("user_id", mViewModel.mAccountVC.value?.userId)
                    intent.putExtra("user_sig", mViewModel.mAccountVC.value?.userSig)
                    intent.putExtra("sdk_app_id", mViewModel.mAccountVC.value?.sdkAppId)
                    intent.putExtra("order_id", mViewModel.uiState.value.orderId)

                    val logText = "roomId-->${mViewModel.uiState.value.roomId}" +
                        "/////userId-->${mViewModel.mAccountVC.value?.userId}" +
                        "/////sdkAppId-->${mViewModel.mAccountVC.value?.sdkAppId}" +
                        "/////orderId-->${mViewModel.uiState.value.orderId}"

                    EvydLog.d(TAG, logText)

                    // 通话场景
                    intent.putExtra("app_scene", 0)

                    // 音量类型
                    intent.putExtra("auto_audio_volumeType", 0)

                    // 不使用听筒
                    intent.putExtra("EarpieceMode", false)

                    // 自动接收音频
                    intent.putExtra("auto_received_audio", true)

                    // 🔵 接电话成功跳转视频房间
                    logEvent("jumpToVideoRoom", null, mapOf(
                        "roomId" to (mViewModel.uiState.value.roomId ?: ""),
                        "orderId" to (mViewModel.uiState.value.orderId ?: "")
                    ))

                    // The room Activity is started before onFinish, so the reminder stops and this
                    // screen closes only after the next screen has been requested.
                    startActivity(intent)
                    onFinish()
                }

                override fun onShowCameraSettingsDialog() {
                    // 🔔 显示摄像头权限设置引导对话框
                    // 🔵 用户点击接电话后相机权限拒绝
                    logEvent("onShowCameraSettingsDialog", "show", null)
                    // Neither dialog choice changes the answer state. Because the state is already
                    // Answered, neither the removed timeout nor the next room-status poll will
                    // close this screen.
                    TRTCPermissionManager.getInstance().showSettingsDialog(
                        this@CallInVCActivity,
                        "camera_settings",
                        object : TRTCPermissionManager.OnGotoSettingsCallback {
                            override fun onResult(gotoSettings: Boolean) {
                                if (gotoSettings) {
                                    // 🔵 用户点击"前往设置"按钮跳转系统设置界面
                                    TRTCPermissionManager.getInstance().gotoSettings(this@CallInVCActivity)
                                    logEvent("onShowCameraSettingsDialog", "jump", null)
                                } else {
                                    // 🔵 用户点击"暂不授权"
                                    logEvent("onShowCameraSettingsDialog", "cancel", null)
                                }
                            }
                        }
                    )
                }

                override fun onShowMicrophoneSettingsDialog() {
                    // 🔔 显示麦克风权限设置引导对话框
                    // 🔵 用户点击接电话后麦克风权限拒绝
                    logEvent("onShowMicrophoneSettingsDialog", "show", null)
                    // This follows the camera dialog flow with the audio_settings key. Here the
                    // jump event is logged before settings are opened rather than after.
                    TRTCPermissionManager.getInstance().showSettingsDialog(
                        this@CallInVCActivity,
                        "audio_settings",
                        object : TRTCPermissionManager.OnGotoSettingsCallback {
                            override fun onResult(gotoSettings: Boolean) {
                                if (gotoSettings) {
                                    // 🔵 用户点击"前往设置"按钮跳转系统设置界面
                                    logEvent("onShowMicrophoneSettingsDialog", "jump", null)
                                    TRTCPermissionManager.getInstance().gotoSettings(this@CallInVCActivity)
                                } else {
                                    // 🔵 用户点击"暂不授权"
                                    logEvent("onShowMicrophoneSettingsDialog", "cancel", null)
                                }
                            }
                        }
                    )
                }

                override fun onPermissionDenied() {
                    // 🔵 权限检查拒绝
                    logEvent("checkPermissionsResult", "denied", null)
                    EvydLog.d2File(TAG, "权限被拒绝，即将挂断")
                    // hangup already launches its own coroutine, so this wrapper only adds an
                    // outer launch. The PERMISSION_DENIED reason keeps userClickHangup from being
                    // logged.
                    lifecycleScope.launch {
                        // 主动结束来电
                        hangup(HangupReason.PERMISSION_DENIED)
                    }
                }
            }
        )
    }

    // ==================== 接听/拒绝业务方法 ====================

    /**
     * 启动房间状态轮询。
     *
     * 轮询间隔由 configPollIntervalSeconds 控制，未配置时默认 5 秒。
     * 若房间已结束，则提示并结束界面。
     */
    internal fun startRoomStatusPolling() {
        // A negative value marks the interval as not yet read, so the config is read once and
        // reused by every later reschedule. A config of 10 gives 10000 ms; 0 or less gives 5000
        // ms.
        if (mRoomStatusPollIntervalMs < 0L) {
            val configPollSeconds = mViewModel.getConfigPollIntervalSeconds()
            mRoomStatusPollIntervalMs = if (configPollSeconds > 0) {
                configPollSeconds * 1000L
            } else {
                POLL_INTERVAL
            }
            EvydLog.d2File(
                TAG,
                "startRoomStatusPolling: configPollSeconds=$configPollSeconds, intervalMs=$mRoomStatusPollIntervalMs"
            )
        }
        // The interval counts from the end of the previous check, because the task calls this only
        // after its response is handled. A slow request therefore stretches the gap between
        // checks.
        mHandler.postDelayed(mRoomStatusPollTask, mRoomStatusPollIntervalMs)
    }

    /**
     * 初始化数据。
     *
     * 启动协程调用 getAccount()，结果通过 mAccountVC LiveData 通知观察者。
     */
    private fun initData() {
        lifecycleScope.launch {
            // getAccount suspends, and its result reaches the Activity only through mAccountVC,
            // which is observed in initListener.
            mViewModel.getAccount()
        }
    }

    /**
     * 用户点击接听按钮。
     *
     * 记录埋点后调用 ViewModel.answer()。
     */
    internal fun answer() {
        // 🔵 用户主动点击接听
        logEvent("userClickAnswer", null, null)
        lifecycleScope.launch {
            // answer() returns as soon as the coroutine is launched; the outcome arrives later
            // through mAnswerState.
            mViewModel.answer()
        }
    }

    /**
     * 触发挂断流程。
     *
     * @param reason 挂断原因，默认为用户拒绝
     *
     * 用户点击拒绝时记录埋点，然后调用 ViewModel.hangup()。
     */
    internal fun hangup(reason: HangupReason = HangupReason.USER_CLICK) {
        // 🔵 用户主动点击拒绝挂断
        if (reason == HangupReason.USER_CLICK) {
            logEvent("userClickHangup", null, null)
        }
        // The result shows up later, when mAnswerState reaches Hangup and the observer closes the
        // screen.
        lifecycleScope.launch {
            mViewModel.hangup(reason)
        }
    }

    // ==================== 释放销毁 ====================

    /**
     * Activity 销毁时清理资源。
     *
     * 清理内容：
     * 1. Handler 待执行任务（超时计时、房间状态轮询）
     * 2. 来电提醒
     */
    override fun onDestroy() {
        // Clearing with a null token removes both mTimeOutTask and mRoomStatusPollTask. A room
        // check already in flight belongs to lifecycleScope, which is cancelled along with the
        // Activity.
        super.onDestroy()
        // 清理超时计时与轮询
        mHandler.removeCallbacksAndMessages(null)
        // 停止来电提醒
        mViewModel.stopRemind(applicationContext)
    }

    // ==================== 打点埋点 ====================

    /**
     * 打点埋点上报。
     *
     * @param event 事件名
     * @param action 行为名（可选）
     * @param data 附加数据（可选）
     */
    internal fun logEvent(event: String, action: String?, data: Map<String, Any?>?) {
        // Nothing is reported or logged when getVideoProvider returns null.
        IVideoProvider.getVideoProvider()?.let { provider ->
            val logData = mutableMapOf<String, Any?>()
            logData["source"] = LOG_REPORT_SOURCE
            logData["state"] = event
            logData["action"] = action ?: ""
            val extra = mutableMapOf<String, Any?>()
            val orderId = mViewModel.uiState.value.orderId
            val roomId = mViewModel.uiState.value.roomId
            // orderId and roomId are added only when non-empty, and entries from data are applied
            // afterwards, so data wins on equal keys. For example, orderId "A1" with data
            // timeoutMS 65000 yields extra {orderId=A1, timeoutMS=65000}.
            if (!orderId.isNullOrEmpty()) extra["orderId"] = orderId
            if (!roomId.isNullOrEmpty()) extra["roomId"] = roomId
            data?.let { extra.putAll(it) }
            logData["data"] = extra
            provider.logReport4vc("VC_Video", logData)
            EvydLog.d2File(TAG, "logEvent: event=$event, action=$action, data=$extra")
        }
    }

    /**
     * 用户按返回键。
     */
    override fun onBackPressed() {
        // 🔵 用户返回键退出打电话界面
        logEvent("onBackPressed", "", null)
        // Unless another back callback is enabled, the default back action runs without calling
        // hangup or onFinish. If the Activity is then destroyed, onDestroy still stops the
        // reminder.
        super.onBackPressed()
    }

    /**
     * 显示 Compose 界面。
     */
    @Composable
    fun Content() {
        // A full-screen dark layout inside the system bar insets, with the avatar block 91 dp
        // below the top and the buttons 84 dp above the bottom.
        Box(
            modifier = Modifier
                .background(Color(0xFF333333))
                .fillMaxWidth()
                .fillMaxHeight()
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 91.dp),
            ) {
                BuildAvatar()
            }

            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 84.dp)
                    .fillMaxWidth(),
            ) {
                BuildButtons()
            }
        }
    }

    /**
     * Renders the fixed avatar image, the doctor name, and a sentence built from two strings
     * around that name. It recomposes when uiState changes because the state is collected as
     * Compose state.
     */
    @Composable
    fun BuildAvatar() {
        val uiState = mViewModel.uiState.collectAsState()
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 医生头像
            Image(
                painter = painterResource(id = R.drawable.avatar),
                contentDescription = "Avatar",
                modifier = Modifier.size(120.dp)
            )
            Text(
                text = uiState.value.doctorName ?: "",
                modifier = Modifier
                    .padding(top = 12.dp)
                    .padding(horizontal = 56.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(700),
                    fontFamily = FontFamily(
                        Font(egnc.moh.routines.sport.ui.R.font.lato_regular)
                    )
                )
            )

            // Example: prefix P, name N and tip T produce "PN.T"; a null name gives "P.T". Each
            // string prefers the ViewModel's value over the Activity's resource.
            Text(
                text = (mViewModel.getString(R.string.hsd_callin_doctor_pre) ?: getString(R.string.hsd_callin_doctor_pre))
                    + (uiState.value.doctorName ?: "")
                    + "."
                    + (mViewModel.getString(R.string.hsd_callin_tip_content) ?: getString(R.string.hsd_callin_tip_content)),
                modifier = Modifier
                    .padding(top = 12.dp)
                    .padding(horizontal = 56.dp),
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(700),
                    fontFamily = FontFamily(
                        Font(egnc.moh.routines.sport.ui.R.font.lato_regular)
                    )
                )
            )
        }
    }

    /**
     * 操作按钮区域（拒绝 / 接听）。
     */
    @Composable
    fun BuildButtons() {
        // This scope belongs to the composition. answer and hangup launch their own lifecycleScope
        // coroutines and return at once, so the official events below are sent without waiting for
        // the ViewModel result.
        val coroutineScope = rememberCoroutineScope()
        val uiState = mViewModel.uiState.collectAsState()
        Column(
            horizontalAlignment = Alignment.Start,
        ) {
            // Button labels come from the ViewModel's strings when they are non-null, and
            // otherwise from this Activity's resources.
            val reject = mViewModel.getString(R.string.hsd_callin_hangup) ?: getString(R.string.hsd_callin_hangup)
            val acceptVideo = mViewModel.getString(R.string.hsd_callin_answer) ?: getString(R.string.hsd_callin_answer)
            CallInButtonLayoutPush(
                hangup = {
                    coroutineScope.launch {
                        hangup(HangupReason.USER_CLICK)
                        // 官方埋点：拒绝
                        mViewModel.officialEventHangup()
                    }
                },
                answer = {
                    coroutineScope.launch {
                        answer()
                        // 官方埋点：接听
                        mViewModel.officialEventAnswer()
                    }
                },
                answerText = acceptVideo,
                hangupText = reject
            )
        }
    }
}
