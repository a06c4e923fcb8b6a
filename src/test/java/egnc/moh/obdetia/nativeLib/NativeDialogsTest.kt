/*
 * Checks that each native dialog Dart opens through a native event reports the tapped button as
 * its reply. The helper sends the event and takes the next started intent, which must target the
 * expected dialog activity. It then builds that activity, checks the button text and taps it. The
 * incentive dialog answers onTap confirm, also when one parameter is null, and the scan dialog
 * answers onTap again.
 */
package egnc.moh.obdetia.nativeLib

import android.app.Activity
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import egnc.moh.obdetia.scheme.dialogHandler.NativeDialogActivity
import egnc.moh.obdetia.scheme.dialogHandler.ScanNoResultDialogActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The native dialogs Dart opens answer their Dart caller with what was tapped. */
@RunWith(RobolectricTestRunner::class)
class NativeDialogsTest {

    /** Dart sends native_event name; the dialog it opens is tapped on tapId; returns Dart's reply. */
    private fun <A : Activity> tapDialog(name: String, params: Map<String, Any?>, dialog: Class<A>, tapId: Int, text: String): Any? {
        val dart = com.ixsanex.mobile.route.flutterEngine!!.dartExecutor.dartStandIn
        // Read only after the tap and idle(), so it holds whatever the dialog answered by then; an
        // error keeps only its code.
        var reply: Any? = null
        dart.nativeEvent(name, params, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = code }
            override fun notImplemented() { reply = "notImplemented" }
        })
        idle()
        val intent = nextStarted()
        assertEquals(dialog.name, intent.component?.className)
        // setup() creates, starts and resumes the dialog before its button is looked up by id.
        val button = Robolectric.buildActivity(dialog, intent).setup().get().findViewById<TextView>(tapId)
        assertEquals(text, button.text.toString())
        button.performClick()
        idle()
        return reply
    }

    @Test
    fun eachDialogAnswersDartWithTheTappedButton() {
        // Skipping the privacy page lets the splash start the Dart container, whose engine the
        // helper uses.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, nextStarted()).setup()

        assertEquals(mapOf("onTap" to "confirm"), tapDialog("showIncentiveDialog",
            mapOf("type" to "badges", "title" to "Well done", "btnText" to "OK"),
            NativeDialogActivity::class.java, R.id.tv_button, "OK"))
        // a field Dart has no value for comes as null
        assertEquals(mapOf("onTap" to "confirm"), tapDialog("showIncentiveDialog",
            mapOf("type" to "badges", "icon" to null, "title" to "Well done", "btnText" to "OK"),
            NativeDialogActivity::class.java, R.id.tv_button, "OK"))
        // A different dialog and button id: the scan dialog's again button answers again, not
        // confirm.
        assertEquals(mapOf("onTap" to "again"), tapDialog("showScanNoHandlerDialog",
            mapOf("title" to "Invalid", "again" to "Scan again"),
            ScanNoResultDialogActivity::class.java, R.id.tv_button_again, "Scan again"))
    }
}
