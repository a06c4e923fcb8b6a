/*
 * Follows a returning user from /main/regular to a password login. After the splash, the saved
 * user's token is ended on the backend with a reason, and /main/regular is opened with that token
 * as lastToken. The logout_reason dialog must show the server's message, and it is then dismissed.
 * Tapping the user row opens RegularLoginActivity with loginType 0, and from its verification-code
 * fragment the user switches to ChooseLoginWayActivity. That page's result is handed back to
 * RegularLoginActivity by hand, and the password fragment is then used. The test checks the home
 * route, the body of the last /auth/login request and the newly saved token.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.login.activities.LoginDriver.poll
import egnc.moh.obdetia.login.activities.LoginDriver.skipBiometricOffer
import egnc.moh.obdetia.login.activities.LoginDriver.started
import egnc.moh.obdetia.login.activities.LoginDriver.tapDialog
import egnc.moh.obdetia.login.fragments.RegularLoginPwdFragment
import egnc.moh.obdetia.login.fragments.RegularLoginVerificationCodeFragment
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.forgetStarted
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A returning user's page (/main/regular) tells why the server ended the last session; the saved user then
 * picks password login on /main/login_ways from /main/regular_login_methods and logs in.
 */
@RunWith(RobolectricTestRunner::class)
class RegularLoginTest {

    /**
     * Login data of the shared test backend, seeded fresh by this test.
     */
    private val backend = TestApp.BACKEND.login

    @Test
    fun theLastUserSeesWhyAndLogsInWithAPassword() {
        val account = backend.addAccount("673", "7555444", "Siti", "set")
        val old = backend.issueToken(account)
        val user = UserInfo().apply { userId = account.userId; memberId = account.memberId; mobile = "7555444"; regionCode = "673"; owner = 1 }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", old, user, null))
        // The last login type is stored as vcode. The methods page is then expected to open with
        // loginType 0 and to show the verification-code fragment first.
        AccountManager.getInstance().saveLastLoginType("vcode")
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()
        // Ends the old token only after the splash and its starts are done; the message passed
        // here is the text the dialog must show.
        backend.endToken(old, "Logged out", "Your account was logged in on another device.")

        ARouter.getInstance().build("/main/regular").withString("lastToken", old)
            .navigation(ApplicationProvider.getApplicationContext<App>())
        val home = Robolectric.buildActivity(RegularLoginHomeActivity::class.java, started(RegularLoginHomeActivity::class.java)).setup().get()
        // Waits until the fragment tagged logout_reason has a view; poll throws after 100 turns.
        val reason = poll { home.supportFragmentManager.findFragmentByTag("logout_reason")?.view }
        assertEquals("Your account was logged in on another device.", reason.findViewById<TextView>(R.id.tv_content).text.toString())
        // tapDialog taps whichever of the dialog's two option views is visible, then idles.
        tapDialog(home.supportFragmentManager, "logout_reason")

        home.findViewById<View>(R.id.cl_user_item).performClick()
        val methodsIntent = started(RegularLoginActivity::class.java)
        assertEquals(0, methodsIntent.getIntExtra("loginType", -1))
        val methods = Robolectric.buildActivity(RegularLoginActivity::class.java, methodsIntent).setup().get()
        // page() takes the resumed fragment of the given type, so this fails unless the code
        // fragment is the one showing.
        page<RegularLoginVerificationCodeFragment>(methods).findViewById<View>(R.id.btn_switch_login_via).performClick()
        val waysIntent = started(ChooseLoginWayActivity::class.java)
        val ways = Robolectric.buildActivity(ChooseLoginWayActivity::class.java, waysIntent).setup().get()
        val rows = ways.findViewById<RecyclerView>(R.id.rv_login_ways)
        // Laying out the list by hand creates the view holders that
        // findViewHolderForAdapterPosition needs.
        rows.measure(0, 0)
        rows.layout(0, 0, 400, 800)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The two pages are built separately, so once the ways page is finishing, its result code
        // and intent are handed to the methods page with receiveResult.
        poll { if (ways.isFinishing) true else null }
        shadowOf(methods).receiveResult(waysIntent, shadowOf(ways).resultCode, shadowOf(ways).resultIntent)
        idle()

        // After that result, the resumed fragment must be the password one, or first() throws.
        val pwd = page<RegularLoginPwdFragment>(methods)
        pwd.findViewById<EditText>(R.id.et_pwd).setText("Siti2026!")
        pwd.findViewById<View>(R.id.btn_login).performClick()

        assertEquals("ui/home", containerRoute(skipBiometricOffer()))
        val sent = TestApp.BACKEND.received().last { it.path.endsWith("/auth/login") }.json()
        // The request body must name pwd as the method and carry the bare mobile, without the
        // region code.
        assertEquals(listOf("pwd", "7555444"), listOf(sent["loginMethod"], sent["mobile"]))
        assertEquals(account.userId, TestApp.BACKEND.account.tokens[SPUtils.getInstance().getString(Constants.USER_TOKEN)])
    }

    /**
     * Throws if no fragment of type T is resumed; when more than one matches, the first in the
     * manager's list wins.
     */
    private inline fun <reified T : Fragment> page(methods: RegularLoginActivity): View =
        methods.supportFragmentManager.fragments.first { it is T && it.isResumed }.requireView()
}
