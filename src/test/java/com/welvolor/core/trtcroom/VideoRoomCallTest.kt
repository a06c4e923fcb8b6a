/*
 * Covers the video room flow started from a push click. BHPushActivity reads a video/index
 * displayData payload and starts CallInVCActivity, which fetches a video account and, on Answer,
 * starts TRTCVideoRoomActivity. The backend room and the TRTC room are prepared first with two
 * remote users, so the layout can be checked. The doctor's big stream must fill the main view and
 * the other member's must not, and the doctor's screen share must then take over the main view.
 * Closing the room marks the app's member as left on the backend and leaves both remote users in
 * the TRTC room.
 */
package com.welvolor.core.trtcroom

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.tencent.liteav.demo.trtc.R
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.welvolor.core.trtcroom.callin.CallInVCActivity
import com.welvolor.core.trtcroom.room.TRTCVideoRoomActivity
import com.welvolor.core.trtcroom.room.widget.videolayout.TRTCVideoRoomLayoutManager
import com.welvolor.push.BHPushActivity
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A video/index push click rings CallInVCActivity with the doctor's name; accepting joins the room with the doctor in the main view, then his shared screen. */
@RunWith(RobolectricTestRunner::class)
class VideoRoomCallTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anAcceptedCallJoinsTheRoomShowsTheDoctorAndLeaves() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppHost.startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup()
        AppHost.idle()
        // openRoom creates backend room order-1 with TRTC room 501 and doctor doc-1, and join adds
        // a second member with role itss.
        val room = TestApp.BACKEND.video.openRoom("order-1", 501, "doc-1", "Dr Tan")
        room.join("itss-1", "Nurse Lim", "itss")
        // Both remote users are in TRTC room 501 before the app joins, so their streams exist once
        // the app enters.
        TRTCCloud.remoteUserEnter("501", "itss-1")
        TRTCCloud.remoteUserEnter("501", "doc-1")

        // The push payload names the route and carries a query for room 501, order-1 and doc-1,
        // matching the room opened above.
        val display = """{"name":"video/index","query":{"doctor_name":"Dr Tan","room_id":"501","order_id":"order-1","doctor_id":"doc-1"}}"""
        val click = Intent(ApplicationProvider.getApplicationContext(), BHPushActivity::class.java).putExtra("displayData", display)
        Robolectric.buildActivity(BHPushActivity::class.java, click).setup()
        val ringing = Robolectric.buildActivity(CallInVCActivity::class.java, AppHost.nextStarted(CallInVCActivity::class.java)).setup()
        // The ringing text is built from doctor_name and has a period after the name.
        compose.onNodeWithText("Doctor Dr Tan. is calling you for a video consultation.").assertExists()
        // Answer is tapped only after the app has requested the video account, and idle lets that
        // reply be handled first.
        AppHost.until("the account") { TestApp.BACKEND.received().any { it.path.endsWith("/video/get-account") } }
        AppHost.idle()
        compose.onNodeWithText("Answer").performClick()

        // Answering starts the room activity and finishes the ringing one, whose lifecycle is
        // completed before the room is built.
        val roomIntent = AppHost.nextStarted(TRTCVideoRoomActivity::class.java)
        assertTrue(ringing.get().isFinishing)
        ringing.pause().stop().destroy()
        val call = Robolectric.buildActivity(TRTCVideoRoomActivity::class.java, roomIntent).setup()
        val layout = call.get().findViewById<TRTCVideoRoomLayoutManager>(R.id.trtc_video_view_layout)
        // The main view is the one whose container is MATCH_PARENT wide. The lookup can return
        // null until the doctor's big stream is attached, hence the nullable chain.
        AppHost.until("the doctor in the main view") {
            val doctor = layout.findCloudViewView("doc-1", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
            (doctor?.parent as View?)?.layoutParams?.width == RelativeLayout.LayoutParams.MATCH_PARENT
        }
        // The app's own user id comes from the room intent and keys its member record on the
        // backend.
        val me = roomIntent.getStringExtra("user_id")!!
        // isLeave 0 marks the app user as present. The 3 active members match the app user, the
        // doctor and the itss member.
        assertEquals(0, room.member(me)!!["isLeave"])
        assertEquals(3, room.active())
        // The time view must change from its first text, which shows that the call timer is
        // running.
        val time = call.get().findViewById<TextView>(R.id.time)
        val started = time.text.toString()
        AppHost.until("the timer") { time.text.toString() != started }
        // The itss member's video, looked up with stream type given as 0, sits in a container that
        // is not MATCH_PARENT wide.
        assertNotEquals((layout.findCloudViewView("itss-1", 0).parent as View).layoutParams.width, RelativeLayout.LayoutParams.MATCH_PARENT)
        // Turning on screen share for doc-1 must move the doctor's sub stream into the main view.
        TRTCCloud.remoteScreenShare("501", "doc-1", true)
        AppHost.until("the shared screen in the main view") {
            (layout.findCloudViewView("doc-1", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB)?.parent as View?)?.layoutParams?.width == RelativeLayout.LayoutParams.MATCH_PARENT
        }

        // The close button leaves the room. The wait needs both the backend marking the member as
        // left and the activity finishing.
        call.get().findViewById<View>(R.id.closeBtn).performClick()
        AppHost.until("the room is left") { room.member(me)!!["isLeave"] == 1 && call.get().isFinishing }
        // Only the app left; the two remote users are still in TRTC room 501.
        assertEquals(setOf("itss-1", "doc-1"), TRTCCloud.roomUsers("501"))
    }
}
