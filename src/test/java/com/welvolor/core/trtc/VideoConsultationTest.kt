/*
 * Follows a video consultation from the Flutter side through to hang-up. A native event on the
 * engine's Dart executor starts CallInActivity, and answering starts TRTCVideoActivity, which
 * enters the TRTC room. Tapping Hang up ends the call on the backend and empties the room. The
 * reply object collects the method-channel answer to the native event, which must be the single
 * value 0. Activities are built by hand from the intents AppHost records, and the ringing activity
 * is destroyed before hanging up.
 */
package com.welvolor.core.trtc

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import com.tencent.trtc.TRTCCloud
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An HCP's call reaches the app from Dart, rings on CallInActivity, is answered and hung up. */
@RunWith(RobolectricTestRunner::class)
class VideoConsultationTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Collects the channel result: success values as they are, and errors and notImplemented as
     * marker strings, so one equality check catches all three outcomes.
     */
    private val answers = mutableListOf<Any?>()
    private val reply = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    @Test
    fun anAnsweredCallJoinsTheRoomAndHangingUpStopsIt() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppHost.startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup()
        AppHost.idle()
        // ring prepares the backend's side of a call for room-7, record 42 and hcp-1. The returned
        // object exposes connecting, answeredBy, ended and endReason for the asserts below.
        val call = TestApp.BACKEND.video.ring("room-7", 42L, "hcp-1")

        // Sends the videoConsultation event with the same room, record and HCP id the backend is
        // ringing; recordId goes as an Int, while the backend was given 42L.
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("videoConsultation", mapOf(
            "hcUserId" to "hcp-1", "hcUserName" to "Ann Lee", "roomId" to "room-7", "visitId" to "v-1",
            "recordId" to 42, "status" to "CALL_STARTED", "popMessage" to "Your doctor is calling"), reply)
        val ringing = Robolectric.buildActivity(CallInActivity::class.java, AppHost.nextStarted(CallInActivity::class.java)).setup()
        compose.onNodeWithText("Ann Lee").assertExists()
        // The avatar shows the initials of the two words in the HCP name.
        compose.onNodeWithText("A L").assertExists()
        compose.onNodeWithText("Answer").performClick()

        // Answering starts the video activity with the room id in the room_id extra and marks the
        // backend call as connecting.
        val videoIntent = AppHost.nextStarted(TRTCVideoActivity::class.java)
        assertTrue(call.connecting)
        assertEquals("room-7", videoIntent.getStringExtra("room_id"))
        val video = Robolectric.buildActivity(TRTCVideoActivity::class.java, videoIntent).setup()
        // Entering the room is asynchronous, so the wait ends only once the user that answered on
        // the backend is listed among the room's TRTC users.
        AppHost.until("the room is entered") { call.answeredBy!! in TRTCCloud.roomUsers("room-7") }
        compose.waitForIdle()
        assertTrue(ringing.get().isFinishing)
        // The ringing activity already finished itself; pause, stop and destroy complete its
        // lifecycle before Hang up is tapped.
        ringing.pause().stop().destroy()
        compose.onNodeWithText("Hang up").performClick()

        // Waits, idling compose each round, until the backend call has ended and the video screen
        // is finishing.
        AppHost.until("the call is stopped") { compose.waitForIdle(); call.ended && video.get().isFinishing }
        // The native event is answered exactly once, with 0.
        assertEquals(listOf<Any?>(0), answers)
        assertEquals("hangup", call.endReason)
        // After hanging up, the TRTC room has no users left.
        assertTrue(TRTCCloud.roomUsers("room-7").isEmpty())
    }
}
