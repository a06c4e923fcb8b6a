/*
 * Starts an app that is not on its first install on the Dart container, then sends
 * showForcedUpdatePage with a title, content and button text. Dart must get true back at once. The
 * next started intent must be the upgrade page showing those three strings. Tapping its button
 * must send Dart a flutter_event named showForcedUpdatePageCallback.
 */
package egnc.moh.obdetia.nativeLib

import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import egnc.moh.obdetia.nativeLib.activities.UpgradeActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Dart's showForcedUpdatePage opens the upgrade page, whose button reports back to Dart. */
@RunWith(RobolectricTestRunner::class)
class ForcedUpdatePageTest {

    @Test
    fun dartOpensTheUpgradePageAndItsButtonAnswersDart() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, nextStarted()).setup()
        val dart = com.ixsanex.mobile.route.flutterEngine!!.dartExecutor.dartStandIn
        // Holds whichever of the three reply paths runs; an error keeps only its code, so it fails
        // the equality check visibly.
        var reply: Any? = null
        dart.nativeEvent("showForcedUpdatePage", mapOf("title" to "New version", "content" to "Please update", "confirm" to "Update"),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = code }
                override fun notImplemented() { reply = "notImplemented" }
            })
        idle()
        // true arrives before the upgrade page is even built, so this reply does not wait for the
        // user.
        assertEquals(true, reply)

        val upgradeIntent = nextStarted()
        assertEquals(UpgradeActivity::class.java.name, upgradeIntent.component?.className)
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, upgradeIntent).setup().get()
        assertEquals("New version", upgrade.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Please update", upgrade.findViewById<TextView>(R.id.tv_content).text.toString())
        val button = upgrade.findViewById<TextView>(R.id.tv_update)
        assertEquals("Update", button.text.toString())

        button.performClick()
        idle()
        // Every call Dart received goes into the message, so a failing run shows what did arrive.
        assertTrue(dart.received().toString(), dart.received().any {
            it.method == "flutter_event" && (it.arguments as Map<*, *>)["name"] == "showForcedUpdatePageCallback"
        })
    }
}
