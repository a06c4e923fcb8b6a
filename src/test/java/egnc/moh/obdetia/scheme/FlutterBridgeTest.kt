/*
 * Checks both directions of the Flutter bridge after the splash starts. Four native_event calls go
 * in through dartStandIn, and each reply is caught in its own Answer. Then a flutter_event sent
 * from native through EVYDScheme must appear among the calls Dart received.
 */
package egnc.moh.obdetia.scheme

import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.mobile.scheme.EVYDScheme
import egnc.moh.obdetia.nativeLib.AppHost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dart's native_event calls reach the handlers the app registered; flutter_event reaches Dart. */
@RunWith(RobolectricTestRunner::class)
class FlutterBridgeTest {

    /**
     * Answer keeps the last reply in value. Its starting value, "no answer", tells a handler that
     * never replied apart from one that replied null, which the log.to.file check relies on.
     */
    private class Answer : MethodChannel.Result {
        var value: Any? = "no answer"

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

    @Test
    fun nativeEventsAnswerDartAndFlutterEventsReachDart() {
        AppHost.startSplash()
        val dart = flutterEngine!!.dartExecutor.dartStandIn
        val isLogin = Answer()
        val unknown = Answer()
        val certify = Answer()
        val logged = Answer()
        dart.nativeEvent("isLogin", mapOf<String, Any>(), isLogin)
        dart.nativeEvent("noSuchEvent", mapOf<String, Any>(), unknown)
        dart.nativeEvent("goCertify", mapOf("scene" to 1), certify)
        dart.nativeEvent("log.to.file", mapOf("level" to 1, "log" to "bridge up"), logged)
        EVYDScheme.getInstance().callFlutterEvent("CommunicationBreak", emptyMap<String, Any>(), null)
        AppHost.idle()

        // No user is logged in during this test, so isLogin answers false. A name with no
        // registered handler gives notImplemented.
        assertEquals(false, isLogin.value)
        assertEquals("notImplemented", unknown.value)
        assertEquals(1, certify.value) // no member to certify
        assertEquals(null, logged.value)
        // Only flutter_event calls are kept, and the event name is read from each call's argument
        // map.
        val events = dart.received().filter { it.method == "flutter_event" }.map { (it.arguments as Map<*, *>)["name"] }
        assertEquals(true, "CommunicationBreak" in events)
    }
}
