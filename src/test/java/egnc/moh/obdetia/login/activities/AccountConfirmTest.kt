/*
 * Logs in a certified account by code on a device other than its lastDevice, then follows the
 * confirm page to the password page. The started intents are read in order: the confirm activity
 * and the password activity are each built from the intent the step before them started. The last
 * /auth/login request and the stored token are then checked against the account.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.login.activities.LoginDriver.codeLogin
import egnc.moh.obdetia.login.activities.LoginDriver.skipBiometricOffer
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.login.activities.LoginDriver.typePassword
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A certified account's code login on another device than its last one is confirmed on /main/account_confirm;
 * proceeding asks for its password on /main/password_enter (scene 3), which logs it in on this device.
 */
@RunWith(RobolectricTestRunner::class)
class AccountConfirmTest {

    private val backend = TestApp.BACKEND.login

    @Test
    fun aNewDeviceConfirmsTheAccountWithItsPassword() {
        // certificateStatus 1 and a lastDevice other than this device put the code login on the
        // confirm path.
        val account = backend.addAccount("673", "7444333", "Aminah", "set").apply {
            certificateStatus = 1; idType = "icNumber"; idNumber = "00112233"; lastDevice = "her-old-phone"
        }
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()
        // Only the login's activities are looked up after this point.
        codeLogin("7444333")

        val confirm = Robolectric.buildActivity(AccountConfirmActivity::class.java, started(AccountConfirmActivity::class.java)).setup().get()
        confirm.findViewById<View>(R.id.btn_login).performClick()
        val enterIntent = started(PasswordEnterActivity::class.java)
        // Scene 3 travels as the key_scene_code extra; -1 would mean it was missing.
        assertEquals(3, enterIntent.getIntExtra("key_scene_code", -1))
        val enter = Robolectric.buildActivity(PasswordEnterActivity::class.java, enterIntent).setup().get()
        typePassword(enter.findViewById(R.id.view_pwd_new), "Aminah2026")
        enter.findViewById<View>(R.id.btn_confirm).performClick()

        assertEquals("ui/home", containerRoute(skipBiometricOffer()))
        val sent = TestApp.BACKEND.received().last { it.path.endsWith("/auth/login") }.json()
        // The last /auth/login request must be a pwd login for 7444333 with sceneCode 3.
        assertEquals(listOf("pwd", "7444333", 3), listOf(sent["loginMethod"], sent["mobile"], (sent["sceneCode"] as Number).toInt()))
        // The token stored on the device must map to this account's userId on the backend.
        assertEquals(account.userId, TestApp.BACKEND.account.tokens[SPUtils.getInstance().getString(Constants.USER_TOKEN)])
    }
}
