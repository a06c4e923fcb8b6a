/*
 * Shows a bundled disclaimer page in a WebView and keeps the agree button disabled until the user
 * scrolls near the end of the page. Pressing the button stores the first-install flag as false and
 * routes to the home page when logged in, or to the login page otherwise. On entry, if location is
 * not granted, a dialog asks first, and an accepted foreground request on Android Q and later is
 * followed by a background location request. setListener relies on mWebView and mIAgreeLb already
 * being assigned by initView, since reading a lateinit field earlier throws.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.Manifest
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SPUtils
import com.welvolor.mobile.scheme.scheme.Router
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.web.JavaScriptInjector
import egnc.moh.base.web.NotHandleCallBack
import egnc.moh.base.web.WebResourceManager
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.scheme.methods.showPermissionDialog

class PrivacyUserActivity : SimpleStateActivity() {
    private lateinit var mWebView : WebView
    private lateinit var mIAgreeLb: LoadingButton
    /**
     * Created in setListener and exposed to the page's JavaScript under the name
     * "flutter_inappwebview".
     */
    private var injector: JavaScriptInjector? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy_user
    }

    override fun initImmersionBar() {
        // moduleId set here is later sent with the Agree click event.
        moduleId = "Login"
        ImmersionBar.with(this)
            .statusBarDarkFont(true) /*状态栏字体是深色，不写默认为亮色*/
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
    }

    override fun initView() {
        super.initView()
        mWebView = findViewById(R.id.webview)
        mIAgreeLb = findViewById(R.id.lb_agree)
        // The button starts disabled with the scroll prompt and is enabled only by the scroll
        // listener, or at once below API 23.
        syncAgreeBtn(false)
        if (!isLocationGranted()) {
            showPermissionDialog("location"){
                // it is true when the user accepts the dialog; runtime permission requests exist
                // only from API 23.
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        requestCodeLocation
                    )
                }
            }
        }
    }


    /**
     * eventType: Agree
     */
    override fun setListener() {
        super.setListener()
        mWebView.settings.javaScriptEnabled = true
        injector = JavaScriptInjector(mWebView, this) // 初始化 Injector
        // 将 Injector 实例以 "flutter_inappwebview" 的名称暴露给 WebView 中的 JS
        mWebView.addJavascriptInterface(injector!!, "flutter_inappwebview")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mWebView.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                if (scrollY + mWebView.height > mWebView.contentHeight * mWebView.scale * 0.9f) {
                    if (!mIAgreeLb.isEnable) {
                        syncAgreeBtn(true)
                    }
                }
            })
        } else {
            // Without a scroll listener on these versions there is no way to detect reading, so
            // the button is enabled immediately.
            syncAgreeBtn(true)
        }

        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // WebResourceManager gets a fallback that defers to the default WebViewClient
                // handling; the !! asserts expect non-null view and request.
                return WebResourceManager.intercept(
                    NotHandleCallBack { view, request ->
                        super.shouldInterceptRequest(view, request)
                    },
                    view!!,
                    request!!
                )
            }
        }

        mIAgreeLb.setOnClickListener {
            uploadClickEvent("Agree", mapOf("moduleId" to moduleId))
            //更新第一次安装的标识
            SPUtils.getInstance().put(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, false)
            //已登录跳首页 未登录跳登录页
            if (AccountManager.getInstance().isLogin()) {
                Router.getInstance().handle("${((Router.getProtocol()?.protocol))}://ui/home", null)
            } else {
                // The trace id is saved only on the path to the login page.
                LogReportUtils.saveTraceId()
                Router.getInstance().handle("${((Router.getProtocol()?.protocol))}://page/login", null)
            }
        }

        // The page is loaded from app assets with full_screen=no passed as a query parameter.
        mWebView.loadUrl("file:android_asset/html/obdetia_disclaimer.html?full_screen=no")
    }

    private val requestCodeLocation = 0x100
    private val requestCodeBackgroundLocation = 0x101
    private fun isLocationGranted() =
        PermissionUtils.isGranted(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both location permissions are checked again instead of reading grantResults; background
        // location is a separate permission from Android Q.
        if (requestCode == requestCodeLocation) {
            if (isLocationGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                    requestCodeBackgroundLocation
                )
            }
        }
    }

    /**
     * 同步同意按钮可用状态
     */
    private fun syncAgreeBtn(enable: Boolean) {
        // setEnable updates the flag read through isEnable by the scroll listener, while isEnabled
        // controls the View's clickability, so both are kept in step.
        mIAgreeLb.setEnable(enable)
        mIAgreeLb.isEnabled = enable
        mIAgreeLb.setBackgroundResource(R.drawable.btn_i_agree)
        mIAgreeLb.getTextView()?.let {
            // From API 28 weight 500 is derived from the current typeface; older versions fall
            // back to the default bold face.
            it.typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                Typeface.create(it.typeface,500,false)
            else Typeface.DEFAULT_BOLD
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }

        if (!enable) {
            mIAgreeLb.setTextColor(R.color.neutral80)
            mIAgreeLb.setText(ResourceManager.getString(this, R.string.please_scroll_to_read))
        }else {
            mIAgreeLb.setTextColor(R.color.white)
            mIAgreeLb.setText(ResourceManager.getString(this, R.string.i_agree))
        }
    }

    override fun isTitleBarEnable(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // Back closes every activity instead of returning to a previous screen.
        ActivityUtils.finishAllActivities()
    }
}
