/*
 * Makes two GETs of the profile path, each through its own newly built default client. The first
 * request is compared header by header with getCommonHeader, and its key values are pinned. The
 * second request must carry the session cookie set in reply to the first, although a different
 * client sent it.
 */
package egnc.moh.base.net

import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.AccountBackend

/** The rules every call rests on: the common header set, and a server's cookie kept for a client built later. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    /**
     * The response is closed at once, because only the recorded request is checked.
     */
    private fun get(client: OkHttpClient) =
        client.newCall(Request.Builder().url(TestApp.BACKEND.baseUrl() + AccountBackend.PROFILE).build()).execute().close()

    @Test
    fun callsCarryTheCommonHeadersAndACookieOutlivesItsClient() {
        val token = AppHost.logIn()
        get(ApiClient.buildDefaultOkClient(false))
        get(ApiClient.buildDefaultOkClient(false))

        // Destructuring needs at least two recorded profile requests; any beyond two are ignored.
        val (first, second) = TestApp.BACKEND.received().filter { it.path == AccountBackend.PROFILE }
        val common = HeaderInterceptor.getCommonHeader()
        // An exact set, so a common header added or dropped fails here.
        assertEquals(setOf("Referer", "evyd-os", "device-id", "old-device-id", "wlapp-token", "device-name", "version",
            "app-version", "evyd-time-zone", "user-agent", "Accept-Language", "tid", "app-build-id"), common.keys)
        // The header name is the assertion message, so a failure names the header that differs.
        common.forEach { (name, value) -> assertEquals(name, value, first.header(name)) }
        assertEquals(token, first.header("wlapp-token"))
        assertEquals("android", first.header("evyd-os"))
        assertEquals("robolectric-device", first.header("old-device-id"))
        assertEquals("en", first.header("Accept-Language"))
        // Nothing has set a cookie before the first request.
        assertNull(first.header("Cookie"))
        assertEquals("${AccountBackend.SESSION_COOKIE}=${AccountBackend.session(token)}", second.header("Cookie"))
    }
}
