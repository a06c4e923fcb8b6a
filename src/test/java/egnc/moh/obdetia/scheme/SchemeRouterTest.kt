/*
 * Routes three scheme URLs through Router with one shared callback that records each reply's data
 * and each error code. saveCache stores the URL-encoded params, and getCache must hand them back.
 * getCache is also expected among Dart's process calls. A scheme nobody registered must report
 * notImplement exactly once.
 */
package egnc.moh.obdetia.scheme

import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SCHEMEErrorCode
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.obdetia.nativeLib.AppHost
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** evydbh:// routes go to Dart first, then to the native handler SchemeInit registered; a scheme nobody registered errs. */
@RunWith(RobolectricTestRunner::class)
class SchemeRouterTest {

    private val answers = mutableListOf<Any?>()
    private val errors = mutableListOf<Int>()
    private val caller = object : ISchemeCallback {
        override fun onResult(schemeResponse: SchemeResponse) {
            answers += schemeResponse.data
        }

        override fun onError(code: Int, eror: Any?) {
            errors += code
        }
    }

    @Test
    fun nativeRoutesAnswerTheCallerAndAnUnknownSchemeAnswersAnError() {
        AppHost.startSplash()
        // The params are JSON carried in the query string, so they are URL-encoded before being
        // put into the URL.
        val params = URLEncoder.encode("""{"last_page_id":"home","current_page_id":"sport"}""", "UTF-8")
        Router.getInstance().handle("evydbh://event/saveCache?params=$params", caller)
        Router.getInstance().handle("evydbh://event/getCache", caller)
        Router.getInstance().handle("nosuch://page/here", caller)
        AppHost.idle()

        val processed = flutterEngine!!.dartExecutor.dartStandIn.received().filter { it.method == "process" }
        // Dart is expected to see the whole getCache URL as the argument of a process call.
        assertTrue(processed.any { it.arguments == "evydbh://event/getCache" })
        // single requires exactly one onResult across the three calls, the one from getCache. Its
        // data is the saved JSON, read back field by field.
        val cache = JSONObject(answers.single() as String)
        assertEquals("home", cache.getString("last_page_id"))
        assertEquals("sport", cache.getString("current_page_id"))
        assertEquals(listOf(SCHEMEErrorCode.notImplement), errors)
    }
}
