/*
 * Exercises both track pages under Robolectric, with a signed-in user and sport records seeded on
 * the backend. Each page is opened through the router, and the test waits for its detail and a
 * moving clock before feeding location broadcasts and checking the reports. Endpoints are then
 * made to fail, to check that the page recovers, before the page is ended and its summary event to
 * Dart is awaited. Handlers on TestApp.BACKEND are swapped and then put back, so each later step
 * reaches the normal endpoints, and the steps depend on that order. The last part makes every
 * report fail with an API error, and each page must close from its day-end dialog.
 */
package com.welvolor.core.mobile.android.health.activity

import android.content.Intent
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.mobile.scheme.scheme.Router
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.routines.sport.ui.rightBtnClick
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import com.welvolor.core.mobile.android.health.newtrack.NewTrackDialog
import standin.backend.BackendStandIn

/**
 * page/sport opens TrackActivity and page/routines_sport_track opens NewTrackActivity; their timers run,
 * fixes broadcast to the app go out in their track reports (the routines report with the distance walked); ending
 * too early asks first ("End" ends), then sends goSummary / goSummaryNew to Dart. A record the server has
 * auto-aborted ends the page with the day-end dialog.
 */
@RunWith(RobolectricTestRunner::class)
class TrackPagesTest {

    /**
     * Builds a scheme link whose params is URL-encoded JSON holding only the record id.
     */
    private fun link(path: String, id: String) =
        "evydbh://$path?params=" + URLEncoder.encode("""{"id":"$id"}""", "UTF-8")

    /**
     * Walks the view tree depth first and collects every TextView's text, so the routines page can
     * be read without view ids.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Returns the first flutter_event whose arguments mention name, or null until one is sent.
     */
    private fun summaryEvent(name: String) = flutterEngine!!.dartExecutor.dartStandIn.received()
        .firstOrNull { it.method == "flutter_event" && name in it.arguments.toString() }

    @Test
    fun bothTrackersRunReportAndEndToTheirSummary() {
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        // The account is saved before startToFirstPage, so the app starts with this user already
        // in place.
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        // The returned records are read back later for reports, points, status and distance.
        val dtx = TestApp.BACKEND.sport.startRecord("r-1", "Evening run", 600)
        val routines = TestApp.BACKEND.sport.startRecord("r-2", "Park walk", 600)
        AppHost.startToFirstPage()
        val app = ApplicationProvider.getApplicationContext<App>()
        // Sends a fix with a fixed longitude, so any distance comes only from the change in
        // latitude; setPackage keeps the broadcast inside the app.
        fun walkTo(lat: Double) = app.sendBroadcast(Intent("DTX_LOCATION_SERVICE_DATA_ACTION").setPackage(app.packageName)
            .putExtra("data", Location("fused").apply { latitude = lat; longitude = 114.94; accuracy = 5f; time = System.currentTimeMillis() }))

        Router.getInstance().handle(link("page/sport", "r-1"), null)
        val dtxIntent = nextStarted()
        assertEquals(TrackActivity::class.java.name, dtxIntent.component?.className)
        val page = Robolectric.buildActivity(TrackActivity::class.java, dtxIntent).setup().get()
        waitUntil("the DTX detail") { page.viewModel.name == "Evening run" }
        // The duration is read once and then awaited to change, which shows the timer is running.
        val shown = page.viewModel.duration
        waitUntil("the DTX timer") { page.viewModel.duration != shown }
        walkTo(4.89)
        // Waits for a report with a non-empty locationList, which shows that the broadcast fix
        // reached a report.
        waitUntil("the DTX report") { dtx.reports.any { (it["locationList"] as? List<*>)?.isNotEmpty() == true } }
        // back, then "end now" while the server answers the forced report with an error page: the page says so and
        // leaves its spinner (back is ignored while it spins)
        val dtxReport = TestApp.BACKEND.handler("POST", "/api/routines/app/exercise/upload-track-report")
        val failedReports = AtomicInteger()
        // Every report now gets an HTML body instead of the expected reply, and each attempt is
        // counted.
        TestApp.BACKEND.on("POST", "/api/routines/app/exercise/upload-track-report") { failedReports.incrementAndGet(); BackendStandIn.Raw("<html>502 Bad Gateway</html>") }
        page.onBackPressed()
        waitUntil("the DTX leave dialog") { page.viewModel.dialog != null }
        // Runs the leave dialog's right button with a main-thread scope, the same as a tap.
        rightBtnClick(page.viewModel, CoroutineScope(Dispatchers.Main))
        waitUntil("the failed DTX report") { failedReports.get() > 0 }
        // The page must clear its spinner after the failed report rather than hang.
        waitUntil("the DTX spinner to go") { !page.isLoading() }
        // Restores the normal report handler so that ending the record succeeds.
        TestApp.BACKEND.on("POST", "/api/routines/app/exercise/upload-track-report", dtxReport)
        // the Compose page's End button calls its delegate's onStopButton
        TrackActivity::class.java.getDeclaredField("delegate").apply { isAccessible = true }.get(page)!!
            .let { it.javaClass.getMethod("onStopButton").invoke(it) }
        // too short for the server: the dialog's button that ends says so
        waitUntil("the DTX end dialog") { page.viewModel.dialog != null }
        // Comparing pairs checks both labels at once; invoking the right listener ends the record.
        page.viewModel.dialog!!.run { assertEquals("End" to "Keep going", rightBtn to leftBtn); rightOnClickListener!!() }
        waitUntil("goSummary") { summaryEvent("goSummary") != null }
        // The backend record itself must now read end, not just the page.
        assertEquals("end", dtx.status)
        assertTrue(summaryEvent("goSummary").toString().contains("r-1"))

        Router.getInstance().handle(link("page/routines_sport_track", "r-2"), null)
        val newIntent = nextStarted()
        assertEquals("com.welvolor.core.mobile.android.health.newtrack.NewTrackActivity", newIntent.component?.className)
        // The activity class is loaded from the intent's class name. The raw Class cast lets
        // buildActivity accept it.
        val newPage = Robolectric.buildActivity(Class.forName(newIntent.component!!.className) as Class<android.app.Activity>, newIntent).setup().get()
        val root = newPage.window.decorView
        waitUntil("the routines detail") { "Park walk" in texts(root) }
        // Matches clock text of the form 00:01:23.
        val clock = Regex("\\d\\d:\\d\\d:\\d\\d")
        val before = texts(root).first { clock.matches(it) }
        waitUntil("the routines timer") { texts(root).first { clock.matches(it) } != before }
        walkTo(4.8900)
        waitUntil("the routines first point") { routines.points.isNotEmpty() }
        // The latitude rises by 0.0009 degrees twice, from 4.8900 to 4.8918, and each step is
        // about 100 m. That is why the distance is checked as 200 within 5.
        walkTo(4.8909); AppHost.idle(); walkTo(4.8918); AppHost.idle()
        // the app sends no report window under 3 s (it waits and reads again), so the pause comes after one
        waitUntil("3 s since the last report") { System.currentTimeMillis() - routines.latestDeviceUploadTs > 3000 }
        // a pause the server answers with an error page leaves the track running: its clock goes on
        val pauseCall = TestApp.BACKEND.handler("POST", "/api/routines/app/exercise/pause")
        // As with the reports, each failed pause is counted, and the body is HTML instead of the
        // expected reply.
        val failedPauses = AtomicInteger()
        TestApp.BACKEND.on("POST", "/api/routines/app/exercise/pause") { failedPauses.incrementAndGet(); BackendStandIn.Raw("<html>502 Bad Gateway</html>") }
        newPage.findViewById<View>(com.welvolor.core.mobile.android.health.R.id.pause).performClick()
        waitUntil("the failed pause") { failedPauses.get() > 0 }
        // The loading view must stop being visible once the failed pause is over.
        waitUntil("the routines spinner to go") { newPage.findViewById<View>(com.welvolor.core.mobile.android.health.R.id.loading).visibility != View.VISIBLE }
        val afterFailedPause = texts(root).first { clock.matches(it) }
        // The clock keeps changing after the failure, so the track was not paused.
        waitUntil("the routines timer after the failed pause") { texts(root).first { clock.matches(it) } != afterFailedPause }
        assertEquals("ongoing", routines.status)
        // Restores the pause handler for the real pause that follows.
        TestApp.BACKEND.on("POST", "/api/routines/app/exercise/pause", pauseCall)
        // The wait is needed again because new fixes may have been reported since the last one.
        waitUntil("3 s since the last report") { System.currentTimeMillis() - routines.latestDeviceUploadTs > 3000 }
        newPage.findViewById<View>(com.welvolor.core.mobile.android.health.R.id.pause).performClick()
        waitUntil("the routines pause") { routines.status == "pause" }
        assertTrue(routines.reports.isNotEmpty())
        // The latest report carries routineType routines.
        assertEquals("routines", routines.reports.last()["routineType"])
        assertEquals(200.0, routines.distance, 5.0)
        // The last point lists longitude first, then latitude, matching the final fix: 114.94 and
        // 4.8918.
        assertEquals(listOf(114.94, 4.8918), routines.points.last().take(2))
        newPage.findViewById<View>(com.welvolor.core.mobile.android.health.R.id.stop).performClick()
        waitUntil("the routines end dialog") { ShadowDialog.getLatestDialog() is NewTrackDialog }
        (ShadowDialog.getLatestDialog() as NewTrackDialog).run {
            // On this dialog cancelView shows End and sureView shows Keep going, so clicking
            // cancelView ends the record.
            assertEquals("End" to "Keep going", cancelView.text.toString() to sureView.text.toString())
            cancelView.performClick()
        }
        waitUntil("goSummaryNew") { summaryEvent("goSummaryNew") != null }
        assertEquals("end", routines.status)
        assertTrue(summaryEvent("goSummaryNew").toString().contains("r-2"))

        // records the server has auto-aborted: the answer to the first report brings up the day-end dialog, whose
        // button closes the page
        TestApp.BACKEND.on("POST", "/api/routines/app/exercise/upload-track-report") { throw BackendStandIn.ApiError(20000010, "The activity has ended.") }
        // The report handler now throws for every record, so r-3 and r-4 both meet the error on
        // their first report.
        TestApp.BACKEND.sport.startRecord("r-3", "Morning run", 600)
        Router.getInstance().handle(link("page/sport", "r-3"), null)
        val abortedDtx = Robolectric.buildActivity(TrackActivity::class.java, nextStarted()).setup().get()
        waitUntil("the r-3 detail") { abortedDtx.viewModel.name == "Morning run" }
        walkTo(4.89)
        // The dialog appears only after the first fix triggers a report.
        waitUntil("the DTX day-end dialog") { abortedDtx.viewModel.dialog?.title == "Activity ended" }
        // The right button of the day-end dialog closes the page.
        abortedDtx.viewModel.dialog!!.rightOnClickListener!!()
        assertTrue(abortedDtx.isFinishing)
        TestApp.BACKEND.sport.startRecord("r-4", "Evening walk", 600)
        Router.getInstance().handle(link("page/routines_sport_track", "r-4"), null)
        // Reuses the routines activity class name taken from the earlier intent.
        val abortedRoutines = Robolectric.buildActivity(Class.forName(newIntent.component!!.className) as Class<android.app.Activity>, nextStarted()).setup().get()
        waitUntil("the r-4 detail") { "Evening walk" in texts(abortedRoutines.window.decorView) }
        walkTo(4.89)
        // Only a dialog that is still showing counts, so an earlier NewTrackDialog cannot satisfy
        // the wait.
        waitUntil("the routines day-end dialog") { (ShadowDialog.getLatestDialog() as? NewTrackDialog)?.takeIf { it.isShowing }?.title == "Activity ended" }
        (ShadowDialog.getLatestDialog() as NewTrackDialog).sureView.performClick()
        // Here sureView is the button that closes the page.
        waitUntil("the routines page to close") { abortedRoutines.isFinishing }
    }
}
