/*
 * Marks the install as not the first one and saves a logged-in account, then starts the splash.
 * The next started intent must open the Dart container on the route ui/home, and the container
 * activity must build from that intent.
 */
package egnc.moh.obdetia.nativeLib

import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.activities.BruneiFlutterActivity
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A user with a saved login lands on the Dart home page. */
@RunWith(RobolectricTestRunner::class)
class AppStartLoggedInTest {

    @Test
    fun aLoggedInUserLandsOnHome() {
        // Clearing the first-install flag skips the privacy page that the first-install tests see.
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        startSplash()
        val home = nextStarted()
        assertEquals("ui/home", containerRoute(home))
        // setup() throws if the container cannot be created and resumed from this intent.
        Robolectric.buildActivity(BruneiFlutterActivity::class.java, home).setup()
    }
}
