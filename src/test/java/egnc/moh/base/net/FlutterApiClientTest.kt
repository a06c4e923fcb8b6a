/*
 * Sends api.get, api.put, api.post and api.uploadS3 as native events from Dart's side of the
 * Flutter engine and waits for each MethodChannel reply. The test checks the replies and the
 * requests the backend recorded: their method order, the token on each, an extra header passed
 * through, and the session cookie. It then checks the uploaded file's body, and that a 401 after
 * the token is revoked logs out and opens the login container.
 */
package egnc.moh.base.net

import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.account.AccountManager
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.AccountBackend
import standin.backend.AccountBackend.PROFILE

/** HTTP proxy: Dart's api.get/put/post/uploadS3 reach the backend as the app's calls and Dart gets the reply. */
@RunWith(RobolectricTestRunner::class)
class FlutterApiClientTest {

    /**
     * Holds a single answer. success(null) is stored as "null", so it still counts as answered,
     * and errors and notImplemented become text. Any of these makes the Map cast in api throw
     * instead of hanging.
     */
    private class Answer : MethodChannel.Result {
        /**
         * The field is volatile because the reply may arrive on another thread while waitUntil
         * polls it.
         */
        @Volatile var value: Any? = null

        override fun success(result: Any?) {
            value = result ?: "null"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = "error $errorCode"
        }

        override fun notImplemented() {
            value = "notImplemented"
        }
    }

    /**
     * Waits until the reply is set, then casts it to the reply map.
     */
    private fun api(name: String, params: Map<String, Any>): Map<*, *> {
        val answer = Answer()
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent(name, params, answer)
        AppHost.waitUntil(name) { answer.value != null }
        return answer.value as Map<*, *>
    }

    /**
     * The reply map holds the server's body under "data".
     */
    private fun body(reply: Map<*, *>) = reply["data"] as Map<*, *>

    /**
     * That body holds the profile record under its own "data", so the memberId is found two levels
     * down.
     */
    private fun record(reply: Map<*, *>) = body(reply)["data"] as Map<*, *>

    @Test
    fun dartsCallsReachTheBackendWithTheAppsHeadersAndCookies() {
        val token = AppHost.logIn()
        AppHost.startSplash()
        AppHost.nextStarted()

        val got = api("api.get", mapOf("path" to PROFILE))
        // The "header" map is sent as request headers, which sent[1] shows as x-page.
        val put = api("api.put", mapOf("path" to PROFILE, "params" to mapOf("nickName" to "Ann"), "header" to mapOf("x-page" to "me")))
        val posted = api("api.post", mapOf("path" to PROFILE, "params" to mapOf("email" to "ann@mail.example")))

        assertEquals(200, got["code"])
        assertEquals("m-1", record(got)["memberId"])
        assertEquals("Ann", record(put)["nickName"])
        // The post's reply still carries the nickName from the put, so the backend keeps the
        // profile between calls.
        assertEquals("Ann", record(posted)["nickName"])
        assertEquals("ann@mail.example", record(posted)["email"])
        val sent = TestApp.BACKEND.received().filter { it.path == PROFILE }
        assertEquals(listOf("GET", "PUT", "POST"), sent.map { it.method })
        sent.forEach { assertEquals(token, it.header("wlapp-token")) }
        assertEquals("me", sent[1].header("x-page"))
        // The cookie shows up on the third request, set by the replies to the earlier ones.
        assertEquals("${AccountBackend.SESSION_COOKIE}=${AccountBackend.session(token)}", sent[2].header("Cookie"))

        val file = File(ApplicationProvider.getApplicationContext<android.app.Application>().cacheDir, "report.txt")
        file.writeText("steps 4200")
        val upload = TestApp.BACKEND.baseUrl() + AccountBackend.UPLOAD + "?key=report.txt"
        val uploaded = api("api.uploadS3", mapOf("url" to upload, "filePath" to file.path, "fileType" to "text/plain"))
        // The upload answers code 0 at the top level, unlike the 200 that api.get gave.
        assertEquals(0, uploaded["code"])
        assertEquals("steps 4200", TestApp.BACKEND.account.uploads["report.txt"]!!["body"])

        TestApp.BACKEND.account.revoke(token)
        val expired = api("api.get", mapOf("path" to PROFILE))
        // The 401 sits in the server body, not in the reply's top-level code.
        assertEquals(401, body(expired)["code"])
        assertFalse(AccountManager.getInstance().isLogin())
        assertEquals("page/login", AppHost.containerRoute(AppHost.nextStarted()))
    }
}
