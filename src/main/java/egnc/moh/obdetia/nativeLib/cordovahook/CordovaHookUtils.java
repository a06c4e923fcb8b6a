/*
 * Builds the Cordova web view engine named by the "webview" preference, with HookEngine as the
 * default, and registers HookExposedJsApi on a WebView under the JavaScript name _cordovaNative so
 * that page calls reach a CordovaBridge through it.
 */
package egnc.moh.obdetia.nativeLib.cordovahook;

import android.webkit.WebView;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;

import java.lang.reflect.Constructor;

public class CordovaHookUtils {

    public static CordovaWebViewEngine createEngine(SystemWebView webView, CordovaPreferences preferences) {
        String className = preferences.getString("webview", HookEngine.class.getCanonicalName());
        try {
            Class<?> webViewClass = Class.forName(className);
            // The chosen class needs a public constructor taking (SystemWebView,
            // CordovaPreferences). A missing class, a missing constructor or a failing constructor
            // is rethrown as an unchecked RuntimeException.
            Constructor<?> constructor = webViewClass.getConstructor(SystemWebView.class, CordovaPreferences.class);
            return (CordovaWebViewEngine) constructor.newInstance(webView, preferences);
        } catch (Exception e) {
            throw new RuntimeException("Failed to create webview. ", e);
        }
    }


    public static void exposeJsInterface(WebView webView, CordovaBridge bridge) {
        webView.addJavascriptInterface(new HookExposedJsApi(bridge), "_cordovaNative");
    }
}
