/*
 * Hosts a Cordova page inside one system web view that is shared through the App object: it is
 * reused across instances of this activity and rebuilt only when the shared reference is empty.
 * makeWebView sets a custom user agent and installs a web view client that routes requests through
 * WebResourceManager. It also exposes a JavaScriptInjector to page scripts, and the lifecycle
 * callbacks forward to that injector. Events on the "Cordova_plugin" bus become JavaScript calls
 * on the shared view. On destroy, the view is torn down only when it still sits in this activity's
 * window.
 */
package egnc.moh.obdetia.activity

import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.lifecycle.Observer

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.NotificationUtils
import com.blankj.utilcode.util.ThreadUtils
import com.welvolor.log.EvydLog
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydContextWrapper
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.utils.deeplink.DeepLinkCache
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.utils.eventlog.manager.WebReport
import egnc.moh.base.web.JavaScriptInjector
import egnc.moh.base.web.NotHandleCallBack
import egnc.moh.base.web.WebResourceManager
import egnc.moh.base.web.bean.CordovaTransferBean
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.cordovahook.CordovaHookUtils
import egnc.moh.obdetia.nativeLib.utils.SchemeOpenManager

import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.engine.SystemWebView
import org.apache.cordova.engine.SystemWebViewClient
import org.apache.cordova.engine.SystemWebViewEngine

class MyCordovaActivity : CordovaActivity(), OnLoginStateChangeListener {

    override fun onBackPressed() {
        // Reports the current page URL before the default back handling runs.
        WebReport.reportBack(this.url!!)
        super.onBackPressed() }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(EvydContextWrapper.wrap(newBase, false))
    }

    /**
     * Registered with observeForever in onCreate and removed in onDestroy, so it gets events
     * whatever the lifecycle state is. it.data is pasted into the call unquoted, so it must
     * already be a JavaScript expression such as a JSON literal. Types other than the three listed
     * are ignored. Calls go to the shared web view, not to appView.
     */
    private val cordovaObserver = Observer { it: CordovaTransferBean ->
        when(it.type){
            "default"-> {
                //web侧代码 window.flutter_inappwebview.handleCordovaData()
                val receiverValue =
                    String.format("window.flutter_inappwebview.handleCordovaData(%s);", it.data)
                App.getApp().webView?.evaluateJavascript(receiverValue) { value ->
                    EvydLog.d2File(
                        value ?: "receive value is null"
                    )
                }
            }

            "proxy"->{
                // Forwards the data to the page's bridge function. As in the other branches, the
                // evaluation result is logged to file, with a placeholder text when it is null.
                val receiverValue =
                    String.format("window.postMessageToCordovaByBridge(%s);", it.data)
                App.getApp().webView?.evaluateJavascript(receiverValue) { value ->
                    EvydLog.d2File(
                        value ?: "receive value is null"
                    )
                }
            }
            "push"-> {
                //web侧代码 window.flutter_inappwebview.handlePushToken()
                val receiverValue =
                    String.format("window.flutter_inappwebview.handlePushToken(%s);", it.data)
                App.getApp().webView?.evaluateJavascript(receiverValue) { value ->
                    EvydLog.d2File(
                        value ?: "receive value is null"
                    )
                }
            }
        }

    }

    /**
     * Reads the URL from appView, which CordovaActivity sets while handling super.onCreate.
     */
    val url: String?
        get() = this.appView.url

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = intent?.extras
        // With this extra the task moves to the back right after creation, but the page below
        // still loads.
        if (b != null && b.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true)
        }
        registerObserve()

        //获取要加载的url
        val url: String? = intent.getStringExtra(Constants.WEB_LOAD_URL)
        // This local copy shadows the launchUrl property, which stays unchanged. A non-blank extra
        // is appended as a query: launchUrl "x.html" and extra "a=1" give "x.html?a=1". The extra
        // is trimmed only for the blank check, so surrounding spaces are kept in the URL.
        var launchUrl = launchUrl
        if (!url?.trim().isNullOrEmpty()) launchUrl = launchUrl + "?" + url
        Log.d("MyCordovaActivity","url:${launchUrl}")
        loadUrl(launchUrl)

        //登录状态监听，检测到登录状态后关闭当前页
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
        // Logs a "detect" event recording whether notifications are currently enabled.
        handleNotifyPermission()
        //重置logTraceId
        LogReportUtils.clearTraceId()
        initImmersionBar()
    }

    /**
     * Gives a transparent status bar with dark text and a white navigation bar with dark icons;
     * init applies the settings.
     */
    fun initImmersionBar() {
        with(ImmersionBar.with(this)){
            statusBarDarkFont(true)
            statusBarColor(android.R.color.transparent)
            navigationBarColor(android.R.color.white)
            navigationBarDarkIcon(true)
            init()
           }
    }


    private fun handleNotifyPermission() {
        val eventMap = mutableMapOf<String, String>()
        eventMap.put("pageid", "native-component")
        eventMap.put("domid", "pushEnableDetect")
        val attrMap = mutableMapOf<String, Boolean>()
        attrMap.put("enabled", NotificationUtils.areNotificationsEnabled())
        LogReportUtils.getInstance().addDefaultLog("detect", eventMap, attrMap)
    }

    /**
     * Finishes on every state change; the fingerprint check runs only for the two logout statuses.
     */
    override fun onLoginStateChange(login: Model.UserData) {

        if (login.loginStatus.equals("LOGOUT") || login.loginStatus.equals("LOGOUT_REMOVE_ACCOUNT")){
            BiometricPromptUtils.checkFingerPrintChanged();
        }
        finish()
    }



    /**
     * Called by CordovaActivity during init. A reused view is detached by clearing every child of
     * its current parent, not just the view itself, before it goes into this activity's layout.
     */
    override fun makeWebView(): CordovaWebView? {
        var webView = App.getApp().webView
        if (webView == null) {
            webView = SystemWebView(App.getApp())
            App.getApp().webView = webView
        } else {
            val parent = webView.parent
            if (parent != null) {
                (parent as ViewGroup).removeAllViews()
            }
        }

        val settings: WebSettings = webView.settings
        val defaultUa = WebSettings.getDefaultUserAgent(this)
        val updatedUA = CommonUtils.getUserAgentString(defaultUa)
        settings.userAgentString = updatedUA
        // The engine wraps the shared view with this activity's preferences, and the cast below
        // requires it to be a SystemWebViewEngine.
        val engine  = CordovaHookUtils.createEngine(webView, preferences)
        val webViewClient: WebViewClient = object : SystemWebViewClient(engine as SystemWebViewEngine) {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
            }
            // Each request goes to WebResourceManager, which calls the callback for requests it
            // leaves alone. If the default Cordova handling throws, the callback returns an empty
            // text/plain response with no body.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Requests not served by WebResourceManager fall back to the default Cordova handling
                val notHandleCallBack: NotHandleCallBack = NotHandleCallBack { notHandledView, notHandledRequest ->
                    try {
                        super.shouldInterceptRequest(notHandledView, notHandledRequest)
                    } catch (e: java.lang.Exception) {
                        WebResourceResponse("text/plain", "UTF-8", null)
                    }
                }

                return WebResourceManager.intercept(notHandleCallBack, view!!, request!!)
            }
        }

        // mInjector is lateinit and assigned only here, so the onResume, onPause, onDestroy and
        // onActivityResult calls depend on makeWebView having already run.
        mInjector = JavaScriptInjector(
            webView!!,
            this
        )
        // The interface name matches the window.flutter_inappwebview functions that
        // cordovaObserver calls.
        webView.addJavascriptInterface(this!!.mInjector, "flutter_inappwebview");

        // Set last, so this client is the one in effect on the shared view.
        webView.webViewClient = webViewClient as WebViewClient
        return CordovaWebViewImpl(engine)
    }

    override fun onResume() {
        super.onResume()
        try {
            WebReport.reportResume(this.url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        BiometricPromptUtils.checkFingerPrintChanged();
        mInjector.onInteractiveResume()
        // Resumes JavaScript timers on the shared view, which is not necessarily this activity's
        // appView.
        App.getApp().webView?.let{
            it.resumeTimers()
        }
        // Deep links run 100 ms after resume on the UI thread, with the scheme manager first and
        // the cache second.
        ThreadUtils.runOnUiThreadDelayed(Runnable {  SchemeOpenManager.getInstance().handleDeepLink()
            DeepLinkCache.getInstance().handleDeepLink()}, 100)
    }

    override fun onPause() {
        super.onPause()
        mInjector.onInteractivePause()
    }

    private lateinit var mInjector:JavaScriptInjector;
    private fun registerObserve() {
        LiveEventBus.get("Cordova_plugin", CordovaTransferBean::class.java)
            .observeForever(cordovaObserver)
    }

    override fun onDestroy() {
        cordovaInterface = null
        // True only when the web view is currently attached inside this activity's own window.
        val ownsWebView = appView.view?.rootView === window.decorView
        // When this activity still shows the shared web view, clearing the shared reference makes
        // the next makeWebView build a new web view, since this one is destroyed below.
        if (ownsWebView) App.getApp().webView = null;
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
        KeyboardUtils.hideSoftInput(this)
        KeyboardUtils.fixSoftInputLeaks(this)
        mInjector.onInteractiveDestroy()
        // Must match the observeForever registration, since a forever observer would otherwise
        // keep receiving events after destroy.
        LiveEventBus.get("Cordova_plugin", CordovaTransferBean::class.java)
            .removeObserver(cordovaObserver)

        if (!ownsWebView) {
            // Another instance shows the shared web view now: only this page's plugins are
            // released, so that CordovaActivity neither loads about:blank into it nor destroys it.
            appView.pluginManager.onDestroy()
            appView = null
        }
        super.onDestroy()
        // After the base teardown, an owned view is removed from its parent, cleared of children
        // and destroyed.
        if(ownsWebView && appView.view != null){
            val webView = appView.view as WebView
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Passes activity results on to the injector after Cordova's own handling.
        mInjector.onActivityResult(requestCode, resultCode, intent)
    }
}
