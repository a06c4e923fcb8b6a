package egnc.moh.base.web

import android.net.Uri
import egnc.moh.obdetia.nativeLib.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A scheme URL the page hands the bridge is routed (Dart first, then native) and answered through a
 * `schemeCallback` event carrying the URL's callId. saveCache only stores (it answers nothing); getCache
 * answers what was stored.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeSchemeTest {

    @Test
    fun schemeUrlsAnswerThroughSchemeCallback() {
        val page = BridgePage()
        page.send("evydbh://event/saveCache?params=" + Uri.encode("""{"callId":"s1","last_page_id":"home","current_page_id":"report"}"""))
        AppHost.idle()
        val cache = page.scheme("evydbh://event/getCache?params=" + Uri.encode("""{"callId":"g1"}"""))
        assertEquals("g1", cache.getString("callId"))
        assertEquals("getCache", cache.getString("scheme"))
        assertEquals(0, cache.getJSONObject("params").getInt("code"))
        val stored = cache.getJSONObject("params").getJSONObject("data")
        assertEquals("home", stored.getString("last_page_id"))
        assertEquals("report", stored.getString("current_page_id"))
        assertTrue(stored.getString("url"), stored.getString("url").contains("/h5/index.html"))

        // a route the Dart side serves answers with what Dart returned
        val dart = page.scheme("evydbh://page/resetpwd?params=" + Uri.encode("""{"callId":"r1"}"""))
        assertEquals("r1", dart.getString("callId"))
        assertTrue(dart.getJSONObject("params").getJSONObject("data").getBoolean("status"))
    }
}
