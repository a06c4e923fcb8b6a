/*
 * Logs in, opens the app on its Flutter home activity, and then taps a series of notifications by
 * launching BHPushActivity with a push_msg JSON whose displayData differs each time. Each tap is
 * checked where its kind ends up: no started activity, a container route, a video room-status
 * request, a WebViewActivity with the link, or process calls received by dartStandIn. The taps run
 * in turn on the same app, so each check reads the next result after the earlier ones were taken.
 */
package egnc.moh.obdetia.push

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.push.BHPushActivity
import egnc.moh.base.config.Constants
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tapped notification is dispatched by its display data: tips, native page, video call, H5 page, Cordova. */
@RunWith(RobolectricTestRunner::class)
class PushDispatchTest {

    private val app get() = ApplicationProvider.getApplicationContext<App>()

    /** Taps a notification BHNotificationManager built for this display data. */
    private fun tap(displayData: String) {
        // displayData is put as a JSON string value, so each case passes raw JSON text rather than
        // a nested object.
        val message = JSONObject().put("msg_id", "7").put("displayData", displayData).toString()
        Robolectric.buildActivity(BHPushActivity::class.java,
            Intent(app, BHPushActivity::class.java).putExtra("push_msg", message)).setup()
        // Lets the push activity finish dispatching before the caller checks the result.
        AppHost.idle()
    }

    private fun processedByDart() =
        flutterEngine!!.dartExecutor.dartStandIn.received().filter { it.method == "process" }.map { it.arguments }

    @Test
    fun eachTypeReachesItsPage() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        AppHost.logIn()
        AppHost.startSplash()
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, AppHost.nextStarted()).setup() // the app is open on home

        tap("{}")
        // Display data with no type or name must start no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)

        tap("""{"type":"obdetia","name":"evydbh://page/qrcode"}""")
        assertEquals("page/qrcode", AppHost.containerRoute(AppHost.nextStarted()))

        tap("""{"name":"video/index","query":{"order_id":"o-1","room_id":"r-1","doctor_name":"Dr Lee","doctor_id":"d-1"}}""")
        AppHost.waitUntil("the room check") {
            // The video tap is checked only through its backend request, matched on the path
            // suffix and on both query ids.
            TestApp.BACKEND.received().any { it.path.endsWith("/video/room-status") && it.query["orderId"] == "o-1" && it.query["roomId"] == "r-1" }
        }

        tap("""{"type":"h5","link":"https://h5.example/news"}""")
        val web = AppHost.nextStarted()
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertEquals("https://h5.example/news", web.getStringExtra(Constants.WEB_LOAD_URL))

        tap("""{"type":"cordova","name":"health/index","query":{"a":"b"}}""")
        assertTrue("evydbh://cordova?path=health/index?a=b" in processedByDart())
        tap("""{"type":"cordova","name":"me"}""")
        // The name me becomes the home route with tab 4: it is sent to Dart and also started as
        // ui/home.
        assertTrue("evydbh://ui/home?tab=4" in processedByDart())
        assertEquals("ui/home", AppHost.containerRoute(AppHost.nextStarted()))
    }
}
