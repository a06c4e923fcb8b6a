/*
 * Wraps a CordovaBridge as the object that page JavaScript calls to run native plugins. Each of
 * the three calls is forwarded with its bridge secret unchanged, so the bridge does the secret
 * check and message handling. exec also logs the call in debug builds. When CommonUtils.isMiui()
 * holds and the service name contains "StatusBar", exec schedules a script that forces the body's
 * top padding of the app web view to 0px.
 */
package egnc.moh.obdetia.nativeLib.cordovahook;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.blankj.utilcode.util.AppUtils;

import egnc.moh.base.utils.CommonUtils;
import egnc.moh.obdetia.nativeLib.App;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONException;

public class HookExposedJsApi implements ExposedJsApi {
    private final CordovaBridge bridge;

    public HookExposedJsApi(CordovaBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    @JavascriptInterface
    public String exec(int bridgeSecret, String service, String action, String callbackId, String arguments) throws JSONException, IllegalAccessException {
        if(AppUtils.isAppDebug()){
            // The secret is masked in the log, while the service, action, callback id and
            // arguments are logged in full.
            Log.e("CW-TEST-HookExposedJsApi","hook--> exec(int bridgeSecret=***, String service=" + service + ", String action=" + action + ", String callbackId=" + callbackId + ", String arguments=" + arguments + ")");
        }
        final WebView view = App.getApp().getWebView();
        if(CommonUtils.isMiui()&&service.contains("StatusBar")&&view!=null){
            // The padding reset is queued 50 ms later on the view's message queue and is not
            // awaited. It is skipped when App has no web view.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.injectDeferredObject(view, "document.body.style.setProperty(\"padding-top\",\"0px\",\"important\")", null);;
                }
            },50);
        }

        // The scheduled reset neither blocks nor changes this call; the bridge's result or
        // exception passes straight back to the page.
        return bridge.jsExec(bridgeSecret, service, action, callbackId, arguments);
    }

    @Override
    @JavascriptInterface
    public void setNativeToJsBridgeMode(int bridgeSecret, int value) throws IllegalAccessException {
        bridge.jsSetNativeToJsBridgeMode(bridgeSecret, value);
    }

    @Override
    @JavascriptInterface
    public String retrieveJsMessages(int bridgeSecret, boolean fromOnlineEvent) throws IllegalAccessException {
        return bridge.jsRetrieveJsMessages(bridgeSecret, fromOnlineEvent);
    }
}
