/*
 * Picks a handler by URL prefix: only URLs starting with "native" get a NativeDeepLinkManager, and
 * empty, "http" and all other URLs give null, which callers check.
 */
package egnc.moh.base.utils.deeplink;

import android.text.TextUtils;

public class DeepLinkFactory {

    public static String SCHEME_HTTP = "http";
    public static String SCHEME_NATIVE = "native";

    public static DeepLinkManager createDeepLink(String url) {
        if(TextUtils.isEmpty(url)) {
            return null;
        }
        if(url.startsWith(SCHEME_HTTP)) {
            return null;
        } else if(url.startsWith(SCHEME_NATIVE)) {
            return new NativeDeepLinkManager(url);
        } else {
            return null;
        }
    }
}
