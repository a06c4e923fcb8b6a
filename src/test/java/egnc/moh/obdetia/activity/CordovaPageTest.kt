package egnc.moh.obdetia.activity

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.zb.floatservice.FloatService
import egnc.moh.base.account.AccountManager
import egnc.moh.base.config.RouteConstants
import egnc.moh.base.web.JavaScriptInjector
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.cordovahook.HookEngine
import egnc.moh.obdetia.nativeLib.cordovahook.HookExposedJsApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * /main/cordova/home opens the Cordova page on the shared WebView (HookEngine, the flutter_inappwebview
 * bridge, config.xml's plugins); a Cordova_plugin event reaches the page, a plugin call answers its callback,
 * and a logout closes the page.
 */
@RunWith(RobolectricTestRunner::class)
class CordovaPageTest {

    @Test
    fun theRoutedPageTalksBothWaysAndClosesOnLogout() {
        AppHost.startSplash()
        AppHost.logIn()
        val page = CordovaPage()
        val web = shadowOf(page.webView)
        assertSame(page.webView, page.appView.view)
        assertTrue(page.appView.engine is HookEngine)
        assertTrue(web.getJavascriptInterface("_cordovaNative") is HookExposedJsApi)
        assertEquals("https://localhost/index.html", web.lastLoadedUrl)

        // another page hands data over through the bridge; the Cordova_plugin event reaches this page's script
        val bridge = web.getJavascriptInterface("flutter_inappwebview") as JavaScriptInjector
        bridge._callHandler("deliver_cordova_data", "1", """[{"cordovaData":"{\"step\":1}"}]""")
        assertEquals("""window.flutter_inappwebview.handleCordovaData({"step":1});""", web.lastEvaluatedJavascript)

        // cordova.exec(ok, fail, "CordovaPluginFloatService", "openRemind", []): the reply names the callback
        val reply = page.exec("CordovaPluginFloatService", "openRemind", "CordovaPluginFloatService1", "[]")
        assertTrue(reply, reply!!.endsWith("S01 CordovaPluginFloatService1 sopenRemind success"))
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(FloatService::class.java.name, started.component!!.className)
        assertEquals(FloatService.INTENT_FLAG_START, started.getIntExtra(FloatService.INTENT_FLAG, 0))

        assertFalse(page.activity.isFinishing)
        AccountManager.getInstance().logout()
        AppHost.idle()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun aSecondPageStaysLiveWhenTheFirstCloses() {
        AppHost.startSplash()
        AppHost.logIn()
        fun open(): ActivityController<MyCordovaActivity> {
            ARouter.getInstance().build(RouteConstants.PAGE_CORDOVA_MAIN).navigation(ApplicationProvider.getApplicationContext())
            return Robolectric.buildActivity(MyCordovaActivity::class.java, AppHost.nextStarted(MyCordovaActivity::class.java)).setup()
        }
        val first = open()
        AppHost.idle()
        val second = open()
        AppHost.idle()
        val webView = App.getApp().webView!!
        assertSame(second.get().window.decorView, webView.rootView)

        // the page opened first closes; the second still shows the shared web view with its page
        first.pause().stop().destroy()
        AppHost.idle()
        assertSame(webView, App.getApp().webView)
        assertFalse(shadowOf(webView).wasDestroyCalled())
        assertEquals("https://localhost/index.html", shadowOf(webView).lastLoadedUrl)
    }
}
