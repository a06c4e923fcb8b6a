package egnc.moh.obdetia.nativeLib

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.database.login.UserInfo
import egnc.moh.obdetia.nativeLib.AppHost.openLink
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity
import egnc.moh.obdetia.nativeLib.activities.PwdPolicyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A browser link opens DeepLinkActivity, which checks for a forced update and then routes the link. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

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
}
