package egnc.moh.base.web;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.blankj.utilcode.util.GsonUtils;
import com.welvolor.log.EvydLog;
import com.welvolor.mobile.scheme.scheme.Router;

import egnc.moh.base.web.manager.CallMethodManager;
import egnc.moh.base.web.manager.health.EVYDHealth;
import egnc.moh.base.web.scheme.IWebDelegate;
import egnc.moh.base.web.scheme.JSSchemeExecutor;
import egnc.moh.base.web.scheme.WebViewRequest;
import egnc.moh.base.web.scheme.WebViewSchemeCallback;
import egnc.moh.base.web.title.TitleBarDelegate;
import egnc.moh.base.web.title.TitleSchemeModel;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于在JS中注入原生方法
 */
public class JavaScriptInjector implements InteractiveLifeCycleListener, LifecycleEventObserver,
        CallMethodManager.CallMethodResultCallback, IWebDelegate {
    private static final String TAG = "JavaScriptInjector";
    /**
     * JS回调成功
     */
    public static final String RESULT_SUCCESS = "success";

    /**
     * JS回调失败
     */
    public static final String RESULT_FAIL = "failure";


    /**
     * 执行JS成功
     */
    public final static int STATE_OK = 0;

    /**
     * 执行JS失败
     */
    public final static int STATE_FAIL = -1;

    public final static int STATE_NO_IMPL = -99999;
    private CallMethodManager mCallMethodManager;
    /**
     * Held weakly so this injector does not keep the activity alive; getActivity returns null once
     * it is gone.
     */
    private WeakReference<Activity> mActivity;

    public static final String STUB = "flutter_inappwebview";

    @Override
    public Activity getActivity() {
        return mActivity.get();
    }

    /**
     * 执行JS的webview
     */
    private WebView mWebView;

    /**
     * constructor
     */
    public JavaScriptInjector(WebView webView, Activity activity) {
        this.mWebView = webView;
        mActivity = new WeakReference<>(activity);
        mCallMethodManager = new CallMethodManager(this, activity);
    }

    /**
     * js will call this method with "_callHandler,handlerName,callbackId,data".
     * 调用对应JS方法
     */
    @JavascriptInterface
    public void _callHandler(final String handlerName,
                             final String _callHandlerID,
                             final String args) {
        // JavaScript bridge calls arrive on a background thread, not the main thread. Anything
        // that touches the WebView must go through evaluateJavascript, which posts. handlerName
        // must not be null.
        EvydLog.d2File(TAG, "webview:" + Objects.hashCode(mWebView) + " _callHandler:handlerName:" + handlerName + " _callHandlerID:" + _callHandlerID + " args:" + args);
        // Names that start with the router protocol plus "://" are routed as scheme URLs, and
        // their replies come back through evaluateJavascript. Every other name is a method call,
        // answered through onCallMethodResult.
        if (handlerName.startsWith(Router.getProtocol().getProtocol() + "://")) {
            Router.getInstance().handle(
                    new WebViewRequest(handlerName, new WebViewSchemeCallback(
                            new JSSchemeExecutor((js) -> {
                                evaluateJavascript(js);
                            }), handlerName, mActivity
                    ), this));
        } else {
            mCallMethodManager.handleCallMethod(handlerName, _callHandlerID, args);
        }

    }

    /**
     * 标题栏
     */
    private TitleBarDelegate titleBarDelegate;

    /**
     * 标题数据，将全部标题栏数据抽象，转为可读写
     */
    private TitleSchemeModel titleModel;

    /**
     * 初始化标题栏代理
     *
     * @param rootView container in activity
     */
    public void initTitleBarDelegate(ViewGroup rootView) {
        titleBarDelegate = new TitleBarDelegate(rootView, this);
    }

    /**
     * 通过JSON对象组装参数的回调
     *
     * @param subType component handler name, also Callback type.
     * @param data    callback data
     * @param code    for error/normal success code
     * @param message msg
     */
    private void callbackToH5WithBuildParam(String subType,
                                            Object data,
                                            int code,
                                            String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        if (data instanceof String) {
            // An empty string and null data are both sent as the string "{}". Other objects are
            // turned into JSON text by Gson. In every case "data" reaches the page as a string,
            // not as a nested object.
            json.put("data", "".equals(data) ? "{}" : data);
        } else {
            json.put("data", data == null ? "{}" : GsonUtils.toJson(data));
        }
        json.put("message", message);

        EvydLog.d("MHYJavaScriptInjector", "callbackToH5WithBuildParam: json:" + json.toString(), null);
        _callbackEvent(subType, json);
    }

    /**
     * will execute js_callback with json data;
     *
     * @param handlerName handler name
     * @param data        data which will handle to handler;
     */
    private void _callbackEvent(String handlerName, Object data) {
        evaluateJavascript(componentJs(handlerName, data));
    }

    /**
     * 拼接返回给H5的JS代码（回调给H5的执行方式）
     *
     * @param handlerName 处理方名
     * @param data        传递的数据
     * @return 回调给H5的执行的JS方式
     */
    private String componentJs(String handlerName, Object data) {
        // Example: subType "scan" yields window.flutter_inappwebview["scanCallback"]({...});. The
        // name is quoted into a JS string literal, but data is inserted as it is, so it must
        // already be valid JS.
        return String.format("window.flutter_inappwebview[%s](%s);",
                JSONObject.quote(handlerName + "Callback"),
                data.toString()
        );
    }

    public void evaluateJavascript(final String js) {
        // Once onInteractiveDestroy has cleared mWebView, scripts are only logged and never run.
        final WebView webView = mWebView;
        if (webView == null) {
            EvydLog.d2File(TAG, "evaluateJavascript:" + js + ", but webView is null");
            return;
        }
        // This is posted so that callers on the bridge thread can use it. The WebView is captured
        // first, so a script posted before destroy still runs. A WebView with no parent
        // is skipped.
        webView.post(() -> {
            if (webView.getParent() == null) {
                return;
            }
            EvydLog.d2File(TAG, webView.hashCode() + "called script :" + js);
            webView.evaluateJavascript(js, null);
        });
    }

    /**
     * 实现页面生命周期
     */
    @Override
    public void onInteractiveDestroy() {
        //告诉CallMethod不再回调方法
        mCallMethodManager.onDestroy();

        //通知H5销毁
        // Run at once on the main thread, where hosts call this: a host may detach the WebView
        // before a posted script would run. A shared WebView that another page shows now is left alone.
        if (mWebView != null && mWebView.getRootView() == getActivity().getWindow().getDecorView()) {
            mWebView.evaluateJavascript(JsUtilsSafe.getDestroy(), null);
        }

        //埋点记录结束
        EVYDHealth.getInstance().onDestroy();

        //最后置空
        mWebView = null;
    }

    @Override
    public void onInteractiveResume() {
        //通知H5页面Resume
        evaluateJavascript(JsUtilsSafe.getResume());
    }

    @Override
    public void onInteractivePause() {
        //通知H5页面Pause
        evaluateJavascript(JsUtilsSafe.getPause());
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_RESUME and ON_PAUSE are forwarded; ON_DESTROY does not call onInteractiveDestroy
        // here.
        switch (event) {
            case ON_RESUME:
                onInteractiveResume();
                break;
            case ON_PAUSE:
                onInteractivePause();
                break;
            default:
                break;
        }
    }


    /**
     * activity result 回调，分发给对应插件
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plugins see activity results only if the host forwards them through this method.
        mCallMethodManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 方法调用结果的回调
     *
     * @param type    type
     * @param data    data
     * @param code    code
     * @param message message
     */
    @Override
    public void onCallMethodResult(String type, Object data, int code, String message) {
        // A JSON error is only printed, and the page then gets no callback for that call.
        try {
            callbackToH5WithBuildParam(type, data, code, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 更新当前整个标题栏
     */
    @Override
    public void updateTitleSchemeMode(TitleSchemeModel model) {
        // The model is stored even when no title bar exists, so catchBack still reflects it.
        // Passing null clears it.
        this.titleModel = model;
        if (titleBarDelegate != null && model != null) {
            titleBarDelegate.updateALl(titleModel, false);
        }
    }

    /**
     * 是否捕获返回键
     */
    public boolean catchBack() {
        // With no model, the back key is never caught.
        return titleModel != null ? titleModel.catchBack : false;
    }

}
