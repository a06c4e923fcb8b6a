/*
 * Enables biometric login after a login, verifies it once, then clears it. Each page is built from
 * the intent the one before it started, and results between activities are handed over by hand
 * with receiveResult. ShadowBiometricPrompt accepts each prompt after an idle has let the page
 * show it. The region 673 and mobile 7123456 of member m-1 key the auth record state that is
 * checked after enabling and after clearing.
 */
package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.HostKeyStore
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.logIn
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * After a login the app offers biometric login (/main/page_inspect_biometric → /main/biometric_recognize), which
 * turns it on with the server; /main/page_system_auth then verifies the user; Dart's clearAllBiometricStatus clears it.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricLoginTest {

    @Test
    fun biometricLoginIsEnabledVerifiedAndCleared() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // Makes BiometricManager report that the device can authenticate.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        TestApp.BACKEND.password.addMember("m-1").apply { regionCode = "673"; mobile = "7123456" }
        logIn()
        startSplash()
        // Consumes the intent the splash started, so the next nextStarted returns the page that
        // goHome opens.
        nextStarted()

        // Enable: the way home after a login passes the inspection page, which offers biometric login.
        AccountManager.goHome(needToBiometricRecognize = true)
        val inspect = Robolectric.buildActivity(InspectBiometricAuthActivity::class.java, nextStarted()).setup().get()
        val offer = nextStarted()
        assertEquals(BiometricRecognizeAuthenticationActivity::class.java.name, offer.component?.className)
        val recognize = Robolectric.buildActivity(BiometricRecognizeAuthenticationActivity::class.java, offer).setup().get()
        recognize.findViewById<android.view.View>(R.id.btn_login).performClick()
        // Idling lets the click show the prompt before the shadow accepts it.
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitUntil("the setting is synced") { recognize.isFinishing }
        assertNotNull(TestApp.BACKEND.password.members["m-1"]!!.biometricSetting)
        val answer = shadowOf(recognize)
        // auth_status 0 is the success answer the inspection page receives.
        assertEquals(0, answer.resultIntent.getIntExtra("auth_status", -1))
        // Activities built separately don't pass results to each other, so the recognize result
        // goes back to the inspection page by hand.
        shadowOf(inspect).receiveResult(offer, answer.resultCode, answer.resultIntent)
        // State 1 means a biometric record is kept for 673/7123456.
        assertEquals(1, BiometricPromptUtils.getAuthRecordState("673", "7123456"))
        waitUntil("home opens") { inspect.isFinishing }
        assertEquals("ui/home", containerRoute(nextStarted()))

        // Verify: the system check answers 0 when the sensor accepts the user.
        ARouter.getInstance().build("/main/page_system_auth").navigation(inspect, 0x1010)
        // The navigation above starts SystemAuthActivity with request code 0x1010; it is built
        // from that intent.
        val check = Robolectric.buildActivity(SystemAuthActivity::class.java, nextStarted()).setup().get()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The second idle lets the page set its result after the prompt accepts the user.
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(check).resultCode)
        assertEquals(0, shadowOf(check).resultIntent.getIntExtra("result", -1))

        // Clear: Dart clears every biometric record and the keystore key.
        var cleared: Any? = null
        flutterEngine!!.dartExecutor.dartStandIn.nativeEvent("clearAllBiometricStatus", emptyMap<String, Any>(), object : MethodChannel.Result {
            override fun success(result: Any?) { cleared = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { cleared = errorCode }
            override fun notImplemented() { cleared = "notImplemented" }
        })
        // Idling runs the queued work so the result callback has been called.
        idle()
        assertEquals(true, cleared)
        assertEquals(0, BiometricPromptUtils.getAuthRecordState("673", "7123456"))
        // Clearing also deletes the keystore entry under Constants.KEY_ALIAS.
        assertFalse(HostKeyStore.keys.containsAlias(Constants.KEY_ALIAS))
    }
}
