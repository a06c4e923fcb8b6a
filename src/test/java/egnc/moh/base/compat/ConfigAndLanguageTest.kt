/*
 * Seeds the backend with a common config value, a string in two languages and two params, starts
 * the app, and waits for each load, since they finish asynchronously. It then reads the login
 * page's button text and language switch, taps the switch, and reads them again on a fresh page.
 * Last, it stops the backend, drops the in-memory config and reloads it, so the value comes from
 * the cache file, and then checks the value once that file is deleted.
 */
package egnc.moh.base.compat

import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.config.Constants
import egnc.moh.base.database.DBHelper
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.activities.NumberVerifyFirstActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost.startSplash
import egnc.moh.obdetia.nativeLib.AppHost.waitUntil
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.TestApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * At start the app loads the global config, the config params and the server strings; a server
 * string stands over the packaged one, which stays the fallback; the language switch on the login page
 * stores the other language and the next page speaks it; offline the global config comes from its cache
 * file, and without that from the packaged asset.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigAndLanguageTest {

    /**
     * The switch is the last direct child of the decor view that is a two-child group with a
     * TextView second. Its label names the language a tap switches to, and last throws if no such
     * group exists.
     */
    private fun language(activity: NumberVerifyFirstActivity): TextView {
        val decor = activity.window.decorView as ViewGroup
        val switch = (0 until decor.childCount).map { decor.getChildAt(it) }
            .filterIsInstance<ViewGroup>().last { it.childCount == 2 && it.getChildAt(1) is TextView }
        return switch.getChildAt(1) as TextView
    }

    @Test
    fun configAndStringsComeFromTheServerThenTheCacheThenTheAssetAndTheLanguageSwitches() {
        val backend = TestApp.BACKEND
        val waiting = GlobalConfigManager.keyTrtcCallInWaitingSeconds
        // The server's value, 90, differs from the 60.0 read at the end, so the test can tell
        // which source answered.
        backend.configs["evyd_common_config"] = mapOf(waiting to 90)
        backend.config.string("next", "Go on", "Teruskan")
        backend.config.param("default_route_page", "/main/information")
        // a param the server sends as a JSON boolean, not as text
        backend.config.param("show_help_center", false)
        SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
        startSplash()

        val config = GlobalConfigManager.instance
        // Only a Number is accepted as the value, and 90 comes back as the Double 90.0, so the
        // waits compare with 90.0.
        val isNumber = { v: Any? -> v is Number }
        waitUntil("the server's global config") { config.getCommonConfigByKey(waiting, isNumber) == 90.0 }
        waitUntil("the server strings and their index") {
            // Strings are checked only once both the stored MD5 and the relation row for
            // R.string.next exist.
            SPUtils.getInstance().getString(Constants.KEY_CONFIG_STRING_MD5).isNotEmpty() &&
                DBHelper.db.relationDao().getRelationById(R.string.next) != null
        }
        waitUntil("the config params") { ResourceManager.getConfigByKey("default_route_page", "/") == "/main/information" }
        // The JSON boolean false is read back as the text "false", even though the default passed
        // in is a Boolean.
        assertEquals("false", ResourceManager.getConfigByKey("show_help_center", true))
        val app = ApplicationProvider.getApplicationContext<App>()
        assertEquals("Go on", ResourceManager.getString(app, R.string.next))
        // The server sent no phone_no_hint, so the packaged English string is the answer.
        assertEquals("Enter mobile number", ResourceManager.getString(app, R.string.phone_no_hint))

        val login = Robolectric.buildActivity(NumberVerifyFirstActivity::class.java).setup().get()
        assertEquals("Go on", login.findViewById<LoadingButton>(R.id.btn_next).text)
        // The app starts in English, so the switch offers "BM".
        assertEquals("BM", language(login).text.toString())
        (language(login).parent as ViewGroup).performClick()
        assertEquals("ms", SPUtils.getInstance().getString(Constants.LANGUAGE))
        val next = Robolectric.buildActivity(NumberVerifyFirstActivity::class.java).setup().get()
        assertEquals("Teruskan", next.findViewById<LoadingButton>(R.id.btn_next).text)
        assertEquals("EN", language(next).text.toString())

        backend.stop()
        // With the backend stopped and the in-memory config cleared, this reload has to find 90 in
        // the cache file.
        GlobalConfigManager.clean()
        config.loadGlobalConfig()
        val cacheFile = File(app.cacheDir, "evyd_common_config")
        waitUntil("the cached global config") { config.getCommonConfigByKey(waiting, isNumber) == 90.0 }
        cacheFile.delete()
        // Once the cache file is gone, the same lookup gives 60.0 instead of the cached 90.
        assertEquals(60.0, config.getCommonConfigByKey(waiting, isNumber))
    }
}
