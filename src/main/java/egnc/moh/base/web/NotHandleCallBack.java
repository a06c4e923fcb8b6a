/*
 * Hook that lets a caller supply a WebResourceResponse for a WebView request.
 */
package egnc.moh.base.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface NotHandleCallBack {

    WebResourceResponse handleRequest(WebView view, WebResourceRequest request);
}
