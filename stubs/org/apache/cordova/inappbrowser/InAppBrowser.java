// Stand-in for the Cordova InAppBrowser plugin (cordova-plugin-inappbrowser, source-only, not in the tree):
// only the members InAppBrowserDialog calls, over the plugin's dialog and web view.
package org.apache.cordova.inappbrowser;

import android.webkit.WebView;

import org.apache.cordova.CordovaPlugin;

public class InAppBrowser extends CordovaPlugin {

    private InAppBrowserDialog dialog;
    private WebView inAppWebView;
    private boolean hadwareBackButton = true;

    public boolean hardwareBack() {
        return hadwareBackButton;
    }

    public boolean canGoBack() {
        return inAppWebView != null && inAppWebView.canGoBack();
    }

    public void goBack() {
        if (inAppWebView != null) inAppWebView.goBack();
    }

    public void closeDialog() {
        cordova.getActivity().runOnUiThread(() -> {
            if (inAppWebView != null) inAppWebView.destroy();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = null;
            inAppWebView = null;
        });
    }
}
