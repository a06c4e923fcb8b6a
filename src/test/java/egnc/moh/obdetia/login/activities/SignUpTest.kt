/*
 * Tests sign-up for a number with no account. A code login on a new number leads to
 * RegisterActivity, where an identity unknown to the backend is entered. That starts
 * InformationActivity as an owner form of register type IC. Once the name row is filled and
 * sign-up tapped, the success dialog is dismissed and the biometric offer skipped. The test
 * expects the home container route, an account on that number holding the entered fields, and the
 * saved token mapped to its userId.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.login.activities.LoginDriver.codeLogin
import egnc.moh.obdetia.login.activities.LoginDriver.enterIdentity
import egnc.moh.obdetia.login.activities.LoginDriver.skipBiometricOffer
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.login.activities.LoginDriver.tapDialog
import egnc.moh.obdetia.login.fragments.IDInfoEditorFragment
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.row
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Sign-up: a code login of a number without an account goes to /main/register_entry, whose identity check finds
 * nobody and opens /main/information; the form's sign-up creates the account on that number and logs it in.
 */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    /**
     * Login data of the shared test backend, seeded fresh by this test.
     */
    private val backend = TestApp.BACKEND.login

    @Test
    fun aNewNumberSignsUpWithItsIdentity() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()
        // codeLogin types the code the backend recorded for this number and taps login.
        codeLogin("7300300")

        val register = Robolectric.buildActivity(RegisterActivity::class.java, started(RegisterActivity::class.java)).setup().get()
        enterIdentity(register, 0, "01234567")
        val infoIntent = started(InformationActivity::class.java)
        // The default of false makes a missing owner extra fail.
        assertEquals(listOf(true, "IC"), listOf(infoIntent.getBooleanExtra("owner", false), infoIntent.getStringExtra("register_type")))
        val info = Robolectric.buildActivity(InformationActivity::class.java, infoIntent).setup().get()
        val list = info.findViewById<RecyclerView>(R.id.rv_info)
        // Measuring and laying out the list by hand, at 800 by 3000, makes its rows exist as
        // children, so row() can find the name row by its label.
        list.measure(0, 0)
        list.layout(0, 0, 800, 3000)
        row(list, ResourceManager.getString(info, R.string.title_name_signup))
            .findViewById<EditText>(R.id.et_item_content).setText("Awang Ali")
        list.findViewById<View>(R.id.btn_signup).performClick()
        // The success dialog is looked up in the child fragment manager of the
        // IDInfoEditorFragment, not the activity's, so tapDialog is given that manager.
        val form = info.supportFragmentManager.fragments.first { it is IDInfoEditorFragment }
        tapDialog(form.childFragmentManager, "signup_success")

        assertEquals("ui/home", containerRoute(skipBiometricOffer()))
        // The account must now exist on the logged-in number; the !! fails the test if it does
        // not.
        val person = backend.byMobile("673", "7300300")!!
        // Dashes are stripped from the stored id number before comparing; the birthdate is the one
        // enterIdentity confirms.
        assertEquals(listOf("Awang Ali", "icNumber", "01234567", "1990-01-01"),
            listOf(person.name, person.idType, person.idNumber.replace("-", ""), person.birthdate))
        assertEquals(person.userId, TestApp.BACKEND.account.tokens[SPUtils.getInstance().getString(Constants.USER_TOKEN)])
    }
}
