/*
 * Drives native dialogs from the Dart side of a logged-in home page. Each call sends a native
 * event through the engine's dart executor with one shared reply recorder, settles with idle() and
 * the Compose rule, taps, and checks the answer. First, canShowDialog must answer state 0 before
 * the plan dialog and state 1 while it shows. Then each bizCode and bizType pair is walked in
 * turn. Last, the upgrade page opens over home, and from then on canShowDialog and showDialog both
 * answer state 2.
 */
package egnc.moh.obdetia.nativeLib

import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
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
import egnc.moh.obdetia.nativeLib.activities.UpgradeActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Dart asks native to show a dialog over the home page: the one its bizCode/bizType selects shows and
 * answers the tapped button; over a page that takes no dialogs it answers the state instead.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterDialogTest {

    /**
     * An empty compose rule launches no activity of its own; it finds the Compose content of the
     * dialogs the app opens.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Keeps every answer Dart would get, in order, as one list. Success values go in as they are,
     * while errors and notImplemented go in as strings.
     */
    private val answers = mutableListOf<Any?>()
    private val reply = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(code: String, message: String?, details: Any?) { answers += "error $code $message" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    /** Dart shows the dialog bizCode/bizType select; tap (the text of a button, or a step) answers; returns the answer. */
    private fun show(bizCode: String, bizType: String, content: Map<String, Any>, bizData: Map<String, Any>, tap: () -> Unit): Any? {
        val dart = flutterEngine!!.dartExecutor.dartStandIn
        // Cleared first so that single() sees only this call's answers; a second answer or none
        // fails.
        answers.clear()
        dart.nativeEvent("showDialog", mapOf("bizCode" to bizCode, "bizType" to bizType, "content" to content, "bizData" to bizData), reply)
        idle()
        tap()
        // The tap's recomposition settles, and idle() runs after it, before the answer is read.
        compose.waitForIdle()
        idle()
        return answers.single()
    }

    /**
     * Checks the title first, so a wrong dialog fails here rather than showing up as a missing
     * answer.
     */
    private fun tapText(title: String, button: String): () -> Unit = {
        compose.onNodeWithText(title).assertExists()
        compose.onNodeWithText(button).performSemanticsAction(SemanticsActions.OnClick) // the button may sit below a small screen
    }

    @Test
    fun eachBizCodeShowsItsDialogAndAnswersTheTapOrTheStateOverAnotherPage() {
        // Skips the privacy page so the splash starts the Dart home container directly.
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
        // Three answers in order: state 0 before the plan dialog, state 1 while it shows, then the
        // confirm tap answered as sure.
        assertEquals(listOf(mapOf("state" to 0), mapOf("state" to 1), mapOf("action" to "sure")), answers)

        val sure = mapOf("action" to "sure")

        assertEquals(sure, show("app_flutter_native", "", mapOf("title" to "Health index up", "confirmButtonText" to "Great"),
            mapOf("points" to 5), tapText("Health index up", "Great")))
        assertEquals(sure, show("incentive", "", mapOf("title" to "First task done", "confirmButtonText" to "Claim"),
            mapOf("points" to 10), tapText("First task done", "Claim")))
        assertEquals(mapOf("action" to "cancel"), show("challenge", "", mapOf("title" to "Join the challenge",
            "confirmButtonText" to "Join", "cancelButtonText" to "Later"), emptyMap(), tapText("Join the challenge", "Later")))
        assertEquals(sure, show("rewards", "badge", mapOf("title" to "New badge", "button" to "View"), emptyMap(),
            tapText("New badge", "View")))
        // The coins dialog is built from views, so the test finds it through ShadowDialog and taps
        // its right button by id.
        assertEquals(sure, show("rewards", "coins", mapOf("title" to "Coins earned", "button" to "Collect", "quantity" to "20"), emptyMap()) {
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("Coins earned", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
            dialog.findViewById<TextView>(R.id.tv_right_opt).performClick()
        })
        assertEquals(sure, show("rewards", "shield", mapOf("title" to "Streak shield", "button" to "Got it"), emptyMap(),
            tapText("Streak shield", "Got it")))
        assertEquals(mapOf("action" to "dismiss"), show("rewards", "double", mapOf("title" to "Double points", "button" to "Use"), emptyMap()) {
            compose.onNodeWithText("Double points").assertExists()
            // The second clickable node is taken as the sheet's handle; tapping it closes the
            // sheet, which answers dismiss instead of sure.
            compose.onAllNodes(hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick) // the sheet's handle
        })
        assertEquals(sure, show("routines", "daily_streak", mapOf("title" to "Seven days", "confirmButtonText" to "Keep going"),
            mapOf("streakNumber" to 7), tapText("Seven days", "Keep going")))

        dart.nativeEvent("showForcedUpdatePage", mapOf("title" to "New version", "content" to "Please update", "confirm" to "Update"), reply)
        idle()
        // Building the upgrade page puts it over home; from here on the dialog calls answer state
        // 2.
        Robolectric.buildActivity(UpgradeActivity::class.java, nextStarted()).setup()
        idle()
        answers.clear()
        dart.nativeEvent("canShowDialog", emptyMap<String, Any>(), reply)
        // No content is passed; over the upgrade page this call answers state 2 as well.
        dart.nativeEvent("showDialog", mapOf("bizCode" to "routines", "bizType" to "new_plan"), reply)
        idle()
        assertEquals(listOf(mapOf("state" to 2), mapOf("state" to 2)), answers)
    }
}
