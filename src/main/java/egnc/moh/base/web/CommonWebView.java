/*
 * Wraps one WebView that fills a FrameLayout and turns its WebViewClient and WebChromeClient
 * callbacks into two listeners. OnWebViewStateChangeListener gets the STATE_* codes, and
 * OnPageLoadListener gets the raw page events. The hasError flag is cleared at each page start and
 * set by a main-frame error, which keeps a failed load from also reporting STATE_FINISHED. The
 * owner must forward its activity results to onActivityResult for the page to receive picked
 * files. After finish() the inner WebView is destroyed and must not be used again.
 */
package egnc.moh.base.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The app's WebView in a frame: JavaScript and DOM storage on, resources served through
 * WebResourceManager, file choosers answered through onActivityResult, and the page state
 * reported as 1 started, 2 error, 3 finished.
 */
public class CommonWebView extends FrameLayout implements ActivityCallBack {

    public static final int STATE_STARTED = 1;

    public static final int STATE_ERROR = 2;

    public static final int STATE_FINISHED = 3;

    /**
     * Request code the hosting Activity must pass back to onActivityResult; other codes are
     * ignored there.
     */
    private static final int REQUEST_FILE_CHOOSER = 0x1030;

    public interface OnWebViewStateChangeListener {
        void onStateChanged(int value);
    }

    public interface OnPageLoadListener {
        void onPageFinished(WebView view, String url);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onReceiveTitle(WebView view, String title);

        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
    }

    private final WebView webView;

    private OnWebViewStateChangeListener stateListener;

    private OnPageLoadListener pageLoadListener;

    /**
     * The page's pending file-chooser callback. At most one is held, and it is answered with null
     * when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Url of the last load() call, used by retry() when the WebView has no current url.
     */
    private String lastUrl;

    /**
     * Set by a main-frame error and cleared at the next page start; it suppresses STATE_FINISHED
     * for the failed load.
     */
    private boolean hasError;

    public CommonWebView(Context context) {
        this(context, null);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public CommonWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        webView = new WebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clears the previous load's error so a successful retry reports STATE_FINISHED
                // again.
                hasError = false;
                notifyState(STATE_STARTED);
                if (pageLoadListener != null) {
                    pageLoadListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can still follow a main-frame error; skipping the state here
                // keeps STATE_ERROR as the last state reported.
                if (!hasError) {
                    notifyState(STATE_FINISHED);
                }
                if (pageLoadListener != null) {
                    pageLoadListener.onPageFinished(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the url itself, so with no listener set
                // every navigation loads inside this view.
                return pageLoadListener != null && pageLoadListener.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page counts; a failed image or script leaves the page usable.
                if (!request.isForMainFrame()) {
                    return;
                }
                hasError = true;
                notifyState(STATE_ERROR);
                if (pageLoadListener != null) {
                    pageLoadListener.onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The default WebViewClient handling is passed to WebResourceManager.intercept as
                // a function, and whatever intercept returns becomes the response.
                return WebResourceManager.intercept((v, r) -> super.shouldInterceptRequest(v, r), view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (pageLoadListener != null) {
                    pageLoadListener.onReceiveTitle(view, title);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (pageLoadListener != null) {
                    pageLoadListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                if (pageLoadListener != null) {
                    pageLoadListener.onHideCustomView();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // startActivityForResult needs an Activity context. Returning false tells the
                // WebView that no chooser was shown.
                if (!(getContext() instanceof Activity)) {
                    return false;
                }
                if (filePathCallback != null) {
                    // A chooser still waiting is answered with null (no files) before the new one
                    // takes its place, so the page's earlier request finishes.
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                try {
                    ((Activity) getContext()).startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
                } catch (ActivityNotFoundException e) {
                    // No app can handle the chooser intent, so the callback is dropped and false
                    // is returned, which tells the WebView not to wait on it.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
    }

    private void notifyState(int state) {
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // The inner WebView paints its own background, so the color is applied to it too;
        // otherwise the frame's color would be covered.
        webView.setBackgroundColor(color);
    }

    public void load(String url) {
        lastUrl = url;
        webView.loadUrl(url);
    }

    /**
     * Reloads the page, or loads the last url again when nothing was shown yet.
     */
    public void retry() {
        // getUrl() is null while no page has been committed; in that case the stored url is loaded
        // again.
        if (webView.getUrl() != null) {
            webView.reload();
        } else if (lastUrl != null) {
            webView.loadUrl(lastUrl);
        }
    }

    /**
     * Goes back in the page history; false when there is none.
     */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * After this, getWebView() still returns the destroyed instance, which must not be used.
     */
    public void finish() {
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser's request code with a waiting callback is handled. parseResult gives
        // null for a cancelled result, which tells the page that no file was picked.
        if (requestCode == REQUEST_FILE_CHOOSER && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so a later chooser is not treated as replacing a callback that was already
            // answered.
            filePathCallback = null;
        }
    }

    public void setOnWebViewStateChangeListener(OnWebViewStateChangeListener listener) {
        stateListener = listener;
    }

    public void setOnPageLoadListener(OnPageLoadListener listener) {
        pageLoadListener = listener;
    }
}
