/*
 * Starts the app fresh and builds the privacy page from the intent the splash launched, then
 * presses back on it. Both the splash and the privacy page must then be finishing, so declining
 * ends the whole start flow.
 */
package egnc.moh.obdetia.nativeLib

import egnc.moh.obdetia.nativeLib.AppHost.idle
import egnc.moh.obdetia.nativeLib.AppHost.nextStarted
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.activities.PrivacyUserActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** First install: declining the privacy page closes the app. */
@RunWith(RobolectricTestRunner::class)
class AppStartDeclineTest {

    @Test
    fun decliningThePrivacyPageClosesTheApp() {
        val splash = startSplash()
        val privacy = Robolectric.buildActivity(PrivacyUserActivity::class.java, nextStarted()).setup().get()
        privacy.onBackPressed()
        idle()
        // The splash under the privacy page must finish too, not only the page on top.
        assertTrue(splash.isFinishing)
        assertTrue(privacy.isFinishing)
    }
}
