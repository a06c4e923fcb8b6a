/*
 * Tests moving an existing certified account to a new number. The backend holds an account with a
 * password on one number, and a code login on another number leads to RegisterActivity, where the
 * same identity number is entered. That opens PrimaryAcountAuthActivity, whose switch-number view
 * opens PasswordEnterActivity in scene 4. After the password is confirmed and the biometric offer
 * is skipped, the test expects the home container route, the account's mobile changed to the new
 * number, and the saved token mapped to the account's userId.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.login.activities.LoginDriver.codeLogin
import egnc.moh.obdetia.login.activities.LoginDriver.enterIdentity
import egnc.moh.obdetia.login.activities.LoginDriver.skipBiometricOffer
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.login.activities.LoginDriver.typePassword
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.activities.PrimaryAcountAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A new number's sign-up meets an identity that already holds an account on another number:
 * /main/register_entry opens /main/authentication_primary_account, where the user moves that account to the new
 * number with its password (/main/password_enter, scene 4).
 */
@RunWith(RobolectricTestRunner::class)
class PrimaryAccountTest {

    /**
     * Login data of the shared test backend, seeded fresh by this test.
     */
    private val backend = TestApp.BACKEND.login

    @Test
    fun anAccountMovesToTheNewNumberWithItsPassword() {
        // The account this identity belongs to, on a different number from the one used to log in
        // below.
        val account = backend.addAccount("673", "7111000", "Hadi", "set").apply {
            certificateStatus = 1; idType = "icNumber"; idNumber = "05667788"; birthdate = "1990-01-01"
        }
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()
        // codeLogin types the code the backend recorded for this number and taps login.
        codeLogin("7800800")

        val register = Robolectric.buildActivity(RegisterActivity::class.java, started(RegisterActivity::class.java)).setup().get()
        enterIdentity(register, 0, "05667788")
        val auth = Robolectric.buildActivity(PrimaryAcountAuthActivity::class.java, started(PrimaryAcountAuthActivity::class.java)).setup().get()
        auth.findViewById<View>(R.id.tv_switch_phone_number).performClick()
        val enterIntent = started(PasswordEnterActivity::class.java)
        // The default of -1 makes a missing scene extra fail.
        assertEquals(4, enterIntent.getIntExtra("key_scene_code", -1))
        val enter = Robolectric.buildActivity(PasswordEnterActivity::class.java, enterIntent).setup().get()
        typePassword(enter.findViewById(R.id.view_pwd_new), "Hadi2026!")
        enter.findViewById<View>(R.id.btn_confirm).performClick()

        assertEquals("ui/home", containerRoute(skipBiometricOffer()))
        // The backend's own account object is read, so the move shows up as a changed mobile.
        assertEquals("7800800", account.mobile)
        // The token the app saved must be one the backend issued for the same userId.
        assertEquals(account.userId, TestApp.BACKEND.account.tokens[SPUtils.getInstance().getString(Constants.USER_TOKEN)])
    }
}
