/*
 * Runs a first install through the splash. The test backend must have received the country-list
 * and app-config calls, and the privacy page must start next. Its agree button must change pill
 * colour once the web view scrolls, with its text readable in both states. Tapping the button must
 * clear the first-install flag and start the Dart container on page/login.
 */
package egnc.moh.obdetia.nativeLib

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.webkit.WebView
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.nativeLib.AppHost.containerRoute
import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** First install: the privacy page, then agreeing routes to the Dart login page. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun firstInstallShowsPrivacyPageAndAgreeingRoutesToLogin() {
        startSplash()
        val privacyIntent = nextStarted()
        // The received paths are also the assertion message, so a failure shows what the splash
        // did call.
        val paths = TestApp.BACKEND.received().map { it.path }
        assertTrue(paths.toString(), "/api/wlapp-user/public/country_list" in paths && "/api/app-config/config" in paths)
        assertEquals(PrivacyUserActivity::class.java.name, privacyIntent.component?.className)

        val privacy = Robolectric.buildActivity(PrivacyUserActivity::class.java, privacyIntent).setup().get()
        // the button's two states: its text stands out from its pill, and the pills differ
        val agree = privacy.findViewById<LoadingButton>(R.id.lb_agree)
        // Reads the fill of the background's current state drawable, so the value follows the
        // button's state; the cast fails if that drawable is not a GradientDrawable.
        fun pill() = (agree.background.current as GradientDrawable).color!!.defaultColor
        val disabled = pill()
        assertNotEquals(disabled, agree.textView.currentTextColor)
        // Scrolling the policy text by 100 pixels is the step after which the button must be
        // enabled.
        privacy.findViewById<WebView>(R.id.webview).scrollTo(0, 100)
        assertTrue(agree.isEnable)
        assertNotEquals(pill(), agree.textView.currentTextColor)
        assertNotEquals(disabled, pill())
        privacy.findViewById<View>(R.id.lb_agree).performClick()
        idle()

        // The default of true means a missing flag fails this check; only a stored false passes.
        assertTrue(!SPUtils.getInstance().getBoolean(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, true))
        assertEquals("page/login", containerRoute(nextStarted()))
    }
}
