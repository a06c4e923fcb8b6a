/*
 * Checks that choosing password login on /main/login_ways, for a saved account with no password,
 * shows the server's message and leaves the page open. The account is saved as the logged-in user,
 * and the splash's starts are drained. ChooseLoginWayActivity is then opened with loginMethod
 * code, its first row is tapped, and the dialog tagged auth is awaited and read.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.login.activities.LoginDriver.poll
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Rule: on /main/login_ways, password login for an account without a password shows the server's message and is not chosen. */
@RunWith(RobolectricTestRunner::class)
class PasswordNotSetTest {

    @Test
    fun anAccountWithoutAPasswordCannotChoosePasswordLogin() {
        val account = TestApp.BACKEND.login.addAccount("673", "7333111", "Zainab", null)
        // The account is created with null where the tests with a password pass "set", and it is
        // saved as the current user with a fixed token string the backend never issued.
        val user = UserInfo().apply { userId = account.userId; memberId = account.memberId; mobile = "7333111"; regionCode = "673"; owner = 1 }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "t-any", user, null))
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()

        ARouter.getInstance().build("/main/login_ways").withString("loginMethod", "code")
            .navigation(ApplicationProvider.getApplicationContext<App>())
        // started() passes over any other start queued before the ways page.
        val ways = Robolectric.buildActivity(ChooseLoginWayActivity::class.java, started(ChooseLoginWayActivity::class.java)).setup().get()
        val rows = ways.findViewById<RecyclerView>(R.id.rv_login_ways)
        // Laying out the list by hand creates the view holders that
        // findViewHolderForAdapterPosition needs.
        rows.measure(0, 0)
        rows.layout(0, 0, 400, 800)
        // Row 0 is the row this test treats as password login.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        // Waits until the fragment tagged auth has a view; poll throws after 100 turns.
        val dialog = poll { ways.supportFragmentManager.findFragmentByTag("auth")?.view }
        assertEquals("No password has been set for this account. Please log in with a verification code.",
            dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        // Idles once more so follow-up work runs before the check that the page is not finishing,
        // meaning password login was not chosen.
        idle()
        assertFalse(ways.isFinishing)
    }
}
