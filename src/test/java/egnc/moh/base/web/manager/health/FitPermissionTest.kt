package egnc.moh.base.web.manager.health

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * J33: the bridge's requestHealthPermission, without Health Connect grants, opens FitPermissionActivity, which
 * asks Google sign-in for the fitness scopes and reports the user's grant back as the bridge's answer.
 */
@RunWith(RobolectricTestRunner::class)
class FitPermissionTest {

    @Test
    fun theFitScreenAsksGoogleAndReportsTheGrant() {
        shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        AppHost.startToFirstPage()

        val answers = mutableListOf<Any?>()
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("requestHealthPermission", mapOf<String, Any>(), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(code: String, msg: String?, details: Any?) { answers += "error $code" }
            override fun notImplemented() { answers += "notImplemented" }
        })
        val asking = Robolectric.buildActivity(FitPermissionActivity::class.java, AppHost.nextStarted(FitPermissionActivity::class.java)).setup().get()
        val request = shadowOf(asking).nextStartedActivityForResult
        assertEquals(286261520, request.requestCode)
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil("the answer") { answers.isNotEmpty() }
        assertEquals(listOf(true), answers)
    }
}
