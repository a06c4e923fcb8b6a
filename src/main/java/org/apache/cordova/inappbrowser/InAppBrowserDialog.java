/*
 * A dialog that hosts an InAppBrowser. Whenever it is dismissed or hidden, it restores the host
 * activity's status bar through the StatusBar plugin and then destroys the ImmersionBar state tied
 * to this dialog. Callers choose the restored colour and text style through setResetColor and
 * setBackedIsDark before it closes. The back key either navigates the browser back or closes it.
 * The plugin manager and web view are reached by reflecting on fields named pluginManager and
 * appView.
 */
package org.apache.cordova.inappbrowser;

import android.app.Dialog;
import android.os.Build;
import android.webkit.WebView;

import com.blankj.utilcode.util.ReflectUtils;
import com.gyf.immersionbar.ImmersionBar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppBrowserDialog extends Dialog {
    /**
     * Stays null until setInAppBroswer is called; while it is null, back simply dismisses the
     * dialog.
     */
    InAppBrowser inAppBrowser = null;
    CordovaInterface cordovaInterface;
    //关闭时恢复的状态栏背景色
    String resetColor = "#44DDB8";
    //是否恢复成黑色字体的状态栏
    private boolean backedIsDark = false;


    public InAppBrowserDialog(CordovaInterface cordovaInterface, int theme) {
        super(cordovaInterface.getActivity(), theme);
        this.cordovaInterface = cordovaInterface;
    }

    public void setInAppBroswer(InAppBrowser obj) {
        inAppBrowser = obj;
    }

    /**
     * Back button handler
     */
    @Override
    public void onBackPressed() {
        if (this.inAppBrowser == null) {
            this.dismiss();
        } else {
            // The dialog goes back only when hardwareBack is enabled and history exists. Otherwise
            // closing is delegated to the browser's closeDialog instead of dismissing here.
            boolean hardwareBack = this.inAppBrowser.hardwareBack();
            if (hardwareBack && this.inAppBrowser.canGoBack()) {
                this.inAppBrowser.goBack();
            } else {
                this.inAppBrowser.closeDialog();
            }
        }
    }

    @Override
    public void dismiss() {
        // The status bar is restored before the window goes away and ImmersionBar is destroyed
        // afterwards, in the same order as in hide.
        resetSystemUI();
        super.dismiss();
        ImmersionBar.destroy(cordovaInterface.getActivity(), this);
    }

    @Override
    public void hide() {
        resetSystemUI();
        super.hide();
        ImmersionBar.destroy(cordovaInterface.getActivity(), this);
    }

    private void resetSystemUI() {
        // If no StatusBar plugin is registered, nothing is reset, and that includes the padding
        // clear at the end.
        CordovaPlugin statusBar = ((PluginManager) ReflectUtils.reflect(cordovaInterface).field("pluginManager").get())
                .getPlugin("StatusBar");
        if (null == statusBar) {
            return;
        }
        // The activity needs an appView field holding a CordovaWebView; every CallbackContext
        // below reports to it.
        CordovaWebView appView = (CordovaWebView) ReflectUtils.reflect(cordovaInterface.getActivity()).field("appView").get();
        try {
            // callback ids are made unique by counting up from the current time
            long time = System.currentTimeMillis();
            //设置是否顶端占位view有占位
            statusBar.execute("overlaysWebView", "[" + false + "]", new CallbackContext("StatusBar" + time, appView));

            // Callback ids are "StatusBar" followed by time, time+1 and time+2; with time 1000
            // they are StatusBar1000, StatusBar1001 and StatusBar1002, so the three calls in one
            // reset never share an id.
            if (backedIsDark) {
                statusBar.execute("styleDefault", "[]", new CallbackContext("StatusBar" + (time + 1), appView));
            } else {
                //设置状态栏字体白色
                statusBar.execute("styleLightContent", "[]", new CallbackContext("StatusBar" + (time + 1), appView));
            }

            //设置状态栏背景色
            JSONArray resultColorJSON = new JSONArray();
            resultColorJSON.put(resetColor);
            // Unlike the two calls above, which pass their arguments as strings, this one passes a
            // JSONArray that holds only resetColor.
            statusBar.execute("backgroundColorByHexString", resultColorJSON, new CallbackContext("StatusBar" + (time + 2), appView));

        } catch (JSONException e) {
            // A JSONException is only printed; the padding step below still runs.
            e.printStackTrace();
        }

        //清除页面顶部内边距
        if (isMIUI()) {
            // The cast requires that the view of appView is an android WebView.
            injectDeferredObject((WebView) appView.getView(), "document.body.style.setProperty(\"padding-top\",\"0px\",\"important\")", null);
        }


    }

    private void injectDeferredObject(final WebView webView, String source, String jsWrapper) {
        if (webView == null) {
            return;
        }
        String scriptToInject;
        // With a wrapper, the source is JSON-encoded as a one-element array and the brackets are
        // stripped, which leaves a quoted, escaped string literal for the wrapper's format
        // placeholder; for example, a"b becomes "a\"b".
        if (jsWrapper != null) {
            org.json.JSONArray jsonEsc = new org.json.JSONArray();
            jsonEsc.put(source);
            String jsonRepr = jsonEsc.toString();
            String jsonSourceString = jsonRepr.substring(1, jsonRepr.length() - 1);
            scriptToInject = String.format(jsWrapper, jsonSourceString);
        } else {
            scriptToInject = source;
        }
        final String finalScriptToInject = scriptToInject;
        // The script is posted to the web view's thread. Before KitKat it runs as a javascript:
        // URL; from KitKat on, evaluateJavascript is used with no result callback.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl("javascript:" + finalScriptToInject);
                } else {
                    webView.evaluateJavascript(finalScriptToInject, null);
                }
            }
        });
    }

    public void setResetColor(String resetColor) {
        this.resetColor = resetColor;
    }

    public static boolean isMIUI() {
        // The manufacturer name is compared case-insensitively; every other device skips the
        // padding clear in resetSystemUI.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            return true;
        } else {
            return false;
        }

    }

    public void setBackedIsDark(boolean backedIsDark) {
        this.backedIsDark = backedIsDark;
    }
}
