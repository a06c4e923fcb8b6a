package egnc.moh.base.web

import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SizeUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.R
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.view.MultiStateView.ViewState
import egnc.moh.obdetia.nativeLib.AppHost
import egnc.moh.obdetia.nativeLib.TestApp
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An https:// link through the scheme router opens /base/web (openSelfWebView) on the page with the
 * app's cookies and options; it shows its title bar, loading, error and retry states, lets the page catch
 * back, and closes on the auth result URL. A page with no options is full screen and shows the default
 * back button while it loads, fails and retries. A page opened without a URL closes without loading.
 */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val refused = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    @Test
    fun aLinkOpensThePageWithCookiesAndItsStatesAndClosesOnTheAuthResult() {
        AppHost.startSplash() // the app restarts itself when its first screen is not the launcher
        AccountManager.getInstance().saveUserData(Model.UserData("SUCCESS", "token-1",
            UserInfo().apply { userId = "u-1"; memberId = "m-1"; mobile = "7123456"; regionCode = "673" }, null))
        val link = TestApp.BACKEND.baseUrl() + "/h5/index.html?title_bar=yes&full_screen=no&title=Results"
        Router.getInstance().handle(link, object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) {}
            override fun onError(code: Int, eror: Any?) {}
        })
        val started = AppHost.nextStarted(WebViewActivity::class.java)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        val web: WebView = activity.findViewById<CommonWebView>(R.id.webview).webView
        val page = shadowOf(web)

        val loaded = page.lastLoadedUrl
        assertTrue(loaded, loaded.startsWith(link + "&") && "_evyd_wlapp_token=token-1" in loaded)
        assertTrue(URL(loaded).readText().contains("<title>Results</title>")) // what the page server sends
        assertEquals("token-1", TestApp.BACKEND.web.visits.last()["_evyd_wlapp_token"])
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_title_bar).visibility)
        assertEquals(ViewState.LOADING, activity.mMultiStateView.viewState)

        // the page fails, the user retries, then it loads
        page.webViewClient.onReceivedError(web, request(loaded), refused)
        assertEquals(ViewState.ERROR, activity.mMultiStateView.viewState)
        activity.mMultiStateView.getView(ViewState.ERROR).findViewById<View>(R.id.ll_retry).performClick()
        assertEquals(ViewState.LOADING, activity.mMultiStateView.viewState)
        page.webViewClient.onPageStarted(web, loaded, null)
        page.webViewClient.onPageFinished(web, loaded)
        AppHost.idle()
        assertEquals(ViewState.CONTENT, activity.mMultiStateView.viewState)

        // the page takes over back
        val bridge = page.getJavascriptInterface("flutter_inappwebview") as JavaScriptInjector
        bridge._callHandler("evydbh://web/titleBar?params=" + Uri.encode("""{"callId":"1","catchBack":true}"""), "1", "[]")
        AppHost.idle()
        activity.onBackPressed()
        AppHost.idle()
        assertTrue(page.lastEvaluatedJavascript.contains("catchBack"))
        assertFalse(activity.isFinishing)

        // an auth result URL reports to the auth flow and closes the page
        val results = mutableListOf<String>()
        LiveEventBus.get("NAM", String::class.java).observeForever { results += it }
        page.webViewClient.shouldOverrideUrlLoading(web, request(TestApp.BACKEND.baseUrl() + "/covid19/identification.html?type=success"))
        AppHost.idle()
        assertEquals(listOf("success"), results)
        assertTrue(activity.isFinishing)

        // a page opened with no options is full screen: while it loads, fails and retries, its default
        // back button sits over the page below the status bar, and closes it
        val plain = TestApp.BACKEND.baseUrl() + "/h5/index.html"
        ARouter.getInstance().build("/base/web").withString(Constants.WEB_LOAD_URL, plain).navigation()
        val full = Robolectric.buildActivity(WebViewActivity::class.java, AppHost.nextStarted(WebViewActivity::class.java)).setup().get()
        val fullWeb = full.findViewById<CommonWebView>(R.id.webview).webView
        val fullPage = shadowOf(fullWeb)
        assertTrue(fullPage.lastLoadedUrl.startsWith(plain))
        assertEquals(View.GONE, full.findViewById<View>(R.id.view_title_bar).visibility)
        fullPage.webViewClient.onPageStarted(fullWeb, fullPage.lastLoadedUrl, null)
        fullPage.webViewClient.onReceivedError(fullWeb, request(fullPage.lastLoadedUrl), refused)
        assertEquals(ViewState.ERROR, full.mMultiStateView.viewState)
        full.mMultiStateView.getView(ViewState.ERROR).findViewById<View>(R.id.ll_retry).performClick()
        fullPage.webViewClient.onPageStarted(fullWeb, fullPage.lastLoadedUrl, null)
        assertEquals(ViewState.LOADING, full.mMultiStateView.viewState)
        val back = full.findViewById<View>(R.id.iv_back_default)
        assertEquals(View.VISIBLE, back.visibility)
        assertTrue(BarUtils.getStatusBarHeight() > 0)
        assertEquals(BarUtils.getStatusBarHeight() + SizeUtils.dp2px(14f), (back.layoutParams as FrameLayout.LayoutParams).topMargin)
        back.performClick()
        assertTrue(full.isFinishing)

        // a page opened without a URL closes without loading anything
        ARouter.getInstance().build("/base/web").navigation()
        val empty = Robolectric.buildActivity(WebViewActivity::class.java, AppHost.nextStarted(WebViewActivity::class.java)).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals(null, shadowOf(empty.findViewById<CommonWebView>(R.id.webview).webView).lastLoadedUrl)
    }
}
