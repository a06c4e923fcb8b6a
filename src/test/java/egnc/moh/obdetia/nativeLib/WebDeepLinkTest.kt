/*
 * Runs a logged-in user's browser link through the app's start. A stored user, the splash and the
 * activity the splash starts come first, then the link. The test checks that the next activity
 * started is the web page, carrying the link's inner url. Each nextStarted call takes the activity
 * the step before it launched, so the steps must run in this order.
 */
package egnc.moh.obdetia.nativeLib

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.AppHost.openLink
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A web link from the browser opens the app's web page. */
@RunWith(RobolectricTestRunner::class)
class WebDeepLinkTest {

    @Test
    fun aLoggedInUsersWebLinkOpensTheWebPage() {
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        // The user is stored before startSplash, so the app starts with the account already saved.
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        startSplash()
        Robolectric.buildActivity(PrivacyUserActivity::class.java, nextStarted()).setup()

        // The url parameter carries a query of its own ("?id=3"), and the assertion below expects
        // it to reach WEB_LOAD_URL whole.
        openLink("evydbh://jump?url=https://example.org/news?id=3")

        val page = nextStarted()
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals("https://example.org/news?id=3", page.getStringExtra(Constants.WEB_LOAD_URL))
    }
}
