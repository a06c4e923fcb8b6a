/*
 * Runs a one-to-one video call. onCreate reads the call settings from the intent, joins the room
 * as anchor with camera and microphone on, and draws the remote video full screen with the local
 * preview and buttons over it. The listener ties the room to the screen: it binds the tracked
 * remote user's video to remoteView, starts the elapsed-time ticker that feeds the view model's
 * uiState, and leaves when that user goes. Back, the hang-up button, a failed join, a remote leave
 * and a finish event all end in leave(), which isLeaving lets run only once; onDestroy then
 * detaches the listener and destroys the shared TRTCCloud instance.
 */
package com.welvolor.core.trtc

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtc.util.TrtcEdgeToEdgeFitUtil
import com.welvolor.core.trtc.widget.VideoButtonLayout
import com.welvolor.log.EvydLog
import com.welvolor.toast.EvydToast
import com.welvolor.toast.ToastType
import com.tencent.liteav.demo.trtc.R
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The 1:1 call with the HCP, opened by CallInViewModel once the call is answered: the HCP fills
 * the screen, the own camera sits in a corner, and the timer runs while the HCP is in the room.
 */
class TRTCVideoActivity : AppCompatActivity() {

    private lateinit var viewModel: TRTCVideoViewModel
    private lateinit var trtcCloud: TRTCCloud
    private lateinit var localView: TXCloudVideoView
    private lateinit var remoteView: TXCloudVideoView

    private var roomId = ""
    /**
     * Stays -1 when the intent has no record id; it is compared with each event's recordId and
     * sent with every log report.
     */
    private var recordId = -1L
    /**
     * Set by onRemoteUserEnterRoom to the latest user who entered; video and leave callbacks for
     * any other user are ignored, and before anyone enters no remote video is bound.
     */
    private var remoteUserId: String? = null
    /**
     * Non-null once the ticker started, so a second remote enter does not start a second ticker.
     */
    private var timerJob: Job? = null
    /**
     * Several exit paths can fire close together (remote leave, finish event, hang-up), so this
     * flag makes the teardown and finish() run once.
     */
    private var isLeaving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets the window draw under the system bars; Content() pads the timer, local view and
        // buttons with the bar insets, while the remote video covers the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TrtcEdgeToEdgeFitUtil.fitNative(window)
        viewModel = ViewModelProvider(this)[TRTCVideoViewModel::class.java]
        localView = TXCloudVideoView(this)
        remoteView = TXCloudVideoView(this)

        roomId = intent.getStringExtra("room_id") ?: ""
        recordId = intent.getLongExtra("record_id", -1L)
        // CallInViewModel puts the sdkAppId as a boxed Int?, so it arrives as a Serializable.
        val sdkAppId = intent.getSerializableExtra("sdk_app_id") as? Int ?: 0
        // The numeric room id is left at 0 here and set just below from roomId.
        val params = TRTCCloudDef.TRTCParams(
            sdkAppId, intent.getStringExtra("user_id"), intent.getStringExtra("user_sig"), 0, "", ""
        )
        // A numeric room id joins the numbered room, any other id the string room.
        roomId.toIntOrNull()?.let { params.roomId = it } ?: run { params.strRoomId = roomId }
        // The anchor role lets this user publish its own camera and microphone, not only receive.
        params.role = TRTCCloudDef.TRTCRoleAnchor
        logEvent("onCreate")

        trtcCloud = TRTCCloud.sharedInstance(this)
        // Set before enterRoom so that onEnterRoom and the remote-user callbacks reach this
        // activity.
        trtcCloud.setListener(listener)
        trtcCloud.setSystemVolumeType(intent.getIntExtra("auto_audio_volumeType", 0))
        trtcCloud.setAudioRoute(
            if (intent.getBooleanExtra("EarpieceMode", false)) TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE
            else TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER
        )
        // Whether remote audio is received automatically comes from the intent, defaulting to
        // true; remote video is always received automatically.
        trtcCloud.setDefaultStreamRecvMode(intent.getBooleanExtra("auto_received_audio", true), true)
        // Front camera, drawn into localView, which Content() places in the top-end corner.
        trtcCloud.startLocalPreview(true, localView)
        trtcCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT)
        // Joining comes last, after the listener, audio route, receive mode and local capture are
        // set; the scene defaults to video call when the intent gives none.
        trtcCloud.enterRoom(params, intent.getIntExtra("app_scene", TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL))

        // The HCP side ends the call through a FINISH event for this room and record.
        lifecycleScope.launch {
            // The collector lives in lifecycleScope, so it stops when the activity is destroyed.
            GlobalVideoState.instance.events.collect {
                // All three must match, so a finish event for another call, or for another record
                // of the same room, is ignored.
                if (it.roomId == roomId && it.recordId == recordId && it.status?.videoStatus() == VideoStatus.finish) {
                    logEvent("auto_finish", "ws")
                    leave()
                }
            }
        }

        setContent {
            // Back is routed to hangup(), so leaving by back also tells the server before the room
            // is left.
            BackHandler { hangup() }
            Content()
        }
    }

    private val listener = object : TRTCCloudListener() {
        override fun onEnterRoom(result: Long) {
            logEvent("onEnterRoom", result.toString())
            // A negative result is an error code, any other value the time taken to enter; on
            // failure an error toast is shown and the call is hung up.
            if (result < 0) {
                EvydToast.show(IVideoProvider.getVideoProvider()?.getString(R.string.trtc_error_msg) ?: "", ToastType.ERROR.level)
                hangup()
            }
        }

        // Errors are only written to the file log and reported; they do not end the call.
        override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
            EvydLog.e2File("videoConsultation", "TRTCVideoActivity onError $errCode $errMsg")
            logEvent("onError", "$errCode $errMsg")
        }

        // Each new remote user replaces remoteUserId, so with two remote users only the later one
        // is shown and watched for leaving.
        override fun onRemoteUserEnterRoom(userId: String) {
            logEvent("onRemoteUserEnterRoom", userId)
            remoteUserId = userId
            startTimer()
        }

        override fun onUserVideoAvailable(userId: String, available: Boolean) {
            if (userId != remoteUserId) return
            if (available) {
                // The big stream is drawn into remoteView, which Content() shows full screen; FILL
                // crops the picture to cover the view rather than leaving bars.
                trtcCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteView)
                trtcCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL)
            } else {
                trtcCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
            }
        }

        override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
            logEvent("onRemoteUserLeaveRoom", "$userId $reason")
            // Only the tracked user's leaving ends the call; this path calls leave() directly,
            // without the server hangup that hangup() sends.
            if (userId == remoteUserId) {
                logEvent("auto_finish", "remoteLeave")
                leave()
            }
        }
    }

    /**
     * Time is measured from the wall clock at start rather than by counting ticks, so a late tick
     * does not drift the display. For 3725 s: 3725/3600 = 1, 3725/60%60 = 2, 3725%60 = 5, shown as
     * 01:02:05.
     */
    private fun startTimer() {
        if (timerJob != null) return
        val start = System.currentTimeMillis()
        timerJob = lifecycleScope.launch {
            while (true) {
                val seconds = (System.currentTimeMillis() - start) / 1000
                viewModel.updateTime(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
                delay(1000L)
            }
        }
    }

    /** The user hangs up: the server is told first, then the room is left. */
    private fun hangup() {
        logEvent("click", "hangup")
        // Runs in a coroutine; with no provider the server step is skipped and the room is left
        // directly.
        lifecycleScope.launch {
            IVideoProvider.getVideoProvider()?.hangup(roomId, recordId)
            leave()
        }
    }

    private fun leave() {
        if (isLeaving) return
        isLeaving = true
        timerJob?.cancel()
        trtcCloud.stopLocalPreview()
        trtcCloud.stopLocalAudio()
        trtcCloud.exitRoom()
        // The home screen is opened through the provider, when there is one, before this activity
        // finishes.
        IVideoProvider.getVideoProvider()?.openHomeByEmptyActivity()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        logEvent("onDestroy")
        // The listener is cleared first so no callback reaches the finishing activity; exitRoom
        // also runs here, so a destroy that did not pass through leave() still leaves the room.
        trtcCloud.setListener(null)
        trtcCloud.exitRoom()
        TRTCCloud.destroySharedInstance()
    }

    /**
     * Every report carries roomId and recordId so the entries of one call can be matched; with no
     * provider nothing is sent.
     */
    private fun logEvent(state: String, action: String = "") {
        IVideoProvider.getVideoProvider()?.logReport(
            mapOf(
                "source" to "TRTCVideoActivity",
                "state" to state,
                "action" to action,
                "data" to mapOf("roomId" to roomId, "recordId" to recordId)
            )
        )
    }

    @Composable
    fun Content() {
        // uiState holds the formatted time that startTimer pushes through updateTime, and each
        // change recomposes the Text.
        val time = viewModel.uiState.collectAsState()
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // Hosts the same remoteView built in onCreate, so startRemoteView in the listener
            // draws into what this shows.
            AndroidView(factory = { remoteView }, modifier = Modifier.fillMaxSize())
            Box(
                modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            ) {
                Text(
                    text = time.value,
                    style = TextStyle(color = Color.White, fontSize = 16.sp),
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp)
                )
                // The local preview is 108 by 192 dp, a 9:16 frame, placed 48 dp below the top
                // inset so it sits under the timer.
                AndroidView(
                    factory = { localView },
                    modifier = Modifier.align(Alignment.TopEnd).padding(top = 48.dp, end = 16.dp).size(width = 108.dp, height = 192.dp)
                )
                Box(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp).fillMaxWidth()) {
                    VideoButtonLayout(hangup = { hangup() }, switchCamera = { trtcCloud.switchCamera() })
                }
            }
        }
    }
}
