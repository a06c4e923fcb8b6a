package egnc.moh.base.web.manager.health

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.HealthConnectHost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The health scheme routes and the bridge answer from the Health Connect client's state (host absent, then
 * present without grants); the bridge opens HealthConnectActivity, which asks the platform for the permissions
 * and counts the user's refusal, and opens the Health Connect app's store page to update it.
 */
@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {

    /** Routes a link and waits for its answer: the data, or "error <code>". */
    private fun ask(link: String): Any? {
        val answers = mutableListOf<Any?>()
        Router.getInstance().handle(link, object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { synchronized(answers) { answers += schemeResponse.data } }
            override fun onError(code: Int, eror: Any?) { synchronized(answers) { answers += "error $code" } }
        })
        waitUntil(link) { synchronized(answers) { answers.isNotEmpty() } }
        return answers.first()
    }

    private fun bridge(method: String): Any? {
        val answers = mutableListOf<Any?>()
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent(method, mapOf<String, Any>(), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(code: String, msg: String?, details: Any?) { answers += "error $code" }
            override fun notImplemented() { answers += "notImplemented" }
        })
        waitUntil(method) { answers.isNotEmpty() }
        return answers.first()
    }

    @Test
    fun theHealthRoutesAnswerFromTheClientsState() {
        AppHost.startToFirstPage()
        assertEquals(false, ask("evydbh://health/connect/isInstall"))
        assertEquals(false, bridge("checkHealthConnect"))

        HealthConnectHost.install()
        assertEquals(true, ask("evydbh://health/connect/isInstall"))
        assertEquals(true, bridge("checkHealthConnect"))
        assertEquals(false, ask("evydbh://health/connect/hasPermission"))
        assertEquals("error -1", ask("evydbh://health/check"))
        assertEquals("error -1", ask("evydbh://health/request"))
        assertEquals(false, bridge("checkHealthConnectPermissions"))

        // The bridge opens HealthConnectActivity, which asks the platform for the permissions; the user declines.
        assertEquals(true, bridge("requestHealthConnectPermissions"))
        val asking = Robolectric.buildActivity(HealthConnectActivity::class.java, nextStarted()).setup().get()
        var request = shadowOf(asking).nextStartedActivityForResult
        repeat(50) { if (request == null) { Thread.sleep(100); AppHost.idle(); request = shadowOf(asking).nextStartedActivityForResult } }
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.action)
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        val app = ApplicationProvider.getApplicationContext<App>()
        shadowOf(app).clearNextStartedActivities()
        assertEquals(1, app.getSharedPreferences("sp_config_common", 0).getInt("sp_key_common_hc_permission_deny_times", 0))

        // updateHealthConnect opens the Health Connect app's store page.
        assertEquals(true, bridge("updateHealthConnect"))
        assertEquals("com.android.vending", nextStarted().`package`)
    }
}
