/*
 * Checks the home-page syncHealthDataByHome native event. The first test saves a logged-in user,
 * puts one step record in HealthConnectHost and sets lastDataTs on the test backend. It passes
 * three settings and waits for an upload starting at lastDataTs. The settings must also land in
 * the package's gloablLoopInterval, trackReportInterval and androidTrackGPSAccuracy values. The
 * second test only checks that Dart gets success.
 */
package egnc.moh.obdetia.scheme

import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.HealthConnectHost
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * From the home page: the bridge's syncHealthDataByHome takes the loop, track-report and GPS-accuracy
 * settings it is given and uploads the steps the Health Connect host holds from the server's lastDataTs.
 */
@RunWith(RobolectricTestRunner::class)
class SyncHealthDataByHomeTest {

    @Test
    fun theHomeSyncTakesTheSettingsAndUploadsSinceTheLastTimestamp() {
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        val hour = 3600_000L
        // today is local midnight. The step record runs 10:00 to 11:00 yesterday with 3500 steps,
        // and lastDataTs is yesterday's midnight. So the first day uploaded must start at today
        // minus 24 h and hold those 3500 steps.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        HealthConnectHost.steps += Triple(today - 24 * hour + 10 * hour, today - 24 * hour + 11 * hour, 3500L)
        val health = TestApp.BACKEND.health
        health.lastDataTs = today - 24 * hour
        HealthConnectHost.install()
        HealthConnectHost.grantAll()
        AppHost.startToFirstPage()

        val settings = mapOf("global_loop_interval" to 30, "track_report_interval" to 20, "android_track_gps_accuracy" to 15)
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("syncHealthDataByHome", settings, object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, msg: String?, details: Any?) {}
            override fun notImplemented() {}
        })
        // The upload is asynchronous, so the test waits until the backend has recorded one before
        // reading its list of days.
        waitUntil("the upload") { health.uploads.isNotEmpty() }
        val days = health.uploads.first()["list"] as List<Map<String, Any>>
        assertEquals(today - 24 * hour, (days.first()["startTs"] as Number).toLong())
        assertEquals(3500L, (days.first()["steps"] as Number).toLong())
        // These three top-level values are read after the sync to show that the settings map (30,
        // 20, 15) was taken.
        assertEquals(listOf(30, 20, 15), listOf(gloablLoopInterval, trackReportInterval, androidTrackGPSAccuracy))
    }

    @Test
    fun theHomeSyncAnswersDart() {
        // No user or step data is set up here, so only the reply is checked. The Result methods
        // lock the list because the reply may come off the test thread.
        AppHost.startToFirstPage()

        val answers = mutableListOf<Any?>()
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("syncHealthDataByHome", mapOf("global_loop_interval" to 30), object : MethodChannel.Result {
            override fun success(result: Any?) { synchronized(answers) { answers += "success" } }
            override fun error(code: String, msg: String?, details: Any?) { synchronized(answers) { answers += "error $code" } }
            override fun notImplemented() { synchronized(answers) { answers += "notImplemented" } }
        })
        // Gives the reply at most 5 seconds, then expects exactly one success.
        waitUntil("the answer", seconds = 5) { synchronized(answers) { answers.isNotEmpty() } }
        assertEquals(listOf("success"), synchronized(answers) { answers.toList() })
    }
}
