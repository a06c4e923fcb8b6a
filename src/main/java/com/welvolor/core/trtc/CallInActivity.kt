/*
 * Shows an incoming video-call screen and routes the user's answer or hang-up choice, permission
 * prompts and automatic endings through CallInViewModel. onCreate passes the launching intent to
 * the view model and composes an event watcher, the layout and a dialog driver. All of them read
 * the view model's uiState flow. The activity closes itself from CheckPermission once
 * uiState.hangup is true. Lifecycle steps and clicks are reported through logEvent, and a
 * push-reminder stop request goes out on finish and on destroy.
 */
package com.welvolor.core.trtc

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtc.util.TrtcEdgeToEdgeFitUtil
import com.welvolor.core.trtc.widget.CallInButtonLayout
import com.welvolor.core.trtc.widget.ShowHCPCallEndDialog
import com.welvolor.core.trtc.widget.ShowPermissionDeniedDialog
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.routines.sport.ui.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallInActivity : AppCompatActivity() {
    /**
     * Built directly with its constructor, so a new view model, and new state, comes with each
     * activity instance.
     */
    private val viewModel = CallInViewModel()

    private fun initImmersionBar() {
        ImmersionBar.with(this)
            .navigationBarColor(android.R.color.transparent)
            .statusBarColor(android.R.color.transparent)
            .fitsSystemWindows(true)
            .init()

        // Native edge-to-edge安全区域适配（沉浸式背景）
        TrtcEdgeToEdgeFitUtil.fitNative(window) 
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge支持
        WindowCompat.setDecorFitsSystemWindows(window, false)

        super.onCreate(savedInstanceState)

        initImmersionBar()

        // Must precede setContent so the first composition already sees the room data taken from
        // the intent.
        viewModel.updateIntent(intent)
        logEvent("onCreate")

        setContent {
            // With enabled set to false this handler does not intercept back presses, so the
            // default back behaviour stays in effect.
            BackHandler(false) {}
            WSEventReceived()
            Content()
            CheckPermission()
        }
    }

    override fun onResume() {
        super.onResume()
        logEvent("onResume")
    }

    private fun logEvent(state: String, action: String = "") {
        // The safe call skips reporting entirely when no provider is set; data falls back to an
        // empty string when roomInfo is null.
        IVideoProvider.videoProvider?.logReport(
            mapOf(
                "source" to "CallInActivity",
                "state" to state,
                "action" to action,
                "data" to (viewModel.uiState.value.roomInfo ?: "")
            )
        )
    }

    override fun onPause() {
        super.onPause()
        logEvent("onPause")
    }

    override fun finish() {
        super.finish()
        // Sends the stop request whenever finish() is called, including the call made from
        // CheckPermission.
        EVYDScheme.instance.process("evydbh://pushRemind/stop", null)
    }

    override fun onDestroy() {
        super.onDestroy()
        logEvent("onDestroy")
        // Also sent here so the request goes out when the activity is destroyed without passing
        // through finish().
        EVYDScheme.instance.process("evydbh://pushRemind/stop", null)
    }

    /**
     * Logs the click before the suspending view-model call, so the click is recorded even if that
     * call never returns.
     */
    private suspend fun hangup() {
        logEvent("click", "hangup")
        viewModel.finish()
    }

    private suspend fun answer() {
        logEvent("click", "answer")
        viewModel.answer()
    }

    @Composable
    fun CheckPermission() {
        val uiState = viewModel.uiState.collectAsState()
        val scope = rememberCoroutineScope()

        // Evaluated on every recomposition. While a mode stays active, its branch runs again,
        // repeating the permission request or the log event.
        when (uiState.value.dialogMode) {
            DialogMode.PermissionRequest -> {
                viewModel.requestPermission()
            }

            DialogMode.PermissionDenied -> {
                logEvent("no_permission_dialog")
                // The dialog's confirm action only starts viewModel.finish(); the activity itself
                // closes later through the hangup check below.
                ShowPermissionDeniedDialog { scope.launch { viewModel.finish() } }
            }

            DialogMode.CallEnd -> {
                logEvent("call_end_dialog")
                ShowHCPCallEndDialog(viewModel.uiState.value.errorMsg ?: "") {
                    scope.launch { viewModel.finish() }
                }
            }

            else -> {}
        }

        // This is the single place the activity finishes itself, so every ending path has to set
        // hangup in uiState.
        if (uiState.value.hangup) {
            finish()
        }
    }

    @Composable
    fun WSEventReceived() {
        // The initial RoomInfo has every field null. With no room loaded both ids compare null to
        // null, but its null status cannot map to finish, so the initial value never ends the
        // call.
        val state = GlobalVideoState.instance.events.collectAsState(
            initial = RoomInfo(null, null, null, null, null, null, null)
        )
        val uiState = viewModel.uiState.collectAsState()
        val roomInfoStream = uiState.value.roomInfo

        // Only an event whose roomId and recordId both equal the current room's and whose status
        // maps to VideoStatus.finish ends the call; events for other rooms are ignored.
        if (roomInfoStream?.roomId == state.value.roomId &&
            roomInfoStream?.recordId == state.value.recordId &&
            state.value.status?.videoStatus() == VideoStatus.finish
        ) {
            // Keyed on the event value, so a repeated identical event does not relaunch the
            // effect, while a new matching value does.
            LaunchedEffect(state.value) {
                logEvent("auto_finish", "ws")
                EvydLog.e2File("videoConsultation", "Finish by WSEvent")
                viewModel.finish()
            }
        }

        // Ends the call automatically if it is still ringing after the timeout
        LaunchedEffect(Unit) {
            // 65000 ms is 65 seconds. The effect is keyed on Unit, so the timer starts once when
            // the content is first composed and is cancelled if it leaves composition.
            delay(65000L)
            // Reads the State after the delay, so it sees the current hangup flag rather than the
            // value from the moment the timer started.
            if (!uiState.value.hangup) {
                logEvent("auto_finish", "timeout")
                viewModel.finish()
            }
        }
    }

    @Composable
    fun Content() {
        Box(
            modifier = Modifier
                .background(color = Color(0xFF333333))
                .fillMaxWidth()
                .fillMaxHeight()
                // 适配刘海屏、状态栏和导航栏（包含手势导航bar高度）
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            // The avatar sits 91 dp below the top of the padded area, and the buttons sit 84 dp
            // above its bottom.
            Box(modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 91.dp)
            ) {
                BuildAvatar()
            }

            Box(modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 84.dp)
                .fillMaxWidth()
            ) {
                BuildButtons()
            }
        }
    }

    @Composable
    fun BuildAvatar() {
        val uiState = viewModel.uiState.collectAsState()

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 120 dp corner radius on a 120 dp box makes the gradient background a full circle.
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .background(
                        brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFF9BD1FF),
                                Color(0xFFDEF0FF)
                            )
                        ),
                        shape = RoundedCornerShape(120.dp)
                    )
            ) {
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    text = uiState.value.avatar,
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight(600),
                        fontFamily = FontFamily(Font(R.font.lato_regular)),
                        textAlign = TextAlign.Center,
                    )
                )
            }

            Text(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .padding(horizontal = 56.dp),
                text = uiState.value.roomInfo?.hcUserName ?: "",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(700),
                    fontFamily = FontFamily(Font(R.font.lato_regular)),
                )
            )

            Text(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .padding(horizontal = 56.dp),
                text = uiState.value.roomInfo?.popMessage ?: "",
                style = TextStyle(
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(700),
                    fontFamily = FontFamily(Font(R.font.lato_regular)),
                )
            )
        }
    }

    @Composable
    fun BuildButtons() {
        // The scope is tied to this composable, so a pending answer or hangup coroutine is
        // cancelled when the buttons leave composition.
        val coroutineScope = rememberCoroutineScope()

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CallInButtonLayout(
                hangup = {
                    coroutineScope.launch { hangup() }
                },
                answer = {
                    coroutineScope.launch { answer() }
                }
            )
        }
    }
}
