package egnc.moh.obdetia.nativeLib

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J24: Dart asks native to show a dialog over the home page and hears which button was tapped. */
@RunWith(RobolectricTestRunner::class)
class FlutterDialogTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val answers = mutableListOf<Any?>()
    private val reply = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(code: String, message: String?, details: Any?) { answers += "error $code $message" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    /**
     * The host's part a device build gets from its merged manifest and Google services config: the
     * default Firebase app with the messaging component, which the container asks for a push token.
     */

    @Test
    fun theNewPlanDialogAnswersSureWhenItsButtonIsTapped() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, nextStarted()).setup()
        idle()
        val dart = flutterEngine!!.dartExecutor.dartStandIn

        dart.nativeEvent("canShowDialog", emptyMap<String, Any>(), reply)
        idle()
        val plan = mapOf("title" to "A new plan", "description" to "Made for you", "confirmButtonText" to "Continue")
        dart.nativeEvent("showDialog", mapOf("bizCode" to "routines", "bizType" to "new_plan", "content" to plan), reply)
        idle()
        compose.onNodeWithText("A new plan").assertExists()
        dart.nativeEvent("canShowDialog", emptyMap<String, Any>(), reply)
        idle()
        compose.onNodeWithText("Continue").performClick()
        idle()

        assertEquals(listOf(mapOf("state" to 0), mapOf("state" to 1), mapOf("action" to "sure")), answers)
    }
}
