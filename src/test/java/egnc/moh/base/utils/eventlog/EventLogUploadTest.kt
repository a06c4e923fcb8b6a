package egnc.moh.base.utils.eventlog

import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.config.Constants
import egnc.moh.base.config.RouteConstants
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.CountryCodeActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * J21: a native page's visit and its back click, and the click and custom events Dart sends through
 * evydbh://eventLog/..., are buffered and uploaded in batches; the backend holds them with their page ids.
 */
@RunWith(RobolectricTestRunner::class)
class EventLogUploadTest {

    @Test
    fun pageVisitsClicksAndCustomEventsAreBatchedAndUploadedWithTheirPageIds() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        ARouter.getInstance().build(RouteConstants.PAGE_COUNTRY_CODE).navigation(ApplicationProvider.getApplicationContext<App>())
        val page = Robolectric.buildActivity(CountryCodeActivity::class.java, nextStarted()).setup().get()
        idle()
        val toolbar = page.findViewById<Toolbar>(egnc.moh.base.R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val dart = flutterEngine!!.dartExecutor.dartStandIn
        val ignore = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }
        dart.process("evydbh://eventLog/click?pageId=home&domId=banner", "u-1", ignore)
        dart.process("evydbh://eventLog/custom?action=share&pageId=home&domId=share_button", "u-1", ignore)
        idle()

        val backend = TestApp.BACKEND
        fun has(vararg fields: Pair<String, String>) = backend.eventLogs.toList().any { record ->
            fields.all { (k, v) -> (record as Map<*, *>)[k] == v }
        }
        waitUntil("the events at the backend", 30) {
            has("action" to "visit", "pageid" to "app-ucenter-Country Code") &&
                has("action" to "click", "domid" to "back", "pageid" to "app-ucenter-Country Code") &&
                has("action" to "click", "domid" to "banner", "pageid" to "home") &&
                has("action" to "share", "cTitle" to "share_button", "pageId" to "home")
        }
        val batches = backend.received().filter { it.path == "/api/eventlog/multi_action" }
        assertTrue(batches.size.toString(), batches.any { (it.json()["data"] as List<*>).size > 1 })
    }
}
