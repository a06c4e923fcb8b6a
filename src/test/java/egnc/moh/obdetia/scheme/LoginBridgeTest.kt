/*
 * Walks the Dart login flow over the bridge. The test backend gets an account, and the code is
 * requested by a direct HTTP POST, as the Dart page does. The code the backend last issued is then
 * passed to the login native event. The JSON string that login answers with is parsed, and its
 * token and user are handed back through saveLoginInfo. isLogin, getCurrentUser and the backend's
 * token table must then all agree on the same user.
 */
package egnc.moh.obdetia.scheme

import com.google.gson.Gson
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the Dart login page: its code login goes through the bridge, and the saved login is native's. */
@RunWith(RobolectricTestRunner::class)
class LoginBridgeTest {

    private class Answer : MethodChannel.Result {
        /**
         * Volatile because the login reply may be set off the test thread while poll reads value
         * from it.
         */
        @Volatile var value: Any? = null

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = "error $errorCode"
        }

        override fun notImplemented() {
            value = "notImplemented"
        }
    }

    private val backend = TestApp.BACKEND.login

    @Test
    fun theDartLoginPageLogsInThroughTheBridge() {
        val account = backend.addAccount("673", "7654321", "Awang", null)
        AppHost.startSplash()
        val dart = flutterEngine!!.dartExecutor.dartStandIn
        // the Dart page asks the server for the code itself
        (URL(TestApp.BACKEND.baseUrl() + "/api/wlapp-user/auth/send_vcode").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.write("""{"regionCode":"673","mobile":"7654321"}""".toByteArray())
            // A 200 means the backend issued a code, which lastCode reads for the login call
            // below.
            assertEquals(200, responseCode)
        }

        val login = Answer()
        dart.nativeEvent("login", mapOf("loginMethod" to "vcode", "mobile" to "7654321", "regionCode" to "673",
            "sceneCode" to 1, "loginParam" to backend.lastCode("673", "7654321")), login)
        // login answers asynchronously, so poll waits for a non-null value. The reply is a JSON
        // string whose data holds loginStatus, wlappToken and userInfo.
        val bean = Gson().fromJson(poll { login.value } as String, Map::class.java)
        val data = bean["data"] as Map<*, *>
        assertEquals("SUCCESS", data["loginStatus"])
        dart.nativeEvent("saveLoginInfo", mapOf("token" to data["wlappToken"], "userInfo" to data["userInfo"],
            "loginMethod" to "vcode"), Answer())
        val isLogin = Answer()
        val user = Answer()
        dart.nativeEvent("isLogin", mapOf<String, Any>(), isLogin)
        dart.nativeEvent("getCurrentUser", mapOf<String, Any>(), user)
        AppHost.idle()

        assertEquals(true, isLogin.value)
        val current = user.value as Map<*, *>
        assertEquals(account.userId, current["userId"])
        assertEquals("7654321", current["mobile"])
        assertEquals("vcode", current["loginMethod"])
        assertEquals(account.userId, TestApp.BACKEND.account.tokens[data["wlappToken"]])
    }

    /**
     * Tries up to 100 times, sleeping 50 ms and running AppHost.idle between tries, so it gives up
     * after about 5 seconds with "nothing came". A null from get counts as not ready yet, and the
     * first non-null value returns at once.
     */
    private fun <T> poll(get: () -> T?): T {
        repeat(100) {
            get()?.let { return it }
            Thread.sleep(50)
            AppHost.idle()
        }
        throw AssertionError("nothing came")
    }
}
