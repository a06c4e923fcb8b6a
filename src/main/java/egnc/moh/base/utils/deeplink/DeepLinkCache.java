/*
 * Queues deep-link URLs and dispatches them one at a time to the handler chosen by
 * DeepLinkFactory. A URL is handled at once only when the app is in the foreground and the user is
 * logged in. Otherwise it waits in the queue until handleDeepLink runs again, and each call takes
 * at most one URL from the head.
 */
package egnc.moh.base.utils.deeplink;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.AppUtils;

import egnc.moh.base.account.AccountManager;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 缓存app是否已经请求过dialog
 */
public class DeepLinkCache {

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class InnerHolder {
        private static DeepLinkCache  instance = new DeepLinkCache();
    }

    public static DeepLinkCache getInstance() {
        return InnerHolder.instance;
    }

    public boolean homePageDialogShowFinished = false;
    /**
     * First in, first out: the earliest queued URL is handled first.
     */
    private Queue<String> mRequestQueue = new LinkedList<>();

    public void handleRequest(String url) {
        mRequestQueue.offer(url);

        if(AppUtils.isAppForeground()) {
            handleDeepLink();
        }
    }

    public void handleDeepLink() {
        Log.e("XXXX", "handleDeepLink isLogin = " + AccountManager.getInstance().isLogin());
        // When logged out nothing is polled, so the URL stays queued.
        if(!AccountManager.getInstance().isLogin()) {
            return;
        }
        String url = mRequestQueue.poll();
        Log.e("XXXX", "handleDeepLink = " + url);
        if(!TextUtils.isEmpty(url)) {
            DeepLinkManager deepLinkManager = DeepLinkFactory.createDeepLink(url);
            if (deepLinkManager != null) {
                deepLinkManager.handleDeepLink(url);
            }
        }

    }

}
