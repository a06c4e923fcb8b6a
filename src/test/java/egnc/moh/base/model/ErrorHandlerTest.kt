/*
 * Makes two member lookups through MemberViewModel, each observed through a
 * SimpleObserverFactory-wrapped observer that records the BaseBean. The first lookup, for another
 * member, comes back 403, and its server message is toasted. The token is then revoked at the
 * backend, and the second lookup comes back 401. That 401 logs the account out without a new toast
 * and starts the login container.
 */
package egnc.moh.base.model

import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.config.Constants
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.viewmodel.MemberViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The observer chain: a refused call shows the server's message; a 401 logs out without a toast. */
@RunWith(RobolectricTestRunner::class)
class ErrorHandlerTest {

    @Test
    fun aRefusalIsToastedAndA401LogsOutToLogin() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val token = AppHost.logIn()
        AppHost.startSplash()
        AppHost.nextStarted()
        val got = mutableListOf<BaseBean<MemberInfo>>()
        val members = MemberViewModel()

        // observeForever needs no lifecycle owner, so the observer stays registered for the whole
        // test.
        members.getMemberInfo("m-2").observeForever(SimpleObserverFactory.wrap { got += it })
        AppHost.waitUntil("the refusal") { got.size == 1 }
        assertEquals(403, got[0].code)
        val toast = ShadowToast.getLatestToast()
        // The toast's text is read from the message TextView in its view.
        assertEquals("not a member of this account", toast.view!!.findViewById<TextView>(android.R.id.message).text)

        TestApp.BACKEND.account.revoke(token)
        members.getMemberInfo("m-1").observeForever(SimpleObserverFactory.wrap { got += it })
        AppHost.waitUntil("the 401") { got.size == 2 }
        assertEquals(401, got[1].code)
        assertFalse(AccountManager.getInstance().isLogin())
        // The latest toast is still the 403 one, so the 401 toasted nothing.
        assertSame(toast, ShadowToast.getLatestToast())
        assertEquals("page/login", AppHost.containerRoute(AppHost.nextStarted()))
    }
}
