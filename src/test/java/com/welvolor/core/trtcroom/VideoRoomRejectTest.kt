/*
 * Checks that declining a push-started video call ends the backend room with reason hangup and
 * finishes the ringing activity. The ring helper repeats the push click and ringing setup used for
 * accepted calls, with the order and room id as parameters. The room is opened on the backend
 * before ringing, and its number must suit the helper's request count.
 */
package com.welvolor.core.trtcroom

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

/** Error path: declining the call hangs the room up. */
@RunWith(RobolectricTestRunner::class)
class VideoRoomRejectTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Builds the push click for the given order and room and lets BHPushActivity start
     * CallInVCActivity, which is built from the recorded intent. It then waits for the account
     * request. The wait expects roomId - 600 get-account requests in total, so room 601 waits for
     * the first one, and each further ring in the same test needs the next room number.
     */
    private fun ring(orderId: String, roomId: Int): CallInVCActivity {
        val display = """{"name":"video/index","query":{"doctor_name":"Dr Tan","room_id":"$roomId","order_id":"$orderId","doctor_id":"doc-1"}}"""
        val click = Intent(ApplicationProvider.getApplicationContext<Application>(), BHPushActivity::class.java).putExtra("displayData", display)
        Robolectric.buildActivity(BHPushActivity::class.java, click).setup()
        val ringing = Robolectric.buildActivity(CallInVCActivity::class.java, AppHost.nextStarted(CallInVCActivity::class.java)).setup()
        AppHost.until("the account") { TestApp.BACKEND.received().count { it.path.endsWith("/video/get-account") } == roomId - 600 }
        return ringing.get()
    }

    @Test
    fun aDeclinedCallHangsUp() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        AppHost.startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup()
        // Room 601 matches the ring helper's expectation of one get-account request.
        val declined = TestApp.BACKEND.video.openRoom("order-1", 601, "doc-1", "Dr Tan")
        val first = ring("order-1", 601)
        // Decline is tapped on the ringing screen; the wait needs both the backend room ended and
        // the activity finishing.
        compose.onNodeWithText("Decline").performClick()
        AppHost.until("the hang-up") { declined.isEnded() && first.isFinishing }
        // Declining records hangup as the room's end reason.
        assertEquals("hangup", declined.endReason)
    }
}
