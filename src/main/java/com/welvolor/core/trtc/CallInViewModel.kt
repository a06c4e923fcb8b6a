/*
 * Holds the state of an incoming video call screen and runs its answer flow. At construction it
 * checks camera and microphone permission and publishes a CallInState through uiState.
 * updateIntent then fills in the room details and avatar initials from the launching Intent.
 * requestPermission goes through a scheme dialog and then the system permission prompt. answer
 * runs the room-closed, permission, connect and jump steps, and changes to dialogMode, errorMsg
 * and hangup tell the screen what to show; finish hangs up and reopens home.
 */
package com.welvolor.core.trtc

import android.Manifest
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToast
import com.welvolor.toast.ToastType
import com.tencent.liteav.demo.trtc.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CallInViewModel : ViewModel() {

    private val _uiState: MutableStateFlow<CallInState>
    val uiState: StateFlow<CallInState>

    /**
     * Set while answer runs, so a second call that arrives while the first is still suspended
     * returns at once instead of running the steps twice.
     */
    private var isAnswerProgress: Boolean

    init {
        // Both permissions must be granted, or the state starts with the PermissionRequest dialog
        // and permission set to false.
        val granted = PermissionUtils.isGranted(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        _uiState = MutableStateFlow(
            CallInState(
                permission = granted,
                dialogMode = if (!granted) DialogMode.PermissionRequest else null
            )
        )
        uiState = _uiState.asStateFlow()
        isAnswerProgress = false
    }

    fun updateIntent(intent: Intent) {
        val hcUserId = intent.getStringExtra("hcUserId")
        val hcUserName = intent.getStringExtra("hcUserName")
        val roomId = intent.getStringExtra("roomId")
        val recordId = intent.getLongExtra("recordId", -1L)
        val visitId = intent.getStringExtra("visitId")
        val popMessage = intent.getStringExtra("popMessage")

        // Avatar text: first letter of each word of the caller's name
        val firstName = (hcUserName ?: "")
            .trim()
            .split(" ")
            .map { it ->
                val text = it.trim()
                // Repeated spaces make empty pieces that map to "", but they still add separators;
                // for example "ann  lee" gives "a  l", which becomes "A  L" after uppercase.
                if (text.isNotEmpty()) {
                    text.subSequence(0, 1).also { EvydLog.e2File("videoConsultation", text.subSequence(0, 1).toString()) }
                } else {
                    ""
                }
            }
            .joinToString(" ")
        EvydLog.e2File("videoConsultation", "final avatar : $firstName")

        // Replaces the whole room info with status reset to null, while the permission and dialog
        // fields stay as they were.
        _uiState.update {
            it.copy(
                roomInfo = RoomInfo(
                    hcUserId = hcUserId,
                    hcUserName = hcUserName,
                    roomId = roomId,
                    visitId = visitId,
                    recordId = recordId,
                    status = null,
                    popMessage = popMessage
                ),
                avatar = firstName.uppercase()
            )
        }

    }

    fun requestPermission() {
        // Closes the dialog and records that a request is under way; finish later passes
        // isRequestPermission to openHomeByEmptyActivity.
        _uiState.update { it.copy(dialogMode = null, isRequestPermission = true) }
        EVYDScheme.getInstance().process(
            "evydbh://permission/requestDialog?params={\"type\":\"camera_audio\"}",
            object : ISchemeCallback {
                override fun onError(code: Int, error: Any?) {
                    onDenied()
                }

                override fun onResult(schemeResponse: SchemeResponse) {
                    // Only a data value of exactly true goes on to the system prompt; any other
                    // value, like an error, counts as a denial.
                    if (schemeResponse.data == true) {
                        request()
                    } else {
                        onDenied()
                    }
                }
            }
        )
    }

    private fun onDenied() {
        // dialogMode stays null here, so no dialog appears now; the PermissionDenied dialog only
        // shows when permissionCheck runs during answer.
        _uiState.update { it.copy(permission = false, isRequestPermission = false) }
    }


    private fun request() {
        PermissionUtils.permission(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .callback { isAllGranted, _, _, _ ->
                _uiState.update { it.copy(permission = isAllGranted, isRequestPermission = false) }
            }
            .request()
    }




    // Runs the answer steps in order and stops at the first one that returns false
    suspend fun answer() {
        if (isAnswerProgress) return
        isAnswerProgress = true
        try {
            // The order matters: connect runs only for an open room with permission, and jump only
            // after connect returned code 0.
            val pipeline = listOf(
                ::hcpStateCheck,
                ::permissionCheck,
                ::connect,
                ::jump,
            )
            for (step in pipeline) {
                if (!step()) break
            }
        } finally {
            isAnswerProgress = false
        }
    }

    private suspend fun hcpStateCheck(): Boolean {
        // If the room is reported closed, the CallEnd dialog is shown and no later step runs.
        if (GlobalVideoState.getInstance().isRoomClosed(uiState.value.roomInfo)) {
            _uiState.update { it.copy(dialogMode = DialogMode.CallEnd) }
            return false
        }
        return true
    }

    private suspend fun permissionCheck(): Boolean {
        if (!uiState.value.permission) {
            // Reports each permission on its own, together with the room, before the denied dialog
            // is shown.
            IVideoProvider.getVideoProvider()?.logReport(mapOf(
                "source" to "CallInActivity",
                "state" to "no_permission",
                "data" to mapOf(
                    "camera" to PermissionUtils.isGranted(Manifest.permission.CAMERA),
                    "mic" to PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO),
                    "roomInfo" to uiState.value.roomInfo
                )
            ))
            _uiState.update { it.copy(dialogMode = DialogMode.PermissionDenied) }
            return false
        }
        return true
    }

    private suspend fun connect(): Boolean {
        val roomInfo = uiState.value.roomInfo
        // A missing room id or record id gives the error toast without any call to the provider.
        if (roomInfo?.roomId == null || roomInfo.recordId == null) {
            showErrorToast()
            return false
        }
        // If there is no provider, map and code are null, so the else branch shows the error
        // toast.
        val map = IVideoProvider.getVideoProvider()?.connect(roomInfo.roomId, roomInfo.recordId)
        val code = map?.get("code")
        val message = map?.get("msg")?.toString() ?: ""

        when (code) {
            // These two codes show the CallEnd dialog with the returned message; code cannot be 0
            // here, so this branch always returns false.
            10602, 10610 -> {
                _uiState.update { it.copy(dialogMode = DialogMode.CallEnd, errorMsg = message) }
                return (code == 0)
            }
            0 -> {
                return true
            }
            else -> {
                showErrorToast()
                return false
            }
        }
    }

    suspend fun finish() {
        // Hangup is only sent once room info exists; a missing room id is sent as "" and a missing
        // record id as -1.
        if (uiState.value.roomInfo != null) {
            IVideoProvider.getVideoProvider()?.hangup(uiState.value.roomInfo?.roomId ?: "", uiState.value.roomInfo?.recordId ?: -1L)
        }
        IVideoProvider.getVideoProvider()?.openHomeByEmptyActivity(uiState.value.isRequestPermission)
        _uiState.update { it.copy(hangup = true) }
    }


    private fun showErrorToast() {
        // If there is no provider, the toast text is an empty string.
        EvydToast.show(IVideoProvider.getVideoProvider()?.getString(R.string.trtc_error_msg) ?: "", ToastType.ERROR.level)
    }

    private suspend fun jump(): Boolean {
        // The video screen is started from whatever activity is on top, not from this screen's own
        // activity.
        val topActivity = ActivityUtils.getTopActivity()
        val intent = Intent(topActivity, TRTCVideoActivity::class.java)
        val roomInfo = uiState.value.roomInfo
        val account = IVideoProvider.getVideoProvider()?.getAccount()
        // Both room info and account are needed; otherwise the error toast shows and the failure
        // is logged with whichever value is null.
        if (roomInfo != null && account != null) {
            jumpLogEvent(roomInfo, account)
            intent.putExtra("room_id", roomInfo.roomId)
            intent.putExtra("record_id", roomInfo.recordId)
            intent.putExtra("user_id", account.userId)
            intent.putExtra("user_sig", account.userSig)
            intent.putExtra("sdk_app_id", account.sdkAppId)
            intent.putExtra("app_scene", 0)
            intent.putExtra("auto_audio_volumeType", 0)
            intent.putExtra("EarpieceMode", false)
            intent.putExtra("auto_received_audio", true)
            topActivity.startActivity(intent)
            // Sets the same hangup flag as finish, but only after the video activity has been
            // started.
            _uiState.update { it.copy(hangup = true) }
            return true
        }
        showErrorToast()
        jumpLogEvent(roomInfo, account)

        return false
    }

    private fun jumpLogEvent(roomInfo: RoomInfo?, account: VideoAccount?) {
        IVideoProvider.getVideoProvider()?.logReport(mapOf(
            "state" to "OpenTRTCVideoActivity",
            "data" to mapOf(
                "roomInfo" to roomInfo,
                "account" to account
            )
        ))
    }

}
