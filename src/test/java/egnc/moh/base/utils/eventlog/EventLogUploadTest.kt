package egnc.moh.base.utils.eventlog

import android.view.View
import android.webkit.WebView
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The first-install privacy page's visit and its Agree click, and the click and custom events Dart
 * sends through evydbh://eventLog/..., are buffered and uploaded in batches; the backend holds them with
 * their page ids.
 */
@RunWith(RobolectricTestRunner::class)
class EventLogUploadTest {

    @Test
    fun pageVisitsClicksAndCustomEventsAreBatchedAndUploadedWithTheirPageIds() {
        startSplash()
        val privacy = Robolectric.buildActivity(PrivacyUserActivity::class.java, nextStarted()).setup().get()
        idle()
        privacy.findViewById<WebView>(R.id.webview).scrollTo(0, 100) // read through, which enables Agree
        privacy.findViewById<View>(R.id.lb_agree).performClick()
        val dart = flutterEngine!!.dartExecutor.dartStandIn
        // The replies are not needed; only what reaches the backend is checked.
        val ignore = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }
        // The query's pageId and domId reach the backend record as pageid and domid.
        dart.process("evydbh://eventLog/click?pageId=home&domId=banner", "u-1", ignore)
        dart.process("evydbh://eventLog/custom?action=share&pageId=home&domId=share_button", "u-1", ignore)
        idle()

        val backend = TestApp.BACKEND
        // True if any record has every given key with the given value; keys are case-sensitive.
        fun has(vararg fields: Pair<String, String>) = backend.eventLogs.toList().any { record ->
            fields.all { (k, v) -> (record as Map<*, *>)[k] == v }
        }
        // The events are buffered and uploaded later, so this wait is given a limit of 30.
        waitUntil("the events at the backend", 30) {
            // The custom event is matched on action "share", cTitle and pageId, which differ from
            // the lower-case keys the other events use.
            has("action" to "visit", "pageid" to "Welcome") &&
                has("action" to "click", "domid" to "Agree", "pageid" to "Welcome") &&
                has("action" to "click", "domid" to "banner", "pageid" to "home") &&
                has("action" to "share", "cTitle" to "share_button", "pageId" to "home")
        }
        val batches = backend.received().filter { it.path == "/api/eventlog/multi_action" }
        // The batch count is the failure message, and a batch of more than one event shows the
        // events were grouped.
        assertTrue(batches.size.toString(), batches.any { (it.json()["data"] as List<*>).size > 1 })
    }
}
