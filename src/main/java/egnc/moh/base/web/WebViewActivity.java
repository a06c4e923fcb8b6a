/*
 * Shows a web page in a CommonWebView inside a MultiStateView that switches between loading, error
 * and content, with an optional native title bar and a fallback back button. The URL, an options
 * JSON map and a script to inject come from the launching intent. The options, merged with
 * NormalWebViewConfig, decide title bar visibility and colour, full screen, status bar styling,
 * fixed titles and extra back handling. A JavaScriptInjector is exposed to the page, takes over
 * back presses when the page asks, and runs scripts. Navigations pass through a URL dispatcher and
 * an auth-result URL check that posts to LiveEventBus and closes the screen. Static helpers open a
 * URL in another app, leaving this one out.
 */
package egnc.moh.base.web;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.Utils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welvolor.log.EvydLog;
import com.welvolor.toast.EvydToast;
import com.gyf.immersionbar.ImmersionBar;
import com.jeremyliao.liveeventbus.LiveEventBus;

import egnc.moh.base.R;
import egnc.moh.base.compone.GlideApp;
import egnc.moh.base.config.Constants;
import egnc.moh.base.config.EvydEnvironment;
import egnc.moh.base.pages.EmptyActivity;
import egnc.moh.base.utils.CookieUtils;
import egnc.moh.base.utils.eventlog.manager.WebReport;
import egnc.moh.base.view.EdgeToEdgeFitUtil;
import egnc.moh.base.view.MultiStateView;
import egnc.moh.base.view.TitleBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends EmptyActivity implements TitleBarView.TitleBarListener {
    private static final String TAG = "WebViewActivity";
    /**
     * Values the RIGHT_ICON_TYPE option is compared with; only the close value changes the icon.
     */
    private static final String TYPE_RIGHT_ICON_CLOSE = "close";
    private static final String TYPE_RIGHT_ICON_CLICK = "click";

    private CommonWebView webview;

    public MultiStateView mMultiStateView;
    private TitleBarView mTitleBarView;
    private FrameLayout mVideoFl;
    /**
     * Created in setListener and null before then or when the URL is empty, which is why the
     * lifecycle callbacks check it.
     */
    private JavaScriptInjector injector;
    /**
     * Script from the intent, run again on every finished page load, not only the first one.
     */
    private String injectSource;
    /**
     * Once hideDefaultBack has run this stays true, and showDefaultBack never shows the fallback
     * button again for this screen.
     */
    private boolean isInitDefaultBack = false;
    private ImageView mDefaultBackIv;

    /**
     * Rewritten by loadUrl with cookie parameters appended; hasTitleBar and isFullScreen search
     * this rewritten string.
     */
    private String mUrl;

    /**
     * Replaced by the result of NormalWebViewConfig in handlePageOptions, so later lookups see the
     * configured map, not the raw intent map.
     */
    private Map<String, String> mOptions;
    /**
     * Set by setRightTitleBarParams and read by onRightClick; when the URL is empty, a right click
     * closes the screen.
     */
    private String mRightJumpUrl;
    private String mRightJumpOptions;

    /**
     * Keys of the options map; their values are compared with VALUE_YES and VALUE_NO.
     */
    public static final String FULL_SCREEN = "full_screen";
    public static final String TITLE_BAR = "title_bar";
    public static final String TITLE_BAR_COLOR = "title_bar_color";
    public static final String RIGHT_TITLE = "right_title";
    public static final String RIGHT_ICON_TYPE = "right_icon_type";
    public static final String TITLE = "title";

    public static final String VALUE_YES = "yes";
    public static final String VALUE_NO = "no";
    //"1": posts the close event for the password policy dialog when going back
    public static final String NEED_CLOSE_PWD_POLICY_WHEN_BACK = "need_close_pwd_policy_when_back";

    //yes: open the url with an external browser app
    public static final String SYSTEM = "system";
    //yes: the title received from the web page does not replace the current title
    public static final String FIXED_TITLE = "fixed_title";
    /**
     * When set to yes, the state container gets an elevation of 16 pixels.
     */
    public static final String HAS_SHADOW = "has_shadow";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mUrl = intent.getStringExtra(Constants.WEB_LOAD_URL);
        // A null extra becomes empty so the string calls below and the emptiness checks never see
        // null.
        if (mUrl == null) {
            mUrl = "";
        }
        EvydLog.d2File(TAG, "[" + hashCode() + "]onCreate() url:" + mUrl);
        String optionsJson = intent.getStringExtra(Constants.WEB_OPTIONS);
        EvydLog.d2File(TAG, "onCreate() options:" + optionsJson);
        injectSource = intent.getStringExtra(Constants.WEB_INJECT_SOURCE);
        // A literal "null" string is treated like a missing options extra, giving an empty map.
        if (TextUtils.isEmpty(optionsJson) || "null".equalsIgnoreCase(optionsJson)) {
            mOptions = new HashMap<>();
        } else {
            mOptions = GsonUtils.fromJson(optionsJson, Map.class);
        }
        // The URL and options are set before super.onCreate, so any overridden hook the base class
        // calls from there, such as initImmersionBar, can read them.
        super.onCreate(savedInstanceState);
        // With no URL the screen shows a toast and closes; setListener makes the same check, so no
        // web view setup or loading happens.
        if (TextUtils.isEmpty(mUrl)) {
            EvydToast.INSTANCE.showLong(R.string.url_empty);
            finish();
            return;
        }

        ImmersionBar.with(this)
                .navigationBarColor(android.R.color.white)
                .navigationBarDarkIcon(true)
                .statusBarColor(android.R.color.transparent)
                .init();
    }

    /**
     * The script result is discarded. Unlike loadJs, there is no empty check and no switch to the
     * UI thread, so callers must already be on it.
     */
    public void evaluateJavascript(String javaScriptCode) {
        webview.getWebView().evaluateJavascript(javaScriptCode, null);
    }


    /**
     * Reports the web view's current address, which can differ from mUrl after in-page navigation
     * or redirects.
     */
    public String getCurrentUrl() {
        return webview.getWebView().getUrl();
    }

    @Override
    protected void initView() {
        super.initView();
        webview = findViewById(R.id.webview);

        webview.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mTitleBarView = findViewById(R.id.view_title_bar);
        mMultiStateView = findViewById(R.id.multiStateView);
        mDefaultBackIv = findViewById(R.id.iv_back_default);
        mVideoFl = findViewById(R.id.fl_video);
    }

    @Override
    protected void setListener() {
        super.setListener();
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        setLoadingStateListener();
        // The loading state is set before any load starts, so the loading animation listener
        // installed just above fires at once.
        mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
        mMultiStateView.setMode(1);
        AndroidBug5497Workaround.assistActivity(this);
        // The injector is bound to both the web view and this activity and registered under the
        // name the page's scripts call it by. It also observes the lifecycle.
        injector = new JavaScriptInjector(webview.getWebView(), this);
        injector.initTitleBarDelegate(findViewById(R.id.web_view_root));
        webview.getWebView().addJavascriptInterface(injector, "flutter_inappwebview");

        setPageListener();
        getLifecycle().addObserver(injector);

        // Options are applied only after the injector has bound the title bar delegate, so
        // option-driven title bar changes act on views that are already wired.
        handlePageOptions();

        mTitleBarView.setTitleBarListener(this);
        View errorView = mMultiStateView.getView(MultiStateView.ViewState.ERROR);
        View retryView = errorView.findViewById(R.id.ll_retry);
        // Retry switches back to loading first, so a repeated failure moves the view from loading
        // to error again.
        retryView.setOnClickListener(v -> {
            mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
            webview.retry();
        });
        webview.setOnWebViewStateChangeListener(new CommonWebView.OnWebViewStateChangeListener() {
            @Override
            public void onStateChanged(int value) {
                // The numeric codes are 1 for started, 2 for error and 3 for finished, following
                // the case labels; other codes are ignored.
                switch (value) {
                    case 1: // started
                        showDefaultBack();
                        mMultiStateView.setViewState(MultiStateView.ViewState.LOADING);
                        break;
                    case 3: // finished
                        hideLoading();
                        break;
                    case 2: // error
                        showDefaultBack();
                        mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
                        break;
                }
            }
        });
        mDefaultBackIv.setOnClickListener(v -> onBack());
        // Loading starts last, after every listener is attached, so the first page events are not
        // missed.
        loadUrl();
    }

    private void handlePageOptions() {
        // Each entry is applied in its own try block, so a bad value, such as a colour string
        // Color.parseColor rejects, skips only that entry.
        mOptions = NormalWebViewConfig.INSTANCE.configOptions(mUrl, mOptions);
        for (Map.Entry<String, String> entry : mOptions.entrySet()) {
            try {
                switch (entry.getKey()) {
                    case FULL_SCREEN:
                        if (VALUE_YES.equals(entry.getValue())) {
                            mTitleBarView.setVisibility(View.GONE);
                        }
                        break;
                    case TITLE:
                        setPageTitle(entry.getValue(), "handlePageOptions");
                        break;
                    case TITLE_BAR_COLOR:
                        mTitleBarView.setBackgroundColor(Color.parseColor(getOptionValue(TITLE_BAR_COLOR)));
                        break;
                    case RIGHT_TITLE:
                        mTitleBarView.setRightTitle(getOptionValue(RIGHT_TITLE));
                        break;
                    case RIGHT_ICON_TYPE:
                        if (TYPE_RIGHT_ICON_CLOSE.equals(getOptionValue(RIGHT_ICON_TYPE))) {
                            mTitleBarView.setRightIconResource(R.mipmap.close_white);
                        }
                        break;
                      case TITLE_BAR:
                        // Any TITLE_BAR value other than no shows the bar with a fixed light
                        // background.
                        if (VALUE_NO.equals(entry.getValue())) {
                            mTitleBarView.setVisibility(View.GONE);
                        } else {
                            mTitleBarView.setVisibility(View.VISIBLE);
                            mTitleBarView.setBackgroundColor(0xfffcfdff);
                        }
                        break;
                    case HAS_SHADOW:
                        if (VALUE_YES.equals(entry.getValue())) {
                            mMultiStateView.setElevation(16);
                        }
                        break;
                    default:
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void loadUrl() {
        // Only URLs under the environment base URL get the app cookies as query parameters. A
        // relative path does not start with the base URL, so it loads through getNatureUrl without
        // them.
        if(isBaseUrl(mUrl)){
            int index = mUrl.indexOf("#");
            if (index > 0) {
                // query after the fragment decides the separator
                if (mUrl.indexOf("?", index) > 0) {
                    mUrl = mUrl + "&" + CookieUtils.getAppCookiesToParams();
                } else {
                    mUrl = mUrl + "?" + CookieUtils.getAppCookiesToParams();
                }
            } else {
                if (mUrl.contains("?")) {
                    mUrl = mUrl + "&" + CookieUtils.getAppCookiesToParams();
                } else {
                    mUrl = mUrl + "?" + CookieUtils.getAppCookiesToParams();
                }
            }
        }
        // Each call appends the cookie parameters again, because mUrl keeps the previous result.
        webview.load(getNatureUrl(mUrl));
    }

    private boolean hasTitleBar() {
        // An explicit option wins. Otherwise the URL is searched for a substring such as
        // "title_bar=yes". With neither, the result is false.
        if (isHasOption(TITLE_BAR)) {
            return VALUE_YES.equals(getOptionValue(TITLE_BAR));
        } else if (mUrl.contains(String.format("%s=%s", TITLE_BAR, VALUE_YES))) {
            return true;
        } else if (mUrl.contains(String.format("%s=%s", TITLE_BAR, VALUE_NO))) {
            return false;
        } else {
            return false;
        }
    }

    private boolean isFullScreen() {
        // Same lookup order as hasTitleBar, but the default is true. For example, a URL with no
        // full_screen option and no "full_screen=" text counts as full screen.
        if (isHasOption(FULL_SCREEN)) {
            return VALUE_YES.equals(getOptionValue(FULL_SCREEN));
        } else if (mUrl.contains(String.format("%s=%s", FULL_SCREEN, VALUE_YES))) {
            return true;
        } else if (mUrl.contains(String.format("%s=%s", FULL_SCREEN, VALUE_NO))) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void initImmersionBar() {
        // Full screen gets a transparent status bar over the content. Otherwise the status bar
        // takes the TITLE_BAR_COLOR string, or white, and fitsSystemWindows keeps the content
        // below it.
        if (isFullScreen()) {
            ImmersionBar.with(this)
                    .keyboardEnable(true)
                    .transparentStatusBar()
                    .statusBarDarkFont(true)
                    .navigationBarColor(R.color.white)
                    .init();
        } else {
            if (isHasOption(TITLE_BAR_COLOR)) {
                ImmersionBar.with(this)
                        .statusBarDarkFont(true)
                        .navigationBarColor(R.color.white)
                        .statusBarColor(getOptionValue(TITLE_BAR_COLOR))
                        .fitsSystemWindows(true)
                        .init();
            } else {
                ImmersionBar.with(this)
                        .statusBarDarkFont(true)
                        .navigationBarColor(R.color.white)
                        .statusBarColor(R.color.white)
                        .fitsSystemWindows(true)
                        .init();
            }
        }
    }

    @Override
    protected void edgeToEdgeFit() {
        EdgeToEdgeFitUtil.INSTANCE.fitH5(getWindow());
    }

    /**
     * Starts the loading gif whenever the container enters the loading state, and stops it on any
     * other state.
     */
    private void setLoadingStateListener() {
        mMultiStateView.setOnStateChangedListener(new MultiStateView.StateListener() {
            // kept across state changes so the gif can be stopped when loading ends
            private final GifDrawable[] drawable = {null};

            @Override
            public void onStateChanged(View stateView, MultiStateView.ViewState viewState) {
                if (viewState == MultiStateView.ViewState.LOADING) {
                    ImageView mIvLoading = stateView.findViewById(R.id.iv_loading);
                    if (mIvLoading != null) {
                        // With no context to load into, the gif request is skipped entirely.
                        if(stateView.getContext() == null) {
                            return;
                        }
                        GlideApp.with(stateView)
                                .asGif()
                                .load(R.mipmap.loading_n)
                                .listener(new RequestListener<GifDrawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // The drawable is only remembered here; returning false
                                        // lets Glide still place it into the image view.
                                        drawable[0] = resource;
                                        return false;
                                    }
                                })
                                .into(mIvLoading);
                    }
                } else {
                    // Stopping the gif and dropping the reference keeps it from running after
                    // loading ends, and lets a later loading state store a fresh drawable.
                    if (drawable[0] != null) {
                        drawable[0].stop();
                        drawable[0] = null;
                    }
                }
            }
        });
    }

    private void setPageListener() {
        webview.setOnPageLoadListener(new CommonWebView.OnPageLoadListener() {

            // These hold the full-screen video view and its callback between onShowCustomView and
            // onHideCustomView.
            private View mCustomView;
            private WebChromeClient.CustomViewCallback mCustomViewCallback;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!TextUtils.isEmpty(injectSource)) {
                    injector.evaluateJavascript(injectSource);
                }
                // The loading-only steps run just for the first finish after a loading state, not
                // for every page finished while content is already shown.
                if (mMultiStateView.getViewState() == MultiStateView.ViewState.LOADING) {
                    hideLoading();
                    mMultiStateView.setMode(0);
                    // For one fixed URL, the page's first header element is removed by script.
                    if (url.equalsIgnoreCase("https://helpdesk.example/servicedesk/customer/portal/7")) {
                        injector.evaluateJavascript("document.getElementsByTagName('header')[0].remove()");
                    }
                    // heights in dp for the page script
                    float statusBarHeight = getStatusBarHeight() * 1.0f / ScreenUtils.getScreenDensity();
                    float navBarHeight = BarUtils.getNavBarHeight() * 1.0f / ScreenUtils.getScreenDensity();
                    String statusBarHeightScript = JsUtilsSafe.getStatusBarHeightScript(statusBarHeight, navBarHeight);
                    EvydLog.d2File(TAG, "getStatusBarHeightScript()------>script:" + statusBarHeightScript);
                    injector.evaluateJavascript(statusBarHeightScript);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                EvydLog.d(TAG, "onPageStarted()------>url:" + url, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                EvydLog.d2File(TAG, "shouldOverrideUrlLoading()------>url:" + url);
                // A true result means the dispatcher handled the URL, so returning true stops the
                // web view from loading it.
                if (WebViewUrlDispatcher.INSTANCE.dispatch(url)) {
                    EvydLog.d2File(TAG, "url\u88ab\u5206\u53d1\u5668\u62e6\u622a\u5904\u7406\uff0c\u4e0d\u518d\u7ee7\u7eed\u5206\u53d1");
                    return true;
                }
                // URLs the dispatcher does not take are checked for auth results, then returned
                // false so the web view loads them itself.
                processDidAuthUrl(url);
                return false;
            }

            @Override
            public void onReceiveTitle(WebView view, String title) {
                // With fixed_title set to yes, the title from the options stays, and page titles
                // are ignored.
                if (isHasOption(FIXED_TITLE) && VALUE_YES.equals(getOptionValue(FIXED_TITLE))) {
                    return;
                }
                setPageTitle(title, "onReceiveTitle");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showDefaultBack();
                mMultiStateView.setViewState(MultiStateView.ViewState.ERROR);
            }

            @Override
            public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
                // A second show request while a video view is up is ended at once through its own
                // callback and ignored.
                if (mCustomView != null) {
                    paramCustomViewCallback.onCustomViewHidden();
                    return;
                }
                // The container is hidden and the video view is placed in its own frame brought to
                // the front, so it covers the page and title bar.
                mCustomView = paramView;
                paramView.setVisibility(View.VISIBLE);
                mCustomViewCallback = paramCustomViewCallback;
                mMultiStateView.setVisibility(View.GONE);
                mVideoFl.addView(mCustomView);
                mVideoFl.setVisibility(View.VISIBLE);
                mVideoFl.bringToFront();
            }

            @Override
            public void onHideCustomView() {
                // Without a shown view, there is nothing to restore, and the stored callback is
                // not invoked.
                if (mCustomView == null) {
                    return;
                }

                // The steps undo onShowCustomView in reverse and clear mCustomView, so a later
                // show request is accepted again.
                mCustomView.setVisibility(View.GONE);
                mMultiStateView.setVisibility(View.VISIBLE);
                mVideoFl.removeView(mCustomView);
                mCustomView = null;
                mVideoFl.setVisibility(View.GONE);
                try {
                    mCustomViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                }
            }
        });
    }

    private void processDidAuthUrl(String url) {

        // Four URL fragments come from stored config, with built-in defaults when missing. Success
        // and failure share the same defaults for both auth kinds.
        String bidAuthSuccessUrl = getUrlConfigUrl("bid_auth_success_url");
        if (TextUtils.isEmpty(bidAuthSuccessUrl)) {
            bidAuthSuccessUrl = "/covid19/identification.html?type=success";
        }

        String bidAuthFailureUrl = getUrlConfigUrl("bid_auth_failed_url");
        if (TextUtils.isEmpty(bidAuthFailureUrl)) {
            bidAuthFailureUrl = "/covid19/identification.html?type=fail";
        }

        String namAuthSuccessUrl = getUrlConfigUrl("nam_auth_success_url");
        if (TextUtils.isEmpty(namAuthSuccessUrl)) {
            namAuthSuccessUrl = "/covid19/identification.html?type=success";
        }

        String namAuthFailureUrl = getUrlConfigUrl("nam_auth_failed_url");
        if (TextUtils.isEmpty(namAuthFailureUrl)) {
            namAuthFailureUrl = "/covid19/identification.html?type=fail";
        }

        EvydLog.d2File(TAG, "bidAuthSuccessUrl:" + bidAuthSuccessUrl);
        EvydLog.d2File(TAG, "bidAuthFailureUrl:" + bidAuthFailureUrl);
        EvydLog.d2File(TAG, "namAuthSuccessUrl:" + namAuthSuccessUrl);
        EvydLog.d2File(TAG, "namAuthFailureUrl:" + namAuthFailureUrl);

        // Matching is by substring and success is checked first. For example, a URL containing
        // "/covid19/identification.html?type=success" posts "success" on the NAM channel and
        // closes the screen.
        if (url.contains(bidAuthSuccessUrl) || url.contains(namAuthSuccessUrl)) {
            LiveEventBus.get("NAM").post("success");
            finish();
        } else if (url.contains(bidAuthFailureUrl) || url.contains(namAuthFailureUrl)) {
            LiveEventBus.get("NAM").post("failure");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webview != null) {
            // The soft keyboard is hidden so it does not stay up over another screen.
            KeyboardUtils.hideSoftInput(webview);
        }
        if (webview != null && webview.getWebView() != null) {
            // WebView.pauseTimers pauses layout, parsing and JavaScript timers for every WebView
            // in the process, not just this one; onResume resumes them.
            webview.getWebView().pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any failure while resuming or reporting is swallowed so it cannot break onResume.
        try {
            if (webview != null && webview.getWebView() != null) {
                webview.getWebView().resumeTimers();
                WebReport.reportResume(webview.getWebView().getUrl());
            }
        } catch (Exception ex) {

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EvydLog.d(TAG, "onActivityResult--->requestCode:" + requestCode + " resultCode:" + resultCode, null);
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to both the web view and the injector; each is null-checked because
        // setListener may have returned before creating them.
        if (webview != null) {
            webview.onActivityResult(requestCode, resultCode, data);
        }
        if (injector != null) {
            injector.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The window flags are changed after super.onDestroy, before the web view is finished.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        if (webview != null) {
            webview.finish();
        }
        EvydLog.d2File(TAG, "[" + hashCode() + "]onDestroy()--->url:" + mUrl);
    }

    private static boolean isBaseUrl(String url) {
        String baseUrl = EvydEnvironment.getBaseUrl();
        if (TextUtils.isEmpty(baseUrl) || !url.startsWith(baseUrl)) {
            return false;
        }
        // A base URL ending in a slash already marks a boundary, and an exact match has no next
        // character to check.
        if (url.length() == baseUrl.length() || baseUrl.endsWith("/")) {
            return true;
        }
        char next = url.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }

    private String getNatureUrl(String url) {
        if (url.startsWith("http") || url.startsWith("file")) {
            return url;
        }
        return EvydEnvironment.getBaseUrl() + url;
    }

    private boolean isHasOption(String key) {
        // Null and empty values both count as absent, so an option set to "" behaves like a
        // missing one.
        return !TextUtils.isEmpty(mOptions.get(key));
    }

    private String getOptionValue(String key) {
        return mOptions.get(key);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    /**
     * Shared by the title bar back action, the fallback back button and the system back key.
     */
    @Override
    public void onBack() {
        try {
            // When the page has asked to catch back, it gets the catch-back script instead, and no
            // navigation, close, event or report happens.
            if (injector.catchBack()) {
                loadJs(JsUtils.getCatchBack());
                return;
            }
            // A false result from back means there is no history to go back to, so the screen
            // closes. The steps below still run in both cases.
            if (webview != null && !webview.back()) {
                finish();
            }
            onBusinessSpecialProcessWhenBack();
            if (webview != null && webview.getWebView() != null) {
                WebReport.reportBack(webview.getWebView().getUrl());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    private void onBusinessSpecialProcessWhenBack() {
        // Runs on every back not taken by the page, whether it went back in history or closed the
        // screen.
        if (needClosePwdDialog()) {
            EvydLog.d(TAG, "\u56de\u9000\u65f6\u9700\u8981\u7279\u6b8a\u5904\u7406\u6765\u81ea\u5bc6\u7801\u5f39\u7a97\u65f6\u7684\u8fd4\u56de\u540e\u9000\u51fa\u903b\u8f91", null);
            LiveEventBus.get("Pwd_Policy").post(0);
        }
    }

    private boolean needClosePwdDialog() {
        // Only the exact value "1" enables the close event.
        return isHasOption(NEED_CLOSE_PWD_POLICY_WHEN_BACK) && TextUtils.equals("1", getOptionValue(NEED_CLOSE_PWD_POLICY_WHEN_BACK));
    }

    public void loadJs(final String javaScriptCode) {
        if (TextUtils.isEmpty(javaScriptCode)) {
            return;
        }
        // Evaluation is posted to the UI thread, so this can be called from any thread, such as a
        // JavaScript interface callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                injector.evaluateJavascript(javaScriptCode);
            }
        });
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public void onRightClick() {
        // Opens the stored jump URL in a new web screen with its options. With none stored, the
        // right button closes this screen.
        if (!TextUtils.isEmpty(mRightJumpUrl)) {
            EvydEnvironment.openSelfWebView(mRightJumpUrl, mRightJumpOptions);
        } else {
            finish();
        }
    }

    public void setRightTitleBarParams(String rightTitle, String iconPath, String rightJumpUrl, String rightJumpOptions) {
        if (!TextUtils.isEmpty(rightTitle)) {
            mTitleBarView.setRightTitle(rightTitle);
        }
        if (!TextUtils.isEmpty(iconPath)) {
            // Accepts either a data URI such as "data:image/png;base64,AAAA" or bare Base64, since
            // only the text after the last comma is decoded.
            String[] split = iconPath.split(",");
            byte[] decode = Base64.decode(split[split.length - 1], Base64.DEFAULT);
            // decodeByteArray gives null for bytes that are not an image, and that null is passed
            // on to the title bar.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            mTitleBarView.setRightIconBitmap(bitmap);
        }
        // Both jump fields are always overwritten, so passing null or empty values clears an
        // earlier jump target.
        this.mRightJumpUrl = rightJumpUrl;
        this.mRightJumpOptions = rightJumpOptions;
    }

    public void setPageTitle(String title, String from) {
        EvydLog.d(TAG, "setPageTitle() title\uff1a" + title + " from:" + from, null);
        // Null or empty titles become "", which clears the title bar text.
        mTitleBarView.setPageTitle(TextUtils.isEmpty(title) ? "" : title);
    }

    private void showDefaultBack() {
        // Shown only when there is no title bar or the page is full screen, and only before
        // hideDefaultBack has run. For example, a 72 px status bar at density 3.0 gives a top
        // margin of 72 plus 42 px.
        if ((!hasTitleBar() || isFullScreen()) && !isInitDefaultBack) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mDefaultBackIv.getLayoutParams();
            layoutParams.topMargin = BarUtils.getStatusBarHeight() + SizeUtils.dp2px(14);
            mDefaultBackIv.setLayoutParams(layoutParams);
            mDefaultBackIv.setVisibility(View.VISIBLE);
        }
    }

    public void hideDefaultBack() {
        // The flag makes hiding permanent. Since hideLoading calls this, the fallback button does
        // not return after the first successful finish, even on later errors.
        isInitDefaultBack = true;
        mDefaultBackIv.setVisibility(View.GONE);
    }

    private void hideLoading() {
        // Called when a load finishes, so the loading view and the fallback button go away
        // together.
        hideDefaultBack();
        mMultiStateView.setViewState(MultiStateView.ViewState.CONTENT);
    }

    public void updateNavibarColor(String color) {
        // Resets the bar settings, then reapplies initImmersionBar's branches with the given
        // navigation bar colour. Unlike isFullScreen, only the explicit option counts here, so a
        // URL with no full_screen option takes the non-full-screen branch.
        if (isHasOption(FULL_SCREEN) && VALUE_YES.equals(getOptionValue(FULL_SCREEN))) {
            ImmersionBar.with(this)
                    .reset()
                    .keyboardEnable(true)
                    .transparentStatusBar()
                    .statusBarDarkFont(true)
                    .navigationBarColor(color)
                    .init();
        } else {
            if (isHasOption(TITLE_BAR_COLOR)) {
                ImmersionBar.with(this)
                        .reset()
                        .statusBarDarkFont(true)
                        .navigationBarColor(color)
                        .statusBarColor(getOptionValue(TITLE_BAR_COLOR))
                        .fitsSystemWindows(true)
                        .init();
            } else {
                ImmersionBar.with(this)
                        .reset()
                        .statusBarDarkFont(true)
                        .navigationBarColor(color)
                        .statusBarColor(R.color.white)
                        .fitsSystemWindows(true)
                        .init();
            }
        }
    }

    public static boolean isHasSystem(String optionsJson) {
        Map<String, String> options;
        // Parses the JSON the same way onCreate does. Returns true only when the system option is
        // exactly yes.
        if (TextUtils.isEmpty(optionsJson) || "null".equalsIgnoreCase(optionsJson)) {
            options = new HashMap<>();
        } else {
            options = GsonUtils.fromJson(optionsJson, Map.class);
        }
        String systemValue = options.get(SYSTEM);
        return !TextUtils.isEmpty(systemValue) && VALUE_YES.equals(systemValue);
    }

    public static void handleSystemChrome(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // The extra is the value of Browser.EXTRA_APPLICATION_ID, set to this app's package name.
        intent.putExtra("com.android.browser.application_id", Utils.getApp().getPackageName());
        openExternalExcludeCurrentApp(intent);
    }

    /**
    * Opens the intent with other apps only, leaving out this app when it is one of the handlers.
    */
    private static void openExternalExcludeCurrentApp(Intent intent) {
        try {
            // Each handler from another package gets its own copy of the intent, limited to that
            // package. This app's own entry is only noted.
            String currentPkg = Utils.getApp().getPackageName();
            List<ResolveInfo> infos = Utils.getApp().getPackageManager().queryIntentActivities(intent, 0);
            ArrayList<Intent> eInfos = new ArrayList<>();
            boolean hasCurrentPkgInfo = false;
            for (ResolveInfo info : infos) {
                if (!currentPkg.equals(info.activityInfo.packageName)) {
                    Intent targetIntent = (Intent) intent.clone();
                    targetIntent.setPackage(info.activityInfo.packageName);
                    eInfos.add(targetIntent);
                } else {
                    hasCurrentPkgInfo = true;
                }
            }
            // When this app is not a handler, or is the only one, the plain intent starts as is. A
            // single other handler starts directly.
            if (!hasCurrentPkgInfo || eInfos.size() == 0) {
                ActivityUtils.getTopActivity().startActivity(intent);
            } else if (eInfos.size() == 1) {
                ActivityUtils.getTopActivity().startActivity(eInfos.get(0));
            } else if (eInfos.size() > 0) {
                // last intent drives the chooser, the rest are offered as initial intents
                Intent chooser = Intent.createChooser(eInfos.remove(eInfos.size() - 1), null);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, eInfos.toArray(new Parcelable[0]));
                    ActivityUtils.getTopActivity().startActivity(chooser);
            }
        } catch (Exception e) {
            // Failures such as no activity to start are printed and dropped, leaving the caller
            // unaffected.
            e.printStackTrace();
        }
    }

    private String getUrlConfigUrl(String key){
        SharedPreferences spData = getSharedPreferences("sp_url_config", MODE_PRIVATE);
        // Returns "" for a missing key, which processDidAuthUrl treats as a signal to use its
        // defaults.
        return spData.getString(key,"");
    }

    private int getStatusBarHeight(){
        try{
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The top of the visible display frame is used as the status bar height in pixels.
            // When it is 0 or less, or the lookup throws, the BarUtils value is used instead.
            int height = rect.top;
            return height > 0?height:BarUtils.getStatusBarHeight();
        } catch (Exception e){
            return BarUtils.getStatusBarHeight();
        }
    }
}
