/*
 * Logs in and launches, then routes an https URL to a WebViewActivity and finds the page's
 * WebView. It takes the "flutter_inappwebview" JavaScript interface from that WebView and calls
 * its logout handler. The test then checks the login state, the stored token, the login route sent
 * to Dart, and the container started next.
 */
package egnc.moh.base.account

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.flutterEngine
import com.welvolor.mobile.scheme.scheme.Router
import egnc.moh.base.config.Constants
import egnc.moh.base.web.JavaScriptInjector
import egnc.moh.base.web.WebViewActivity
import egnc.moh.obdetia.nativeLib.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A page's `logout` bridge call clears the login and its token and opens the login page. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {

    /**
     * Depth-first search that returns the first WebView in the tree, or null when no view in it is
     * one.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aPagesLogoutCallClearsTheLoginAndOpensLogin() {
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        val token = AppHost.logIn()
        AppHost.startSplash()
        AppHost.nextStarted()
        // An https URL handed to the Router leads to WebViewActivity, which the next assertion
        // checks.
        Router.getInstance().handle("https://h5.example/me", null)
        val page = AppHost.nextStarted()
        assertEquals(WebViewActivity::class.java.name, page.component?.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page).setup().get()
        val bridge = shadowOf(webViewIn(web.window.decorView)!!).getJavascriptInterface("flutter_inappwebview")

        (bridge as JavaScriptInjector)._callHandler("logout", "1", "[{}]")
        // Runs the work the logout posted, so the checks below see its result.
        AppHost.idle()

        assertFalse(AccountManager.getInstance().isLogin())
        assertEquals("", SPUtils.getInstance().getString(Constants.USER_TOKEN))
        // Of the process calls recorded on Dart's side, the login route must carry the pre-logout
        // token as lastToken.
        val processed = flutterEngine!!.dartExecutor.dartStandIn.received().filter { it.method == "process" }
        assertTrue(processed.any { it.arguments == "evydbh://page/login?lastToken=$token" })
        assertEquals("page/login", AppHost.containerRoute(AppHost.nextStarted()))
    }
}
