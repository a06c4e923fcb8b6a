/*
 * Wraps Cordova's system WebView engine and, after the parent engine has initialized, hands its
 * WebView and bridge to CordovaHookUtils.exposeJsInterface.
 */
package egnc.moh.obdetia.nativeLib.cordovahook;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The Cordova engine of the app's pages: the system engine with the page bridge replaced by
 * HookExposedJsApi.
 */
public class HookEngine extends SystemWebViewEngine {

    public HookEngine(SystemWebView webView, CordovaPreferences preferences) {
        super(webView, preferences);
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager,
                     NativeToJsMessageQueue nativeToJsMessageQueue) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue);
        // webView and bridge are fields of the parent engine that super.init fills in, so this
        // call must come after it.
        CordovaHookUtils.exposeJsInterface(webView, bridge);
    }
}
