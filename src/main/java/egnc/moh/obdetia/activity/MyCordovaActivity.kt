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

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.ViewTreeSavedStateRegistryOwner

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
import egnc.moh.obdetia.nativeLib.utils.ImmLeaksCleaner
import egnc.moh.obdetia.nativeLib.utils.SchemeOpenManager

import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewImpl
import org.apache.cordova.engine.SystemWebView
import org.apache.cordova.engine.SystemWebViewClient
import org.apache.cordova.engine.SystemWebViewEngine

class MyCordovaActivity : CordovaActivity(), OnLoginStateChangeListener, LifecycleOwner,ViewModelStoreOwner,SavedStateRegistryOwner,
    OnBackPressedDispatcherOwner {
    private val mSavedStateRegistryController = SavedStateRegistryController.create(this)
    private var mViewModelStore: ViewModelStore? = null
    private val mLifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)

    init {
        mViewModelStore = ViewModelStore()
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // peekDecorView returns null when no decor view has been created, and then nothing
                // is cancelled.
                val decorView: View? = window?.peekDecorView()

                // Clear the input event queue.
                // We do this whenever the Window is stopped
                // because we might resume at a later call to attachToWindow.
                // Otherwise, input events for the IME may be dispatched
                // while the app is paused which can lead to memory leaks.
                decorView?.cancelPendingInputEvents()


            }
        })
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // The store survives configuration changes and is cleared only on a final destroy.
                if (!isChangingConfigurations()) {
                    viewModelStore.clear()
                }
            }
        })
        // ImmLeaksCleaner is added only up to API 23 (M).
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            lifecycle.addObserver(ImmLeaksCleaner(this))
        }
    }

    override val savedStateRegistry: SavedStateRegistry
        get() = mSavedStateRegistryController!!.savedStateRegistry
    override val lifecycle: Lifecycle
        get() = mLifecycleRegistry
    override val viewModelStore: ViewModelStore
        get() {
            return mViewModelStore!!
        }
    override val onBackPressedDispatcher: OnBackPressedDispatcher
        get() = mOnBackPressedDispatcher
    /**
     * The fallback calls super.onBackPressed(), not onBackPressed(). onBackPressed() forwards to
     * this dispatcher, so routing the fallback back through this class would loop.
     */
    private val mOnBackPressedDispatcher: OnBackPressedDispatcher =
        OnBackPressedDispatcher { super.onBackPressed() }

    override fun onBackPressed() {
        // Requires the web view to have a URL, since a null url throws here before back is
        // dispatched.
        WebReport.reportBack(this.url!!)
        mOnBackPressedDispatcher.onBackPressed() }

    @CallSuper
    override fun onStart() {
        super.onStart()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    @CallSuper
    override fun onStop() {
        super.onStop()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    @CallSuper
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super so the registry's state is written into the same outState.
        savedStateRegistry.performSave(outState)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(EvydContextWrapper.wrap(newBase, false))
    }

    /**
     * Routes bus messages by type to page functions on the shared App web view. Other types are
     * ignored, and nothing runs while that web view is null. data is spliced in as a raw
     * JavaScript expression, so it must already be a valid literal such as JSON.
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

    val url: String?
        get() = this.appView.url

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore runs before ON_CREATE is dispatched, because SavedStateRegistryController
        // expects the lifecycle to still be INITIALIZED.
        mSavedStateRegistryController!!.performRestore(savedInstanceState)
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        val b = intent?.extras
        if (b != null && b.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true)
        }
        registerObserve()

        //获取要加载的url
        val url: String? = intent.getStringExtra(Constants.WEB_LOAD_URL)
        // A non-blank extra is appended untrimmed as the query, so launchUrl "index.html" with
        // "a=1" loads "index.html?a=1". A blank or missing extra loads launchUrl unchanged.
        var launchUrl = launchUrl
        if (!url?.trim().isNullOrEmpty()) launchUrl = launchUrl + "?" + url
        Log.d("MyCordovaActivity","url:${launchUrl}")
        loadUrl(launchUrl)

        //登录状态监听，检测到登录状态后关闭当前页
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
        handleNotifyPermission()
        //重置logTraceId
        LogReportUtils.clearTraceId()
        initImmersionBar()
    }

    override fun setContentView(layoutResID: Int) {
        initViewTreeOwners()
        super.setContentView(layoutResID)
    }

    override fun setContentView(view: View?) {
        initViewTreeOwners()
        super.setContentView(view)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        initViewTreeOwners()
        super.setContentView(view, params)
    }

    private fun initViewTreeOwners() {

        // Set the Lifecycle tree owner for the activity window's root view.
        // We call this here, rather than onCreate, in order to satisfy the
        // precondition of super.setContentview() that there is no existing
        // detached view tree.
        val decorView: View = window.decorView
        // Each owner is set only when absent, so an owner already attached to the decor view is
        // kept.
        if (ViewTreeLifecycleOwner.get(decorView) == null) {
            ViewTreeLifecycleOwner.set(decorView, this)
        }

        // Set the View tree ViewModelStoreOwner for the activity
        // window's root view.
        if (ViewTreeViewModelStoreOwner.get(decorView) == null) {
            ViewTreeViewModelStoreOwner.set(decorView, this)
        }

        // Set the SavedStateRegistryOwner for the window's root view so
        // that subclasses of Activity that implemented this before
        // ComponentActivity can save and restore state using a plugin
        // injected into their class.
        if (ViewTreeSavedStateRegistryOwner.get(decorView) == null) {
            ViewTreeSavedStateRegistryOwner.set(decorView, this)
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // ON_RESUME is dispatched from onPostResume, after onResume has finished.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

    }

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
        LogReportUtils.getInstance().addDefaultLog(serviceType = "detect", eventMap, attrMap)
    }

    /**
     * Any login state change closes this page. On either logout status the fingerprint check runs
     * first.
     */
    override fun onLoginStateChange(login: Model.UserData) {

        if (login.loginStatus.equals("LOGOUT") || login.loginStatus.equals("LOGOUT_REMOVE_ACCOUNT")){
            BiometricPromptUtils.checkFingerPrintChanged();
        }
        finish()
    }



    /**
     * One SystemWebView is kept on App and reused across activity instances. It is built on the
     * application context. Before reuse it is detached from its old parent, because a view can
     * have only one parent. removeAllViews also drops any siblings in that parent.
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
        val engine  = CordovaHookUtils.createEngine(webView, preferences)
        // The cast requires createEngine to return a SystemWebViewEngine.
        val webViewClient: WebViewClient = object : SystemWebViewClient(engine as SystemWebViewEngine) {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
            }
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Requests not served by WebResourceManager fall back to the default Cordova handling
                val notHandleCallBack: NotHandleCallBack = NotHandleCallBack { notHandledView, notHandledRequest ->
                    try {
                        // Exceptions from the default Cordova handling become an empty text/plain
                        // response instead of propagating.
                        super.shouldInterceptRequest(notHandledView, notHandledRequest)
                    } catch (e: java.lang.Exception) {
                        WebResourceResponse("text/plain", "UTF-8", null)
                    }
                }

                // view and request are asserted non-null.
                return WebResourceManager.intercept(notHandleCallBack, view!!, request!!)
            }
        }

        // mInjector is lateinit and is read without checks in onResume, onPause, onDestroy and
        // onActivityResult, so this method must run before any of them.
        mInjector = JavaScriptInjector(
            webView!!,
            this
        )
        // This name matches the window.flutter_inappwebview calls that cordovaObserver evaluates.
        webView.addJavascriptInterface(this!!.mInjector, "flutter_inappwebview");

        webView.webViewClient = webViewClient as WebViewClient
        return CordovaWebViewImpl(engine)
    }

    override fun onResume() {
        super.onResume()
        try {
            // url may be null here, and reporting failures are printed and ignored.
            WebReport.reportResume(this.url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        BiometricPromptUtils.checkFingerPrintChanged();
        mInjector.onInteractiveResume()
        App.getApp().webView?.let{
            // resumeTimers is process-wide and affects every WebView, not only this one.
            it.resumeTimers()
        }
        // Pending deep links are handled 100 ms after resume, on the UI thread.
        ThreadUtils.runOnUiThreadDelayed(Runnable {  SchemeOpenManager.getInstance().handleDeepLink()
            DeepLinkCache.getInstance().handleDeepLink()}, 100)
    }

    override fun onPause() {
        super.onPause()
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        mInjector.onInteractivePause()
    }

    private lateinit var mInjector:JavaScriptInjector;
    private fun registerObserve() {
        // observeForever has no lifecycle owner, so onDestroy must remove the observer or it keeps
        // this activity reachable.
        LiveEventBus.get("Cordova_plugin", CordovaTransferBean::class.java)
            .observeForever(cordovaObserver)
    }

    override fun onDestroy() {
        cordovaInterface = null
        // Clearing the shared reference makes the next makeWebView build a new web view, since
        // this one is destroyed below.
        App.getApp().webView = null;
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
        KeyboardUtils.hideSoftInput(this)
        KeyboardUtils.fixSoftInputLeaks(this)
        mInjector.onInteractiveDestroy()
        LiveEventBus.get("Cordova_plugin", CordovaTransferBean::class.java)
            .removeObserver(cordovaObserver)

        super.onDestroy()
        // ON_DESTROY is dispatched after super.onDestroy. The observer registered in init then
        // clears the ViewModelStore unless the configuration is changing.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if(appView.view != null){
            // The web view is detached from its parent before it is destroyed.
            val webView = appView.view as WebView
            (webView?.parent as? ViewGroup)?.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        mInjector.onActivityResult(requestCode, resultCode, intent)
    }
}
