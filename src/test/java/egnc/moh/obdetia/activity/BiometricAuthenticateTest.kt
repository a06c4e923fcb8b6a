/*
 * Starts the app, then plays Dart sending one scheme call and two bridge calls; each opens the
 * prompt page, whose outcome is driven through Robolectric's biometric shadows and read back from
 * an Answer. The sensor's availability is switched on the biometric manager's shadow between
 * calls.
 */
package egnc.moh.obdetia.activity

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.test.core.app.ApplicationProvider
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.account.HostKeyStore
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** evydbh://page/biometricAuthenticate and the bridge's authenticate show the system prompt and answer Dart. */
@RunWith(RobolectricTestRunner::class)
class BiometricAuthenticateTest {

    private class Answer : MethodChannel.Result {
        /**
         * Starts as "no answer" so an outcome that never calls back fails the assertion visibly.
         */
        var value: Any? = "no answer"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    /** Brings up the prompt page the route started; its prompt opens before the first draw. */
    private fun promptPage() {
        val intent = nextStarted()
        assertEquals(BiometricPromptActivity::class.java.name, intent.component?.className)
        // setup takes the page through create, start and resume; idling then runs the work the
        // page posted.
        Robolectric.buildActivity(BiometricPromptActivity::class.java, intent).setup()
        idle()
    }

    @Test
    fun thePromptsOutcomeGoesBackToDart() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        startSplash()
        // Consumes the intent started during splash, so the nextStarted in promptPage sees the
        // prompt page.
        nextStarted()
        val dart = flutterEngine!!.dartExecutor.dartStandIn

        sensor.setCanAuthenticate(true)
        val byScheme = Answer()
        dart.process("evydbh://page/biometricAuthenticate", "prompt-1", byScheme)
        promptPage()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(true, byScheme.value)
        assertTrue(HostKeyStore.keys.containsAlias(Constants.KEY_ALIAS)) // the prompt was bound to the keystore key

        val byBridge = Answer()
        dart.nativeEvent("authenticate", emptyMap<String, Any>(), byBridge)
        promptPage()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        idle()
        // A lockout error reaches Dart through the bridge as the value -2, not as an error
        // callback.
        assertEquals(-2, byBridge.value)

        sensor.setCanAuthenticate(false)
        val noSensor = Answer()
        dart.nativeEvent("authenticate", emptyMap<String, Any>(), noSensor)
        promptPage()
        // With no sensor no session is driven, yet the page still opens and answers -1.
        assertEquals(-1, noSensor.value)
    }
}
