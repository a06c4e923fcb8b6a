package egnc.moh.obdetia.nativeLib

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.DeepLinkActivity
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity
import egnc.moh.obdetia.nativeLib.activities.PwdPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J2: a browser link opens DeepLinkActivity, which checks for a forced update and then routes the link. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    /** The link a browser hands over, resolved through the manifest's intent filter as Android would. */
    private fun openLink(link: String) {
        val app = ApplicationProvider.getApplicationContext<App>()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(DeepLinkActivity::class.java.name, resolved.name)
        intent.setClassName(resolved.packageName, resolved.name)
        Robolectric.buildActivity(DeepLinkActivity::class.java, intent).setup()
        idle()
    }

    @Test
    fun aLoggedInUsersNativeLinkOpensItsRouterPage() {
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        // The app is open on a native page (the first-install privacy page). The Dart home container would register
        // a Firebase push token, and this build carries no Firebase components.
        startSplash()
        Robolectric.buildActivity(PrivacyUserActivity::class.java, nextStarted()).setup()

        openLink("evydbh://jump?url=native://main/pwd_policy?k=v")

        val dart = com.ixsanex.mobile.route.flutterEngine!!.dartExecutor.dartStandIn
        assertTrue(dart.received().any { it.method == "flutter_event" && "forceUpdateCheck" in it.arguments.toString() })
        val page = nextStarted()
        assertEquals(PwdPolicyActivity::class.java.name, page.component?.className)
        assertEquals("v", page.getStringExtra("k"))
    }

    @Test
    fun aLoggedInUsersWebLinkOpensTheWebPage() {
        val user = UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1", user, null))
        startSplash()
        Robolectric.buildActivity(PrivacyUserActivity::class.java, nextStarted()).setup()

        openLink("evydbh://jump?url=https://example.org/news?id=3")

        val page = nextStarted()
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        assertEquals("https://example.org/news?id=3", page.getStringExtra(Constants.WEB_LOAD_URL))
    }

    @Test
    fun withoutALoginTheLinkRestartsThroughSplash() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()
        nextStarted()

        openLink("evydbh://jump?url=native://main/pwd_policy?k=v")

        val restart = nextStarted()
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        assertEquals("evydbh://jump?url=native://main/pwd_policy?k=v", restart.dataString)
    }
}
