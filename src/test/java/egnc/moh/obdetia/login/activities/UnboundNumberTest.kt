/*
 * Checks that when the backend holds an unbind record for the saved user, tapping the user on
 * /main/regular shows the record's message and starts no other page. The account is saved as the
 * current user, the splash's starts are drained, and RegularLoginHomeActivity is opened from the
 * route. After the tap, the logout_reason dialog is awaited and read, and the application's queue
 * of started activities must be empty.
 */
package egnc.moh.obdetia.login.activities

import android.view.View
import android.widget.TextView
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rule: when the server says the saved user's number was unbound, /main/regular shows its reason and opens no login page. */
@RunWith(RobolectricTestRunner::class)
class UnboundNumberTest {

    @Test
    fun anUnboundNumberShowsTheServersReason() {
        val account = TestApp.BACKEND.login.addAccount("673", "7666000", "Yusof", "set").apply {
            // msgContent is the text the dialog body must show; title is set but is not checked
            // here.
            unbindRecord = mapOf("title" to "Number changed", "msgContent" to "This number now belongs to another account.")
        }
        val user = UserInfo().apply { userId = account.userId; memberId = account.memberId; mobile = "7666000"; regionCode = "673"; owner = 1 }
        // Saved as the current user with a fixed token string the backend never issued.
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "t-any", user, null))
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        forgetStarted()
        val app = ApplicationProvider.getApplicationContext<App>()
        ARouter.getInstance().build("/main/regular").navigation(app)
        // started() passes over any other start queued before this page.
        val home = Robolectric.buildActivity(RegularLoginHomeActivity::class.java, started(RegularLoginHomeActivity::class.java)).setup().get()

        home.findViewById<View>(R.id.cl_user_item).performClick()
        // Waits until the fragment tagged logout_reason has a view; poll throws after 100 turns.
        val reason = poll { home.supportFragmentManager.findFragmentByTag("logout_reason")?.view }
        assertEquals("This number now belongs to another account.", reason.findViewById<TextView>(R.id.tv_content).text.toString())
        // Idles so any start the tap would cause is queued. Because forgetStarted emptied the
        // queue earlier, any entry now would come from this page.
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
