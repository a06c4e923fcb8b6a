/*
 * Drives the notification dialog twice and a permission dialog once from Dart, taps their buttons
 * and checks what Dart gets back. Every reply lands in the one answers list through reply. The
 * final assertion therefore depends on the exact order of the six native events. The notification
 * dialog is a classic Dialog found through ShadowDialog; the permission dialog is Compose content
 * reached through the compose rule.
 */
package egnc.moh.obdetia.scheme

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The notification and permission dialogs Dart opens answer it with what was tapped. */
@RunWith(RobolectricTestRunner::class)
class PermissionDialogsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val answers = mutableListOf<Any?>()
    /**
     * Shared by every native event in the test, so answers keeps all replies in the order they
     * came.
     */
    private val reply = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += result }
        override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    /**
     * Sends requestNotification with the dialog texts and runs pending work. It then clicks
     * whichever of the sure and cancel views shows the given label; first throws if neither does.
     */
    private fun tapNotificationDialog(button: String) {
        val texts = mapOf("title" to "Stay informed", "message" to "Allow notifications?", "confirm" to "Allow", "cancel" to "Not now")
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("requestNotification", texts, reply)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        val view = (listOf(R.id.sure, R.id.cancel).map { dialog.findViewById<android.widget.TextView>(it) }).first { it.text == button }
        view.performClick()
        idle()
    }

    @Test
    fun notificationAndPermissionDialogsAnswerWhatWasTapped() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, nextStarted()).setup()
        idle()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val dart = flutterEngine!!.dartExecutor.dartStandIn

        tapNotificationDialog("Not now")
        dart.nativeEvent("isNotificationOn", emptyMap<String, Any>(), reply)
        idle()
        // Granting POST_NOTIFICATIONS between the two rounds is what lets the Allow round and the
        // second isNotificationOn answer differently from the first round.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tapNotificationDialog("Allow")
        dart.nativeEvent("isNotificationOn", emptyMap<String, Any>(), reply)
        idle()

        dart.nativeEvent("ShowPermissionDialog", mapOf("type" to "camera"), reply)
        idle()
        // The camera dialog is found by its title string and confirmed by clicking the sure
        // button's text.
        compose.onNodeWithText(app.getString(R.string.permission_dialog_camera_title)).assertExists()
        compose.onNodeWithText(app.getString(R.string.permission_dialog_btn_sure)).performClick()
        idle()
        dart.nativeEvent("ShowPermissionDialog", mapOf("type" to "no-such-type"), reply)
        idle()

        // Expected order: the "Not now" round and its isNotificationOn give -1 and -1. The "Allow"
        // round after the grant gives 0 and 0. The confirmed camera dialog gives true, and the
        // unknown type gives false.
        assertEquals(listOf(-1, -1, 0, 0, true, false), answers)
    }
}
