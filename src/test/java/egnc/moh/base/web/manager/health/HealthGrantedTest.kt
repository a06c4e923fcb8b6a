/*
 * Both tests set the Health Connect host up as installed with every permission granted before
 * anything asks it: one starts the app and routes health/request through the scheme router, the
 * other skips the app start and calls the web page bridge directly.
 */
package egnc.moh.base.web.manager.health

import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.web.BridgePage
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.HealthConnectHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Granted: on a device with Play services whose Health Connect host has granted the app's permissions,
 * health/request answers true.
 */
@RunWith(RobolectricTestRunner::class)
class HealthGrantedTest {

    private fun ask(link: String): Any? {
        val answers = mutableListOf<Any?>()
        Router.getInstance().handle(link, object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) { synchronized(answers) { answers += schemeResponse.data } }
            // Errors carry both the code and the message, so a failure shows its reason in the
            // assertion output.
            override fun onError(code: Int, eror: Any?) { synchronized(answers) { answers += "error $code $eror" } }
        })
        waitUntil(link) { synchronized(answers) { answers.isNotEmpty() } }
        return answers.first()
    }

    @Test
    fun theGrantedHostAnswersTheRequest() {
        HealthConnectHost.install()
        HealthConnectHost.grantAll()
        AppHost.startToFirstPage()

        assertEquals(true, ask("evydbh://health/request"))
    }

    @Test
    fun theGrantedHostAnswersTheWebPagesPermissionRequest() {
        HealthConnectHost.install()
        HealthConnectHost.grantAll()
        val page = BridgePage()

        // The web page's answer is checked only by its code field.
        assertEquals(0, page.call("health_request_permission").getInt("code"))
    }
}
