/*
 * Starts the app to its first page with activity recognition granted and the Fit switch set in the
 * backend's common config, then plays Dart calling the bridge and the Google consent being granted
 * on the screen that call opens. The signed-in account then receives step data through the Fitness
 * history client, and the scheme router's answer is collected from whatever thread delivers it.
 */
package egnc.moh.base.web.manager.health

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.GoogleConsentHost
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The bridge's requestHealthPermission, without Health Connect grants, opens FitPermissionActivity, which
 * asks Google sign-in for the fitness scopes and reports the user's grant back as the bridge's answer. With the
 * Google Fit switch on, health/avg_month_step then reads the granted account's steps from Google Fit and answers
 * their daily average over the days before today that have steps.
 */
@RunWith(RobolectricTestRunner::class)
class FitPermissionTest {

    @Test
    fun theFitScreenAsksGoogleAndReportsTheGrant() {
        val app = ApplicationProvider.getApplicationContext<App>()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        TestApp.BACKEND.configs["evyd_common_config"] = mapOf("thirdparty.google.fit.enable" to true)
        AppHost.startToFirstPage()

        val answers = mutableListOf<Any?>()
        // The answer can come after the screen has finished, so every outcome, error and
        // notImplemented included, is recorded and waited on below instead of being read at once.
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("requestHealthPermission", mapOf<String, Any>(), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(code: String, msg: String?, details: Any?) { answers += "error $code" }
            override fun notImplemented() { answers += "notImplemented" }
        })
        val asking = Robolectric.buildActivity(FitPermissionActivity::class.java, AppHost.nextStarted(FitPermissionActivity::class.java)).setup().get()
        // The steps below are written for the last signed-in account, which the test expects to
        // exist after this grant.
        GoogleConsentHost.grant(asking)
        waitUntil("the answer") { answers.isNotEmpty() }
        assertEquals(listOf(true), answers)

        val hour = 3600_000L
        // Local midnight today; every step point is placed relative to it.
        val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val walks = DataSource.Builder().setAppPackageName("com.google.android.apps.fitness").setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_RAW).build()
        val steps = DataSet.builder(walks).apply {
            // Pairs of hours before midnight and step count: 72 to 3000 gives one hour from 9 to
            // 10 three days ago, while 0 to 900 lands from 9 to 10 today.
            listOf(72 to 3000, 48 to 5000, 24 to 7000, 0 to 900).forEach { (ago, n) ->
                add(DataPoint.builder(walks).setField(Field.FIELD_STEPS, n).setTimeInterval(today - ago * hour + 9 * hour, today - ago * hour + 10 * hour, TimeUnit.MILLISECONDS).build())
            }
        }.build()
        Fitness.getHistoryClient(app, GoogleSignIn.getLastSignedInAccount(app)!!).insertData(steps)
        val average = mutableListOf<Any?>()
        Router.getInstance().handle("evydbh://health/avg_month_step", object : ISchemeCallback {
            // The callbacks may run off the test thread, so the list is locked on write and on
            // read.
            override fun onResult(schemeResponse: SchemeResponse) { synchronized(average) { average += schemeResponse.data } }
            override fun onError(code: Int, eror: Any?) { synchronized(average) { average += "error $code $eror" } }
        })
        // The days before today sum to 15000 over three days, so the expected integer average is
        // 5000.
        waitUntil("the average") { synchronized(average) { average.isNotEmpty() } }
        // today's steps are left out
        assertEquals((3000 + 5000 + 7000) / 3, average.first())
    }
}
