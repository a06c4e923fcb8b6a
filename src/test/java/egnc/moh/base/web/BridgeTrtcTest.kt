/*
 * Follows the trtcBridge group through one video call. show starts the room activity for a result,
 * and the test builds that activity itself from the started intent. It then waits until the
 * backend room counts two active members. showToast and closeToast answer at once and change the
 * room's notice view. The show callback arrives only once the room has finished through its close
 * button and its result is fed back to the web activity.
 */
package egnc.moh.base.web

import android.Manifest
import android.view.View
import android.widget.TextView
import com.tencent.liteav.demo.trtc.R
import com.welvolor.core.trtcroom.room.TRTCVideoRoomActivity
import egnc.moh.base.web.BridgePage.Companion.data
import egnc.moh.base.web.BridgePage.Companion.json
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** trtcBridge show opens the video room and answers when the room closes; showToast/closeToast/hide reach the room. */
@RunWith(RobolectricTestRunner::class)
class BridgeTrtcTest {

    @Test
    fun showJoinsTheRoomToastsReachItAndTheHangUpAnswers() {
        val page = BridgePage()
        // Granting both permissions up front keeps the room from prompting for them.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The backend room is opened before show, with the same order and room id that the call
        // passes.
        val room = TestApp.BACKEND.video.openRoom("order-7", 707, "doc-1", "Dr Tan")
        page.send("trtcBridge", json("""{"action":"show","options":{"roomId":707,"userId":"u-1","sdkAppId":1400000001,"userSig":"sig-1","orderId":"order-7"}}"""))
        AppHost.idle()
        val started = generateSequence { shadowOf(page.activity).nextStartedActivityForResult }
            .first { it.intent.component?.className == TRTCVideoRoomActivity::class.java.name }
        assertEquals(707, started.intent.getIntExtra("room_id", 0))
        // sdkAppId is sent as a number but expected on the intent as a string.
        assertEquals("1400000001", started.intent.getStringExtra("sdk_app_id"))
        assertEquals("order-7", started.intent.getStringExtra("order_id"))
        val call = Robolectric.buildActivity(TRTCVideoRoomActivity::class.java, started.intent).setup()
        // Waits until the room reports two active members, the count expected once the user has
        // joined.
        AppHost.until("the user joins the room") { room.active() == 2 }

        val toast = call.get().findViewById<TextView>(R.id.noticeToast)
        assertEquals("showToast success", data(page.call("trtcBridge", json("""{"action":"showToast"}"""))).getString("showToast"))
        AppHost.idle()
        // After showToast the notice view is visible; after closeToast it must be INVISIBLE rather
        // than GONE.
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals("closeToast success", data(page.call("trtcBridge", json("""{"action":"closeToast"}"""))).getString("closeToast"))
        AppHost.idle()
        assertEquals(View.INVISIBLE, toast.visibility)

        call.get().findViewById<View>(R.id.closeBtn).performClick()
        AppHost.until("the room is left") { call.get().isFinishing }
        val before = page.page.lastEvaluatedJavascript
        // The room activity's own result code and intent are handed back to the web activity, and
        // that is what releases the pending show callback.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(call.get()).resultCode, shadowOf(call.get()).resultIntent)
        val shown = page.answer("trtcBridge", before)
        assertEquals(0, shown.getInt("code"))
        // The show callback's data holds show as an empty object.
        assertEquals(0, data(shown).getJSONObject("show").length())

        assertEquals("hide success", data(page.call("trtcBridge", json("""{"action":"hide"}"""))).getString("hide"))
        AppHost.idle()
    }
}
