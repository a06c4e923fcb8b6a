/*
 * With no saved login, opening the jump link after the splash must start the splash again,
 * carrying the full link as the intent's data, instead of opening the linked page.
 */
package egnc.moh.obdetia.nativeLib

import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.AppHost.openLink
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Without a login the link restarts the app through the splash. */
@RunWith(RobolectricTestRunner::class)
class LoggedOutDeepLinkTest {

    @Test
    fun withoutALoginTheLinkRestartsThroughSplash() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        // Consumes the splash's own launch so that the next intent read is the one the link
        // caused.
        nextStarted()

        openLink("evydbh://jump?url=native://main/pwd_policy?k=v")

        val restart = nextStarted()
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        assertEquals("evydbh://jump?url=native://main/pwd_policy?k=v", restart.dataString)
    }
}
