/*
 * Drives a sport track from start to end. The test seeds activity a-7 on the sport backend, opens
 * FitNavigationActivity through the page/sport_track scheme, and feeds it two location fixes
 * through the app's broadcast. It then clicks pause, resume, pause and end, and waits after each
 * click for both the backend's track status and the button the page shows next. The track reports,
 * the too-short dialog and the summary intent are checked against the values seeded at the start.
 */
package egnc.moh.obdetia.health

import android.content.Intent
import android.location.Location
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.welvolor.mobile.scheme.scheme.Router
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.HealthConnectHost
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * page/sport_track opens FitNavigationActivity with the activity's detail; fixes broadcast to the app's
 * receiver add distance and go out in the track report that pause forces, and the calories the Health Connect
 * host holds for the walk show on the page; pause, resume and end reach the
 * server; the server's too-short refusal is shown and confirmed; the summary page opens.
 */
@RunWith(RobolectricTestRunner::class)
class SportTrackTest {

    /**
     * Builds a fix with 5 m accuracy and the current time; only its latitude and longitude change
     * between calls.
     */
    private fun fix(lat: Double, lng: Double) = Location("fused").apply {
        latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
    }

    /** The app has taken the server's answer in: the button it offers next is shown. */
    private fun shown(page: android.app.Activity, id: Int) = page.findViewById<android.view.View>(id).visibility == android.view.View.VISIBLE

    @Test
    fun aTrackRunsPausesResumesAndEndsAfterConfirmation() {
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        val track = TestApp.BACKEND.sport.startActivity("a-7", "Morning walk", 600)
        // the calories the Health Connect host holds for the walk so far
        HealthConnectHost.calories += Triple(track.startTime, track.startTime + 1, 150_000.0)
        HealthConnectHost.install()
        HealthConnectHost.grantAll()
        AppHost.startToFirstPage()

        val params = URLEncoder.encode("""{"id":"a-7"}""", "UTF-8")
        // The activity id goes in as URL-encoded JSON in the params query; no callback is needed
        // because the test checks the started intent instead.
        Router.getInstance().handle("evydbh://page/sport_track?params=$params", null)
        val opened = nextStarted()
        assertEquals(FitNavigationActivity::class.java.name, opened.component?.className)
        // Robolectric records started intents without launching them, so the page is built from
        // the recorded intent.
        val page = Robolectric.buildActivity(FitNavigationActivity::class.java, opened).setup().get()
        waitUntil("the detail") { page.findViewById<TextView>(R.id.title).text == "Morning walk" }

        val app = ApplicationProvider.getApplicationContext<App>()
        listOf(fix(4.8900, 114.9400), fix(4.8909, 114.9400)).forEach {
            app.sendBroadcast(Intent("LOCATION_SERVICE_DATA_ACTION").setPackage(app.packageName).putExtra("data", it))
            // Idling after each broadcast lets the receiver handle the fixes one at a time and in
            // order.
            idle()
        }
        assertTrue(RunningSportManager.getInstance().distance > 90)
        waitUntil("the calories burnt") { listOf(page.views.item1Value, page.views.item2Value).any { it.text.endsWith("kcal") } }

        page.findViewById<android.view.View>(R.id.pause).performClick()
        // The wait needs both the server's status and the resume button, so the page must have
        // handled the server's answer.
        waitUntil("the pause") { track.status == "pause" && shown(page, R.id.resume) }
        val report = track.reports.first()
        assertTrue((report["distance"] as Number).toDouble() > 90)
        // The report holds a single point, and its first coordinate is the longitude 114.94.
        assertEquals(114.94, ((report["locationList"] as List<*>).single() as List<*>)[0] as Double, 1e-6)

        page.findViewById<android.view.View>(R.id.resume).performClick()
        waitUntil("the resume") { track.status == "ongoing" && shown(page, R.id.pause) }
        page.findViewById<android.view.View>(R.id.pause).performClick()
        // After the second pause the end button must be shown.
        waitUntil("the second pause") { track.status == "pause" && shown(page, R.id.end) }

        page.findViewById<android.view.View>(R.id.end).performClick()
        // A lambda, so each poll looks for the latest shown TrackLeaveLessDialog again.
        val tooShort = { ShadowDialog.getShownDialogs().lastOrNull { it.javaClass.simpleName == "TrackLeaveLessDialog" && it.isShowing } }
        waitUntil("the too-short dialog") { tooShort() != null }
        val dialog = tooShort()!!
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_msg).text.contains("less than 600 s"))
        dialog.findViewById<android.view.View>(R.id.sure).performClick()
        waitUntil("the end") { track.status == "end" }
        val summary = nextStarted()
        assertEquals(egnc.moh.base.web.WebViewActivity::class.java.name, summary.component?.className)
        // The summary opens in WebViewActivity, at the backend's base URL plus /bnotm/#/summary
        // with the activity id.
        assertEquals("${TestApp.BACKEND.baseUrl()}/bnotm/#/summary?id=a-7", summary.getStringExtra(egnc.moh.base.config.Constants.WEB_LOAD_URL))
        assertTrue(page.isFinishing)
    }
}
