/*
 * Covers an incoming video consultation that the backend marks as ended while it rings. The
 * incoming route opens CallInActivity, the test flips the ringing call's ended flag, and answering
 * then shows the call-ended dialog. Confirming the dialog must send a request whose path ends in
 * /stop, and the call must never record who answered. Camera and microphone are granted up front,
 * so no permission step is involved.
 */
package com.welvolor.core.trtc

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import com.welvolor.mobile.scheme.EVYDScheme
import java.net.URLEncoder
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Error path: a call the HCP ended while it rang answers 10602 on connect and shows "call ended". */
@RunWith(RobolectricTestRunner::class)
class VideoConsultationEndedTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun answeringACallTheServerEndedShowsCallEnded() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-2"; memberId = "m-2"; mobile = "7123457"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-2", user, null))
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        AppHost.startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup()
        AppHost.idle()
        // The backend rings room-9 with record 7 for hcp-2, and the incoming params below use the
        // same room, record and HCP id so the app's later requests match this call.
        val call = TestApp.BACKEND.video.ring("room-9", 7L, "hcp-2")
        val info = """{"hcUserId":"hcp-2","hcUserName":"Bo","roomId":"room-9","visitId":"v-2","recordId":7,"status":"CALL_STARTED","popMessage":"Calling"}"""
        // The scheme is processed directly with no callback, and that alone starts CallInActivity
        // here.
        EVYDScheme.getInstance().process("evydbh://videoConsultation/incoming?params=" + URLEncoder.encode(info, "UTF-8"), null)
        // CallInActivity is built from the intent the scheme started, and its ringing text is the
        // popMessage from the params.
        Robolectric.buildActivity(CallInActivity::class.java, AppHost.nextStarted(CallInActivity::class.java)).setup()
        compose.onNodeWithText("Calling").assertExists()
        // Set after the ringing screen is up but before Answer, so the app only discovers the end
        // when it tries to connect.
        call.ended = true

        compose.onNodeWithText("Answer").performClick()
        // The dialog appears after an asynchronous reply, so each round re-idles compose before
        // searching. fetchSemanticsNodes returns an empty list instead of failing when nothing
        // matches.
        AppHost.until("the call-ended dialog") { compose.waitForIdle(); compose.onAllNodesWithText("Call ended").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("The call has ended").assertExists()
        compose.onNodeWithText("OK").performClick()
        // Tapping OK must send a stop request; the wait scans every request the backend received.
        AppHost.until("the stop") { TestApp.BACKEND.received().any { it.path.endsWith("/stop") } }
        // answeredBy stays null because the ended call was never answered.
        assertTrue(call.answeredBy == null)
    }
}
