/*
 * Runs an incoming video call from start to finish under Robolectric. A logged-in user is saved,
 * the app is launched into its Flutter container, and the backend opens a room. A
 * push-notification click then carries that room's display data into BHPushActivity, which starts
 * the ringing CallInVCActivity. The test keeps moving the main looper's clock until the backend
 * room has ended and the ringing screen is finishing. It then checks that the backend received
 * exactly one hangup, for the room's order.
 */
package com.welvolor.core.trtcroom

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.welvolor.core.trtcroom.callin.CallInVCActivity
import com.welvolor.push.BHPushActivity
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Error path: a call left ringing past its time-out hangs the room up. */
@RunWith(RobolectricTestRunner::class)
class VideoRoomTimeOutTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun anUnansweredCallHangsUpAtItsTimeOut() {
        // With the first-install flag set to false, the splash does not take the first-install
        // route, so the launch goes straight to the container.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        // The saved account carries token "token-1", so the call reaches a logged-in user.
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        AppHost.startSplash()
        // nextStarted hands back the intent the splash started, and building it brings up the
        // Flutter container that the push click lands on.
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup()
        val unanswered = TestApp.BACKEND.video.openRoom("order-2", 602, "doc-1", "Dr Tan")
        // The query repeats the room just opened (room_id "602", order "order-2", doctor "doc-1"),
        // so the push refers to the ringing room.
        val display = """{"name":"video/index","query":{"doctor_name":"Dr Tan","room_id":"602","order_id":"order-2","doctor_id":"doc-1"}}"""
        val click = Intent(ApplicationProvider.getApplicationContext<Application>(), BHPushActivity::class.java).putExtra("displayData", display)
        Robolectric.buildActivity(BHPushActivity::class.java, click).setup()
        // nextStarted with a class takes the intent the push click started for the ringing screen;
        // get() keeps the activity so its finishing state can be polled.
        val ringing = Robolectric.buildActivity(CallInVCActivity::class.java, AppHost.nextStarted(CallInVCActivity::class.java)).setup().get()
        compose.onNodeWithText("Decline").assertExists()

        // The time-out is set once the account has come back; each turn moves the clock on past it.
        AppHost.until("the time-out") {
            // Each pass idles the looper across 66 seconds of clock time, and the pass stops only
            // when both the room and the screen have ended.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66))
            unanswered.isEnded() && ringing.isFinishing
        }
        // Comparing against a one-element list fails on a missing hangup, on a second hangup, and
        // on a hangup for another order.
        assertEquals(listOf<Any?>("order-2"), TestApp.BACKEND.received().filter { it.path.endsWith("/video/hangup") }.map { it.json()["orderId"] })
    }
}
