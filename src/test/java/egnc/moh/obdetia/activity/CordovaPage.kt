package egnc.moh.obdetia.activity

import android.webkit.JsPromptResult
import android.webkit.JsResult
import androidx.test.core.app.ApplicationProvider
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.config.RouteConstants
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.AppHost
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.ExposedJsApi
import org.apache.cordova.engine.SystemWebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The Cordova page opened through its route, with its cordova.js played (WebView runs no script under
 * Robolectric): the bridge is started with the prompt cordova.js sends, and exec goes through `_cordovaNative`.
 */
class CordovaPage {
    val activity: MyCordovaActivity
    val webView: SystemWebView
    private val secret: Int

    /** CordovaActivity's protected appView. */
    val appView: CordovaWebView
        get() = CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }.get(activity) as CordovaWebView

    init {
        ARouter.getInstance().build(RouteConstants.PAGE_CORDOVA_MAIN).navigation(ApplicationProvider.getApplicationContext())
        activity = Robolectric.buildActivity(MyCordovaActivity::class.java, AppHost.nextStarted(MyCordovaActivity::class.java)).setup().get()
        AppHost.idle()
        webView = App.getApp().webView!!
        // cordova.js: bridgeSecret = +prompt('', 'gap_init:' + nativeToJsBridgeMode) (3: eval bridge)
        var answer: String? = null
        val result = JsPromptResult(JsResult.ResultReceiver { answer = (it as JsPromptResult).stringResult })
        webView.webChromeClient!!.onJsPrompt(webView, shadowOf(webView).lastLoadedUrl, "", "gap_init:3", result)
        secret = answer!!.toInt()
    }

    /** cordova.exec as cordova.js sends it; returns the encoded replies the script reads back at once. */
    fun exec(service: String, action: String, callbackId: String, args: String): String? =
        (shadowOf(webView).getJavascriptInterface("_cordovaNative") as ExposedJsApi).exec(secret, service, action, callbackId, args)
}
